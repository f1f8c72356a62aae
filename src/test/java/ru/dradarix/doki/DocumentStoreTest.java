/*
 * Checks DocumentStore under Robolectric: creating and importing documents, ordering the list and
 * recent views, copies, deletion, plain view files, moving the legacy plaintext index into
 * encrypted storage, purging, hash checks on read, password backups through LocalBackupCodec, and
 * DOCX round trips of formatting. Each test builds its state through the shared store field or
 * through the legacy() and signIn() helpers. It then asserts on the store's results and on the
 * files and SharedPreferences the store leaves behind.
 */
package ru.dradarix.doki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static ru.dradarix.doki.Fixtures.spans;
import static ru.dradarix.doki.Fixtures.titles;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentStoreTest {
    private static final byte[] PDF = "%PDF-1.7 скан".getBytes(StandardCharsets.UTF_8);
    private final Context app = Fixtures.app();
    /**
     * JUnit builds a new instance for each test method, so every test gets its own store object
     * over the application context.
     */
    private final DocumentStore store = new DocumentStore(app);

    private DocumentStore.DocMeta pdf() throws Exception { return store.importPdf("Скан", new ByteArrayInputStream(PDF)); }

    /**
     * Opens the raw preference files so tests can inspect or corrupt the index behind the store's
     * back.
     */
    private SharedPreferences prefs(String name) { return app.getSharedPreferences(name, Context.MODE_PRIVATE); }

    @Test public void createImportsListAndRecent() throws Exception {
        DocumentStore.DocMeta plain = store.createPlain("Текст", "строка");
        Thread.sleep(5);
        DocumentStore.DocMeta docx = store.importDocx("Импорт", new ByteArrayInputStream(Fixtures.docx("<w:p><w:r><w:t>из Word</w:t></w:r></w:p>")));
        Thread.sleep(5);
        assertEquals(DocumentStore.PDF, pdf().contentType);
        assertThrows(IllegalArgumentException.class, () -> store.importPdf("Не PDF", new ByteArrayInputStream("%PDX-1.7".getBytes())));
        assertEquals(List.of("Скан", "Импорт", "Текст"), titles(store.list()));
        assertEquals("из Word", store.open(docx).toString());
        Thread.sleep(5);
        store.open(plain);
        // recent() follows the last open: Текст opened after Импорт comes first, and Скан, never
        // opened, does not appear in the top two.
        assertEquals(List.of("Текст", "Импорт"), titles(store.recent(2)));
    }

    @Test public void duplicateKeepsContentAndTypeAndDeleteRemovesFileAndEntry() throws Exception {
        DocumentStore.DocMeta original = pdf();
        DocumentStore.DocMeta copy = store.duplicate(original);
        assertNotEquals(original.id, copy.id);
        // A duplicate keeps the original's type and bytes, gets a new id, and takes the title with
        // " — копия" appended.
        assertEquals("Скан — копия", copy.title);
        assertEquals(DocumentStore.PDF, copy.contentType);
        assertArrayEquals(PDF, store.readBytes(copy));
        store.delete(original);
        assertNull(store.find(original.id));
        assertEquals(List.of(copy.id), List.of(store.list().get(0).id));
        // Unsigned documents live encrypted as files/documents-private/local/<id>.doki, and delete
        // must remove that file as well as the index entry.
        assertFalse(new File(app.getFilesDir(), "documents-private/local/" + original.id + ".doki").exists());
    }

    @Test public void conflictCopiesAreNewAndRecoveryKeysAreReused() throws Exception {
        DocumentStore.DocMeta doc = store.createPlain("Исходный", "текст");
        DocumentStore.DocMeta first = store.createConflictCopy(doc, "Конфликт");
        // Each conflict copy gets a fresh id even for the same source and label.
        assertNotEquals(first.id, store.createConflictCopy(doc, "Конфликт").id);
        assertTrue(first.conflict);
        DocumentStore.DocMeta recovery = store.createRecoveryCopy(doc, "Восстановление", "session:1");
        assertEquals(recovery.id, store.createRecoveryFromBytes(DocumentStore.PDF, "Другое", "session:1", PDF).id);
        assertEquals("текст", store.open(recovery).toString());
        assertEquals(4, store.list().size());
    }

    @Test public void viewCopyIsPlainAndClearedWithTheCache() throws Exception {
        File view = store.materializeForView(pdf());
        // View copies are written unencrypted under cache/view, and clearTransientCache deletes
        // them.
        assertEquals(new File(app.getCacheDir(), "view"), view.getParentFile());
        assertArrayEquals(PDF, Files.readAllBytes(view.toPath()));
        DocumentStore.clearTransientCache(app);
        assertFalse(view.exists());
    }

    /** The old layout: a plain "docs" index and plaintext files under files/documents/. */
    private File legacy(String id, String title) throws Exception {
        File file = new File(app.getFilesDir(), "documents/" + id + ".docx");
        file.getParentFile().mkdirs();
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        // Writes a real DOCX whose text is the title plus " текст", so after migration open() must
        // return exactly that.
        DocxCodec.write(new SpannableStringBuilder(title + " текст"), title, docx);
        Files.write(file.toPath(), docx.toByteArray());
        // The JSON is built by concatenation, which only works because the test ids and titles
        // contain no quotes.
        prefs("document_index").edit().putString("docs", "[{\"id\":\"" + id + "\",\"title\":\"" + title + "\"}]").commit();
        return file;
    }

    /**
     * Saves an active session, so a DocumentStore built afterwards works in that account rather
     * than in the local space.
     */
    private void signIn(String email) {
        ApiClient.Session session = new ApiClient.Session();
        session.accessToken = "access";
        session.refreshToken = "refresh";
        session.email = email;
        new CredentialStore(app).save(session);
    }

    @Test public void oldPlainLayoutIsEncryptedInPlace() throws Exception {
        File plain = legacy("old-1", "Старый");
        // Constructing a store is what triggers the migration: afterwards the document opens, the
        // plaintext file is gone and the legacy "docs" key is removed.
        DocumentStore local = new DocumentStore(app);
        assertEquals("Старый текст", local.open(local.find("old-1")).toString());
        assertFalse(plain.exists());
        assertFalse(prefs("document_index").contains("docs"));
    }

    @Test public void oldIndexGoesToTheSignedInAccountUnlessItHasItsOwn() throws Exception {
        File plain = legacy("old-2", "Второй");
        signIn("user@example.test");
        DocumentStore.migrateLegacyForActiveSession(app);
        DocumentStore account = new DocumentStore(app);
        assertEquals(List.of("Второй"), titles(account.list()));
        assertFalse(plain.exists());
        // The store built before sign-in still sees the local space, which stays empty because the
        // legacy index went to the account.
        assertTrue(store.list().isEmpty());
        legacy("old-3", "Третий");
        // Once the account has claimed a legacy index, a later one is neither imported nor
        // cleared: the account keeps one title and "docs" stays in the preferences.
        DocumentStore.claimLegacyIndex(app, new CredentialStore(app).accountKey());
        DocumentStore.migrateLegacyForActiveSession(app);
        assertEquals(List.of("Второй"), titles(account.list()));
        assertTrue(prefs("document_index").contains("docs"));
    }

    @Test public void purgeLeavesNoDocumentsAndNoIndex() throws Exception {
        store.createPlain("Один", "1");
        pdf();
        store.purgeAccountData();
        assertTrue(store.list().isEmpty());
        // Purge must leave the local directory present but empty, and the document_index
        // preferences with no keys at all.
        assertEquals(0, new File(app.getFilesDir(), "documents-private/local").list().length);
        assertTrue(prefs("document_index").getAll().isEmpty());
    }

    @Test public void readRefusesContentWhoseHashNoLongerMatchesAndKeepsAnUnreadableIndex() throws Exception {
        DocumentStore.DocMeta doc = store.createPlain("Целый", "текст");
        // Changes only this in-memory meta, so the stored bytes no longer match the expected hash
        // and readBytes must refuse them.
        doc.contentSha256 = LocalDocumentCrypto.sha256(PDF);
        assertThrows(IllegalStateException.class, () -> store.readBytes(doc));
        prefs("document_index").edit().putString("docs_secure_v1", "повреждён").commit();
        assertTrue(store.list().isEmpty());
        assertThrows(IllegalStateException.class, () -> store.createPlain("Новый", "2"));
        assertEquals("повреждён", prefs("document_index").getString("docs_secure_v1", ""));
    }

    private LocalBackupCodec.RestoreResult restore(byte[] backup, String password) throws Exception {
        return LocalBackupCodec.restore(store, password, new ByteArrayInputStream(backup));
    }

    private static String counts(LocalBackupCodec.RestoreResult result) {
        // Formats the restore result as imported/skipped/conflicts, for example "1/1/1".
        return result.imported + "/" + result.skipped + "/" + result.conflicts;
    }

    @Test public void backupRestoresCountsAndRefusesBadPasswords() throws Exception {
        DocumentStore.DocMeta doc = store.createPlain("Договор", "текст");
        pdf();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(2, LocalBackupCodec.create(store, "длинный пароль", out));
        // A nine-digit password is refused, while the 14-character one above is accepted.
        assertThrows(IllegalArgumentException.class, () -> LocalBackupCodec.create(store, "123456789", new ByteArrayOutputStream()));
        byte[] backup = out.toByteArray();
        store.purgeAccountData();
        assertEquals("2/0/0", counts(restore(backup, "длинный пароль")));
        assertEquals("текст", store.open(store.find(doc.id)).toString());
        // Restoring the same backup again skips both unchanged documents.
        assertEquals("0/2/0", counts(restore(backup, "длинный пароль")));
        store.save(store.find(doc.id), new SpannableStringBuilder("изменено"));
        // After one document is edited, restore imports its backed-up version as a conflict copy
        // and skips the other, giving three documents.
        assertEquals("1/1/1", counts(restore(backup, "длинный пароль")));
        assertEquals(3, store.list().size());
        assertThrows(IllegalArgumentException.class, () -> restore(backup, "чужой пароль!"));
    }

    @Test public void formattingComesBackOverTheSameRanges() throws Exception {
        SpannableStringBuilder text = new SpannableStringBuilder("Жирный курсив\tтаб\nЦентр\nВправо\n\nвлево");
        // The ranges follow the text: Жирный 0-6, курсив 7-13, таб 14-17, Центр 18-23, Вправо
        // 24-30, an empty paragraph at 31, and влево 32-37.
        Object[][] spans = {{new StyleSpan(Typeface.BOLD), 0, 6}, {new StyleSpan(Typeface.ITALIC), 7, 13}, {new UnderlineSpan(), 3, 10},
            {new AbsoluteSizeSpan(18, true), 0, 13}, {new TypefaceSpan("serif"), 14, 17}, {new TypefaceSpan("sans"), 18, 23},
            {new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 18, 23}, {new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 24, 30},
            {new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), 32, 37}};
        for (Object[] span : spans) text.setSpan(span[0], (int) span[1], (int) span[2], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The title holds an ampersand and guillemets so the core.xml check can confirm XML
        // escaping as &amp;.
        DocumentStore.DocMeta doc = store.create("Формат & «тест»", text);
        SpannableStringBuilder back = store.open(doc);
        assertEquals(text.toString(), back.toString());
        assertEquals(spans(text), spans(back));
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(store.readBytes(doc)))) {
            // Skips zip entries until docProps/core.xml, so the following read returns that
            // entry's content.
            for (ZipEntry entry = zip.getNextEntry(); !"docProps/core.xml".equals(entry.getName()); entry = zip.getNextEntry()) { }
            assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("<dc:title>Формат &amp; «тест»</dc:title>"));
        }
    }

    @Test public void wordDocxWithTableAndImageIsComplexAndOtherBytesAreRefused() throws Exception {
        DocumentStore.DocMeta doc = store.importDocx("Word", new ByteArrayInputStream(Fixtures.docx("<w:p><w:r><w:t>До</w:t></w:r></w:p>"
            + "<w:tbl><w:tr><w:tc><w:p><w:r><w:t>A1</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>B1</w:t></w:r></w:p></w:tc></w:tr></w:tbl>"
            + "<w:p><w:r><w:drawing/></w:r><w:r><w:t>После</w:t></w:r></w:p>")));
        // A table or drawing marks the import as complex and names the unsupported parts in the
        // warning.
        assertTrue(doc.complex);
        assertTrue(doc.warning, doc.warning.contains("таблицы, изображения"));
        // The table row is flattened to its cells joined by a tab, and the drawing run is dropped
        // while its text is kept.
        assertEquals("До\nA1\tB1\nПосле", store.open(doc).toString());
        Exception refused = assertThrows(IllegalArgumentException.class,
            () -> store.importDocx("Не DOCX", new ByteArrayInputStream("просто текст".getBytes(StandardCharsets.UTF_8))));
        assertEquals("Файл не является документом DOCX", refused.getMessage());
        // The refused import leaves only the Word document in the list.
        assertEquals(1, store.list().size());
    }
}
