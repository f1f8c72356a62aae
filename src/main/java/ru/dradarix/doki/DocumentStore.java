/*
 * Keeps each account's documents as encrypted files under a per-account private directory, with an
 * encrypted JSON index of their metadata stored in that account's SharedPreferences. Imports,
 * edits, copies and cloud or backup snapshots all follow the same order: write the content through
 * writeContent, then re-read the index and rewrite it. Nearly every instance method is
 * synchronized on the store, and the index is re-read on each call rather than cached. Older
 * plaintext files and a plaintext "docs" index are moved into the encrypted form, both on
 * construction and lazily when a legacy file is first read.
 */
package ru.dradarix.doki;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class DocumentStore {
    static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    static final String PDF = "application/pdf";
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes; both readBounded and writeContent enforce it.
     */
    static final long MAX_DOCUMENT_BYTES = 50L * 1024L * 1024L;

    private static final String LEGACY_INDEX = "document_index";
    private static final String SECURE_INDEX = "docs_secure_v1";
    /**
     * Pseudo document id and content type passed to the cipher when sealing the index, so the
     * index goes through the same encrypt/decrypt calls as document bodies.
     */
    private static final String INDEX_ID = "__index__";
    private static final String INDEX_TYPE = "application/json";
    private final File docsDir;
    private final File legacyDocsDir;
    private final SharedPreferences prefs;
    private final Context context;
    private final String accountKey;
    private final LocalDocumentCrypto crypto;
    /** Set by readIndex when the stored index can't be read; writeIndex then refuses to replace it. */
    private boolean indexUnreadable;

    DocumentStore(Context c) {
        this(c, new CredentialStore(c).accountKey());
    }

    /**
     * A null or empty key falls back to "local", which uses the shared legacy preference file.
     * Construction creates the account directory and immediately runs migrateLegacyContent, so a
     * store is already migrated when first used.
     */
    DocumentStore(Context c, String key) {
        context = c.getApplicationContext();
        accountKey = key == null || key.isEmpty()
            ? "local"
            : key;
        crypto = new LocalDocumentCrypto(accountKey);
        docsDir = new File(context.getFilesDir(),
            "documents-private" + File.separator + accountKey);
        legacyDocsDir = new File(context.getFilesDir(), "documents");
        docsDir.mkdirs();
        prefs = context.getSharedPreferences(
            preferenceName(accountKey), Context.MODE_PRIVATE);
        migrateLegacyContent();
    }

    /**
     * Переносит старые освобожденные от владельца документы только в текущий
     * аккаунт.
     */
    static synchronized void migrateLegacyForActiveSession(Context c) {
        Context context = c.getApplicationContext();
        String account = new CredentialStore(context).accountKey();
        // The "local" account already reads the legacy preference file directly (see
        // preferenceName), so there is nothing to claim.
        if ("local".equals(account)) return;
        claimLegacyIndex(context, account);
        new DocumentStore(context, account).migrateLegacyContent();
    }

    /**
     * Moves the plaintext "docs" list from the shared legacy preferences to the account's
     * preferences, but only when the legacy side has documents and the account side has none. The
     * account copy is committed before the legacy key is removed, so a failure in between leaves
     * the list in both places rather than in neither.
     */
    static synchronized void claimLegacyIndex(Context c, String accountKey) {
        if (accountKey == null || accountKey.isEmpty()
            || "local".equals(accountKey)) return;
        Context context = c.getApplicationContext();
        SharedPreferences legacy = context.getSharedPreferences(
            LEGACY_INDEX, Context.MODE_PRIVATE);
        SharedPreferences target = context.getSharedPreferences(
            preferenceName(accountKey), Context.MODE_PRIVATE);
        if (!hasDocuments(legacy) || hasDocuments(target)) return;
        target.edit()
            .putString("docs", legacy.getString("docs", "[]"))
            .commit();
        legacy.edit().remove("docs").commit();
    }

    /**
     * A sealed index counts as having documents without being decrypted; an unparsable "docs"
     * string counts as empty.
     */
    private static boolean hasDocuments(SharedPreferences prefs) {
        if (prefs.contains(SECURE_INDEX)) return true;
        try {
            return new JSONArray(prefs.getString("docs", "[]")).length() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * For example, account "abc" maps to "document_index_abc", while "local" maps to
     * "document_index" itself.
     */
    private static String preferenceName(String accountKey) {
        return "local".equals(accountKey)
            ? LEGACY_INDEX
            : LEGACY_INDEX + "_" + accountKey;
    }

    /**
     * readIndex builds a new list on each call, so sorting it here (newest updatedAt first) never
     * changes the stored order.
     */
    synchronized List<DocMeta> list() {
        List<DocMeta> docs = readIndex();
        docs.sort((a, b) -> Long.compare(b.updatedAt, a.updatedAt));
        return docs;
    }

    /**
     * Re-sorts the updatedAt-ordered list by openedAt, newest first, then copies the first limit
     * entries so the caller doesn't hold a subList view. For example, 12 documents with limit 5
     * yield the 5 most recently opened.
     */
    synchronized List<DocMeta> recent(int limit) {
        List<DocMeta> docs = list();
        docs.sort((a, b) -> Long.compare(b.openedAt, a.openedAt));
        return docs.size() > limit
                ? new ArrayList<>(docs.subList(0, limit)) : docs;
    }

    synchronized List<DocMeta> allForSync() {
        return new ArrayList<>();
    }

    /**
     * Returns a freshly parsed object, so changes to it reach storage only through updateMeta or a
     * method that calls it. Gives null when the id is absent or the index can't be read.
     */
    DocMeta find(String id) {
        synchronized (this) {
            for (DocMeta doc : readIndex()) {
                if (doc.id.equals(id)) return doc;
            }
            return null;
        }
    }

    /**
     * The content file is written before the index entry, so a failed write leaves the index
     * unchanged.
     */
    synchronized DocMeta create(String title, Spanned content) throws Exception {
        DocMeta doc = fresh(title);
        saveFile(doc, content);

        List<DocMeta> docs = readIndex();
        docs.add(doc);
        writeIndex(docs);
        return doc;
    }

    synchronized DocMeta createPlain(String title, String text) throws Exception {
        return create(title, new SpannableStringBuilder(text));
    }

    synchronized DocMeta importDocx(String title, InputStream in) throws Exception {
        // The whole stream is buffered up to the size limit before parsing, so an oversized upload
        // fails before DocxCodec sees it.
        byte[] bytes = readBounded(in, MAX_DOCUMENT_BYTES);
        DocxCodec.Loaded loaded;
        try (ByteArrayInputStream input = new ByteArrayInputStream(bytes)) {
            loaded = DocxCodec.read(input);
        }
        DocMeta doc = fresh(title);
        doc.complex = loaded.complex;
        doc.warning = loaded.warning;
        saveFile(doc, loaded.text);

        List<DocMeta> docs = readIndex();
        docs.add(doc);
        writeIndex(docs);
        return doc;
    }

    synchronized DocMeta importPdf(String title, InputStream in) throws Exception {
        byte[] bytes = readBounded(in, MAX_DOCUMENT_BYTES);
        // Only the "%PDF-" header is checked; the bytes are stored unchanged, with no parsing.
        if (bytes.length < 5
            || !"%PDF-".equals(new String(bytes, 0, 5, StandardCharsets.US_ASCII))) {
            throw new IllegalArgumentException("Файл не похож на PDF");
        }
        DocMeta doc = fresh(title, PDF);
        writeContent(doc, bytes);
        List<DocMeta> docs = readIndex();
        docs.add(doc);
        writeIndex(docs);
        return doc;
    }

    synchronized SpannableStringBuilder open(DocMeta doc) throws Exception {
        // The openedAt stamp is saved before the content is read, so a failed read still counts as
        // an open.
        doc.openedAt = System.currentTimeMillis();
        updateMeta(doc);
        try (ByteArrayInputStream input =
                new ByteArrayInputStream(readBytes(doc))) {
            return DocxCodec.read(input).text;
        }
    }

    /**
     * Content is written before metadata, so the index never records an updatedAt for content that
     * failed to save.
     */
    synchronized void save(DocMeta doc, Spanned text) throws Exception {
        doc.updatedAt = System.currentTimeMillis();
        doc.dirty = false;
        doc.syncAllowed = false;
        saveFile(doc, text);
        updateMeta(doc);
    }

    synchronized void rename(DocMeta doc, String title) {
        // A null or blank title keeps the old one, but updatedAt is still advanced and saved.
        if (title != null && !title.trim().isEmpty()) {
            doc.title = title.trim();
        }
        doc.updatedAt = System.currentTimeMillis();
        doc.dirty = false;
        doc.syncAllowed = false;
        updateMeta(doc);
    }

    synchronized DocMeta duplicate(DocMeta source) throws Exception {
            // Decrypted bytes are passed through writeContent under the copy's new id rather than
            // copying the .doki file.
            DocMeta copy = fresh(source.title + " — копия", source.contentType);
            writeContent(copy, readBytes(source));

            List<DocMeta> docs = readIndex();
            docs.add(copy);
            writeIndex(docs);
            return copy;
    }

    synchronized DocMeta createConflictCopy(DocMeta source, String title)
        throws Exception {
        // The random key means findRecovery never matches, so each call makes a new copy.
        return createRecoveryCopy(source, title, "manual:" + UUID.randomUUID());
    }

    synchronized DocMeta createRecoveryCopy(DocMeta source, String title,
        String recoveryKey) throws Exception {
        return createRecoveryFromBytes(source.contentType, title, recoveryKey,
            readBytes(source));
    }

    /**
     * Idempotent per recovery key: a second call with the same key returns the first copy without
     * writing anything. Copies are flagged conflict, and that flag survives DocMeta.json.
     */
    synchronized DocMeta createRecoveryFromBytes(String contentType, String title,
        String recoveryKey, byte[] bytes) throws Exception {
            List<DocMeta> docs = readIndex();
            DocMeta existing = findRecovery(docs, recoveryKey);
            if (existing != null) return existing;
            DocMeta copy = fresh(title, contentType);
            copy.conflict = true;
            copy.recoveryKey = recoveryKey;
            writeContent(copy, bytes);

            docs.add(copy);
            writeIndex(docs);
            return copy;
    }

    synchronized void delete(DocMeta doc) {
            removeLocal(doc.id);
    }

    /**
     * Prefers the encrypted file and, when a hash is recorded, checks the decrypted plaintext
     * against it. Otherwise it migrates the legacy plaintext file: it encrypts it, decrypts it
     * back to compare hashes, and deletes the legacy file only when they match. writeContent sets
     * contentSha256 on this object, but the index is not rewritten here.
     */
    synchronized byte[] readBytes(DocMeta doc) throws Exception {
        File encrypted = encryptedFile(doc);
        if (encrypted.isFile()) {
            byte[] bytes = crypto.decrypt(doc.id, doc.contentType,
                Files.readAllBytes(encrypted.toPath()));
            if (doc.contentSha256 != null && !doc.contentSha256.isEmpty()
                && !doc.contentSha256.equals(LocalDocumentCrypto.sha256(bytes))) {
                throw new IllegalStateException("Нарушена целостность документа");
            }
            return bytes;
        }
        File legacy = legacyFile(doc);
        if (!legacy.isFile()) {
            throw new IllegalStateException("Локальный документ не найден");
        }
        byte[] legacyBytes = Files.readAllBytes(legacy.toPath());
        writeContent(doc, legacyBytes);
        byte[] migrated = readEncrypted(doc);
        if (!LocalDocumentCrypto.sha256(legacyBytes)
            .equals(LocalDocumentCrypto.sha256(migrated))) {
            throw new IllegalStateException("Не удалось проверить перенос локального документа");
        }
        legacy.delete();
        return legacyBytes;
    }

    /**
     * The hash is of the decrypted plaintext, so it can be compared with remote and backup hashes,
     * which are also computed over plaintext.
     */
    synchronized String localSha256(DocMeta doc) throws Exception {
        return LocalDocumentCrypto.sha256(readBytes(doc));
    }

    /**
     * Writes decrypted content to cache/view/<id>.pdf or .docx, replacing any earlier copy of the
     * same document; clearTransientCache empties that folder.
     */
    synchronized File materializeForView(DocMeta doc) throws Exception {
        File dir = new File(context.getCacheDir(), "view");
        dir.mkdirs();
        File plain = new File(dir, safeFileName(doc.id)
            + (PDF.equals(doc.contentType) ? ".pdf" : ".docx"));
        writePlainAtomic(plain, readBytes(doc));
        return plain;
    }
    /**
     * The stream is flushed but not closed; the caller owns it.
     */
    synchronized void copyTo(DocMeta doc, OutputStream out) throws Exception {
        out.write(readBytes(doc));
        out.flush();
    }
    synchronized void markUploaded(String id, ApiClient.RemoteDocument remote) {}

    synchronized void applyRemote(ApiClient.RemoteDocument remote, byte[] bytes) throws Exception {
        importCloudSnapshot(remote, bytes);
    }

    synchronized DocMeta importCloudSnapshot(
        ApiClient.RemoteDocument remote, byte[] bytes) throws Exception {
        // An absent remote hash skips verification; a present one must equal the plaintext hash.
        if (remote == null) {
            throw new IllegalArgumentException("Нет метаданных документа");
        }
            String expected = remote.sha256 == null ? "" : remote.sha256;
            String actual = LocalDocumentCrypto.sha256(bytes);
            if (!expected.isEmpty() && !expected.equals(actual)) {
                throw new IllegalStateException("Контрольная сумма облачного документа не совпала");
            }
            List<DocMeta> docs = readIndex();
            DocMeta current = findIn(docs, remote.id);
            // If a local document with the same id already has identical content, it is returned
            // as is. If its hash can't be computed, the snapshot is imported as a separate copy.
            if (current != null) {
                try {
                    if (actual.equals(localSha256(current))) return current;
                } catch (Exception ignored) {}
            }
            // With no local match the snapshot keeps the remote id and title. When the id exists
            // with different content, it becomes a new document with a new id and a "copy from the
            // cloud" suffix, so local content is never overwritten.
            DocMeta doc = fresh(current == null
                ? remote.title : remote.title + " — копия из облака",
                remote.contentType);
            if (current == null) doc.id = remote.id;
            doc.remoteRevision = remote.revision;
            doc.recoveryKey = "cloud:" + remote.id + ":" + remote.revision;
            // A clientModifiedAt of 0 or less falls back to the current time.
            doc.updatedAt = remote.clientModifiedAt > 0
                ? remote.clientModifiedAt : System.currentTimeMillis();
            writeContent(doc, bytes);
            docs.add(doc);
            writeIndex(docs);
            return doc;
    }

    /**
     * Same compare-then-copy rule as importCloudSnapshot: identical content returns the existing
     * entry, and differing content becomes a new document with a "restored copy" suffix. The
     * recovery key is "backup:<id>:<plaintext hash>", or uses the generated id when none was
     * given.
     */
    synchronized DocMeta importBackupDocument(String id, String title,
        String contentType, long remoteRevision, long updatedAt,
        String expectedSha256, byte[] bytes) throws Exception {
        String actual = LocalDocumentCrypto.sha256(bytes);
        if (expectedSha256 != null && !expectedSha256.isEmpty()
            && !expectedSha256.equals(actual)) {
            throw new IllegalStateException(
                "Нарушена целостность документа резервной копии");
        }
        List<DocMeta> docs = readIndex();
        DocMeta current = findIn(docs, id);
        if (current != null) {
            try {
                if (actual.equals(localSha256(current))) return current;
            } catch (Exception ignored) {}
        }
        DocMeta doc = fresh(current == null
            ? title
            : title + " — восстановленная копия", contentType);
        if (current == null && id != null && !id.isEmpty()) doc.id = id;
        doc.updatedAt = updatedAt > 0 ? updatedAt : System.currentTimeMillis();
        doc.openedAt = doc.updatedAt;
        doc.recoveryKey = "backup:" + (id == null ? doc.id : id)
            + ":" + actual;
        writeContent(doc, bytes);
        docs.add(doc);
        writeIndex(docs);
        return doc;
    }

    synchronized void rebaseForUpload(DocMeta doc, ApiClient.RemoteDocument remote,
        String title, byte[] encryptedContentIfRead) throws Exception {
        // A null array keeps the current content and only updates title and flags.
        if (encryptedContentIfRead != null) {
            writeContent(doc, encryptedContentIfRead);
        }
        doc.title = title;
        doc.dirty = false;
        doc.syncAllowed = false;
        updateMeta(doc);
    }

    synchronized void updateTombstoneRevision(DocMeta doc, ApiClient.RemoteDocument remote) {}

    synchronized void applyRemoteDelete(String id) {}

    synchronized void removeTombstone(String id) {}
    /**
     * Only files named by a readable index are deleted; the preferences are cleared whether or not
     * the index could be read.
     */
    synchronized void purgeAccountData() {
            List<DocMeta> docs = readIndex();
            for (DocMeta doc : docs) {
                encryptedFile(doc).delete();
                legacyFile(doc).delete();
            }
            prefs.edit().clear().commit();
    }

    private DocMeta fresh(String title) {
        return fresh(title, DOCX);
    }

    /**
     * Each document gets a random UUID as id, a trimmed title ("Новый документ" when blank) and a
     * content type normalized to PDF or DOCX.
     */
    private DocMeta fresh(String title, String contentType) {
        DocMeta doc = new DocMeta();
        doc.id = UUID.randomUUID().toString();
        doc.title = title == null || title.trim().isEmpty()
            ? "Новый документ" : title.trim();
        long now = System.currentTimeMillis();
        doc.updatedAt = doc.openedAt = now;
        doc.contentType = PDF.equals(contentType) ? PDF : DOCX;
        doc.baseTitle = "";
        doc.syncAllowed = false;
        doc.dirty = false;
        return doc;
    }

    /**
     * Rich text is always stored as a DOCX package, even for documents created from plain text.
     */
    private void saveFile(DocMeta doc, Spanned text) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DocxCodec.write(text, doc.title, output);
        writeContent(doc, output.toByteArray());
    }

    /**
     * Rejects empty or oversized content, encrypts it and writes it to <id>.tmp with an fsync. It
     * then decrypts the temp file and compares hashes with the input. Only after that check does
     * it move the temp file over <id>.doki, atomically where the file system allows and otherwise
     * with a plain replace. The plaintext hash is recorded on the object, but saving it to the
     * index is left to the caller.
     */
    private void writeContent(DocMeta doc, byte[] bytes) throws Exception {
        if (bytes == null || bytes.length == 0) {
            throw new IllegalArgumentException("Пустой документ");
        }
        if (bytes.length > MAX_DOCUMENT_BYTES) {
            throw new IllegalArgumentException("Документ больше 50 МБ");
        }
        byte[] encrypted = crypto.encrypt(doc.id, doc.contentType, bytes);
        File target = encryptedFile(doc);
        File temp = new File(docsDir, safeFileName(doc.id) + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(encrypted);
            output.flush();
            output.getFD().sync();
        }
        byte[] verified = crypto.decrypt(doc.id, doc.contentType,
            Files.readAllBytes(temp.toPath()));
        if (!LocalDocumentCrypto.sha256(bytes)
            .equals(LocalDocumentCrypto.sha256(verified))) {
            temp.delete();
            throw new IllegalStateException("Не удалось проверить безопасное сохранение");
        }
        try {
            Files.move(temp.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            Files.move(temp.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        }
        doc.contentSha256 = LocalDocumentCrypto.sha256(bytes);
    }

    /**
     * No hash check here, because callers use it to verify a write they have just made.
     */
    private byte[] readEncrypted(DocMeta doc) throws Exception {
        return crypto.decrypt(doc.id, doc.contentType,
            Files.readAllBytes(encryptedFile(doc).toPath()));
    }

    private File encryptedFile(DocMeta doc) {
        return new File(docsDir, safeFileName(doc.id) + ".doki");
    }

    /**
     * Legacy plaintext files were named by id and type, e.g. "<id>.pdf" in the shared documents
     * directory.
     */
    private File legacyFile(DocMeta doc) {
        return new File(legacyDocsDir, safeFileName(doc.id)
            + (PDF.equals(doc.contentType) ? ".pdf" : ".docx"));
    }

    /**
     * Deletes both possible files, then drops every index entry with that id, duplicates included.
     */
    private void removeLocal(String id) {
            List<DocMeta> docs = readIndex();
            DocMeta doc = findIn(docs, id);
            if (doc != null) {
                encryptedFile(doc).delete();
                legacyFile(doc).delete();
            }
            docs.removeIf(d -> d.id.equals(id));
            writeIndex(docs);
    }

    /**
     * Replaces the entry with the same id, or appends one when it is missing, for example after
     * readIndex dropped it.
     */
    private void updateMeta(DocMeta doc) {
        List<DocMeta> docs = readIndex();
        boolean replaced = false;
        for (int i = 0; i < docs.size(); i++) {
            if (docs.get(i).id.equals(doc.id)) {
                docs.set(i, doc);
                replaced = true;
                break;
            }
        }
        if (!replaced) docs.add(doc);
        writeIndex(docs);
    }

    private static DocMeta findIn(List<DocMeta> docs, String id) {
        for (DocMeta doc : docs) {
            if (doc.id.equals(id)) return doc;
        }
        return null;
    }

    private static DocMeta findRecovery(List<DocMeta> docs, String key) {
        // A null or empty key never matches, so documents without a recovery key are never
        // deduplicated.
        if (key == null || key.isEmpty()) return null;
        for (DocMeta doc : docs) {
            if (key.equals(doc.recoveryKey)) return doc;
        }
        return null;
    }

    /**
     * Reads the sealed index first and falls back to the plaintext "docs" list. Entries whose
     * encrypted and legacy files are both missing are dropped. The unreadable flag is reset at the
     * start of each read, so only the latest read decides whether writeIndex may proceed.
     */
    private List<DocMeta> readIndex() {
        List<DocMeta> docs = new ArrayList<>();
        indexUnreadable = false;
        try {
            String sealed = prefs.getString(SECURE_INDEX, "");
            String text;
            if (sealed == null || sealed.isEmpty()) {
                text = prefs.getString("docs", "[]");
            } else {
                byte[] plain = crypto.decrypt(INDEX_ID, INDEX_TYPE,
                    Base64.decode(sealed, Base64.NO_WRAP));
                text = new String(plain, StandardCharsets.UTF_8);
            }
            JSONArray array = new JSONArray(text == null ? "[]" : text);
            for (int i = 0; i < array.length(); i++) {
                DocMeta item = DocMeta.from(array.getJSONObject(i));
                if (encryptedFile(item).isFile() || legacyFile(item).isFile()) {
                    docs.add(item);
                }
            }
        } catch (Exception e) {
            // Поврежденный ключ или индекс читается как пустой список, но
            // не перезаписывается.
            indexUnreadable = true;
        }
        return docs;
    }

    /**
     * One commit stores the sealed index and removes the plaintext list, so after a successful
     * write only the encrypted form remains. Any failure, including a false commit, surfaces as
     * IllegalStateException.
     */
    private void writeIndex(List<DocMeta> docs) {
        if (indexUnreadable) throw new IllegalStateException("Индекс документов не читается");
        try {
            JSONArray array = new JSONArray();
            for (DocMeta doc : docs) array.put(doc.json());
            byte[] encrypted = crypto.encrypt(INDEX_ID, INDEX_TYPE,
                array.toString().getBytes(StandardCharsets.UTF_8));
            boolean ok = prefs.edit()
                .putString(SECURE_INDEX,
                    Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .remove("docs")
                .commit();
            if (!ok) throw new IllegalStateException(
                "Не удалось сохранить индекс документов");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs only while a plaintext "docs" key exists. Every legacy file without an encrypted
     * counterpart is encrypted and verified, then the index is sealed, and only after that are
     * legacy files deleted. Any exception stops the process with the plaintext index and files
     * left in place, so the next construction retries.
     */
    private void migrateLegacyContent() {
        if (!prefs.contains("docs")) return;
        try {
            List<DocMeta> docs = readIndex();
            for (DocMeta doc : docs) {
                File legacy = legacyFile(doc);
                if (!legacy.isFile() || encryptedFile(doc).isFile()) continue;
                byte[] legacyBytes = Files.readAllBytes(legacy.toPath());
                writeContent(doc, legacyBytes);
                byte[] encryptedBack = readEncrypted(doc);
                if (!LocalDocumentCrypto.sha256(legacyBytes)
                    .equals(LocalDocumentCrypto.sha256(encryptedBack))) {
                    throw new IllegalStateException("Не прошла проверка миграции "
                        + doc.title);
                }
            }
            writeIndex(docs);
            for (DocMeta doc : docs) {
                if (encryptedFile(doc).isFile()) legacyFile(doc).delete();
            }
        } catch (Exception ignored) {
            // При ошибке исходные файлы не удаляются.
        }
    }

    /**
     * Empties the share and view cache folders but not their subfolders.
     */
    static void clearTransientCache(Context context) {
        clearFiles(new File(context.getCacheDir(), "share"));
        clearFiles(new File(context.getCacheDir(), "view"));
    }

    private static void clearFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) if (file.isFile()) file.delete();
    }

    /**
     * Same temp-file, fsync and move sequence as writeContent, without encryption or read-back.
     */
    private static void writePlainAtomic(File target, byte[] bytes) throws Exception {
        File temp = new File(target.getParentFile(), target.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(bytes);
            output.flush();
            output.getFD().sync();
        }
        try {
            Files.move(temp.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            Files.move(temp.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Reads in 16 KiB chunks and fails as soon as the running total exceeds the limit, so input of
     * exactly 52,428,800 bytes passes and one byte more fails.
     */
    private static byte[] readBounded(InputStream input, long limit) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) >= 0) {
            total += read;
            if (total > limit) {
                throw new IllegalArgumentException("Документ больше 50 МБ");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Characters outside [A-Za-z0-9._-] become "_", so "a/b" becomes "a_b"; a UUID passes
     * unchanged, and null or empty gives "document".
     */
    private static String safeFileName(String id) {
        String value = id == null ? "document" : id.replaceAll("[^A-Za-z0-9._-]", "_");
        return value.isEmpty() ? "document" : value;
    }

    static final class DocMeta {
        String id;
        String title;
        long updatedAt;
        long openedAt;
        boolean complex;
        String originalPath;
        String warning;
        String contentSha256;
        String contentType;
        String baseTitle;
        String recoveryKey;
        long remoteRevision;
        boolean dirty;
        boolean syncAllowed;
        boolean deleted;
        boolean conflict;

        /**
         * Null strings are stored as "", and a null content type is stored as DOCX.
         */
        JSONObject json() throws Exception {
            JSONObject object = new JSONObject();
            object.put("id", id);
            object.put("title", title);
            object.put("updatedAt", updatedAt);
            object.put("openedAt", openedAt);
            object.put("complex", complex);
            object.put("originalPath", originalPath == null ? "" : originalPath);
            object.put("warning", warning == null ? "" : warning);
            object.put("contentSha256", contentSha256 == null ? "" : contentSha256);
            object.put("contentType",
                contentType == null ? DOCX : contentType);
            object.put("baseTitle",
                baseTitle == null ? "" : baseTitle);
            object.put("recoveryKey", recoveryKey == null ? "" : recoveryKey);
            object.put("remoteRevision", remoteRevision);
            // Флаги синхронизации всегда сохраняются сброшенными.
            object.put("dirty", false);
            object.put("syncAllowed", false);
            object.put("deleted", false);
            object.put("conflict", conflict);
            return object;
        }

        /**
         * Missing keys read as "" or 0 through optString and optLong, while a missing title reads
         * as "Документ". Any content type other than PDF becomes DOCX, and the sync flags always
         * start cleared.
         */
        static DocMeta from(JSONObject object) {
            DocMeta doc = new DocMeta();
            doc.id = object.optString("id");
            doc.title = object.optString("title", "Документ");
            doc.updatedAt = object.optLong("updatedAt");
            doc.openedAt = object.optLong("openedAt");
            doc.complex = object.optBoolean("complex");
            doc.originalPath = object.optString("originalPath");
            doc.warning = object.optString("warning");
            doc.contentSha256 = object.optString("contentSha256");
            doc.contentType = object.optString("contentType", DOCX);
            doc.baseTitle = object.optString("baseTitle");
            doc.recoveryKey = object.optString("recoveryKey");
            if (!PDF.equals(doc.contentType)) doc.contentType = DOCX;
            doc.remoteRevision = object.optLong("remoteRevision");
            doc.dirty = false;
            doc.syncAllowed = false;
            doc.deleted = false;
            doc.conflict = object.optBoolean("conflict", false);
            return doc;
        }
    }
}
