/*
 * Drives MainActivity under Robolectric against a DocumentStore built on the test application. The
 * tests cover the order of the document list, creating and importing documents, opening PDFs
 * through the content provider, and the provider refusing paths outside its folders. Each test
 * seeds or reads the store directly, starts the activity with start(), clicks views found by their
 * visible text, and then checks the intent the activity launched. A launch may come only after
 * other work finishes, so started() polls until Robolectric has recorded one before taking it.
 */
package ru.dradarix.doki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static ru.dradarix.doki.Fixtures.await;
import static ru.dradarix.doki.Fixtures.find;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This store shares the application with the activity, so documents created here before
     * start() appear in its list, and documents the activity creates can be looked up here by the
     * docId extra.
     */
    private final DocumentStore store = new DocumentStore(Fixtures.app());

    /**
     * setup() runs create, start and resume, so the list is already built when a test begins
     * clicking.
     */
    private static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /**
     * Searches the whole decor view, so any on-screen text, whether a button label or a list
     * entry, can be targeted by its string.
     */
    private static TextView view(Activity activity, String text) { return find(activity.getWindow().getDecorView(), TextView.class, text); }

    /**
     * peekNextStartedActivity leaves the intent queued while polling; getNextStartedActivity then
     * removes it, so each call consumes exactly one launch.
     */
    private static Intent started(MainActivity activity) throws Exception {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test public void listsStoredDocumentsNewestFirst() throws Exception {
        store.createPlain("Первый", "1");
        // The 5 ms pause gives the two documents distinct creation times, so "Второй" is strictly
        // newer and must come first.
        Thread.sleep(5);
        store.createPlain("Второй", "2");
        MainActivity activity = start();
        TextView first = view(activity, "Первый"), second = view(activity, "Второй");
        // Each title TextView sits inside a row view, and the rows are children of the list, hence
        // the two getParent() steps.
        android.view.ViewGroup list = (android.view.ViewGroup) first.getParent().getParent();
        assertEquals(0, list.indexOfChild((android.view.View) second.getParent()));
        assertEquals(1, list.indexOfChild((android.view.View) first.getParent()));
    }

    @Test public void newDocumentOpensInTheEditor() throws Exception {
        MainActivity activity = start();
        view(activity, "Новый документ").performClick();
        Intent intent = started(activity);
        assertEquals(EditorActivity.class.getName(), intent.getComponent().getClassName());
        // The editor receives the new document's id, and the store must already hold it under the
        // default title.
        assertEquals("Новый документ", store.find(intent.getStringExtra("docId")).title);
    }

    @Test public void pickedDocxIsImportedUnderItsNameAndOpened() throws Exception {
        MainActivity activity = start();
        // The file is placed under the cache "share" folder so that the provider URI built below
        // resolves to it.
        File picked = new File(activity.getCacheDir(), "share/Отчёт за год.docx");
        picked.getParentFile().mkdirs();
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        // The DOCX carries its own title "Отчёт". The assertion below expects "Отчёт за год",
        // which shows the imported title comes from the file name minus ".docx", not from the
        // document's internal title.
        DocxCodec.write(new android.text.SpannableStringBuilder("Итоги"), "Отчёт", docx);
        Files.write(picked.toPath(), docx.toByteArray());
        view(activity, "Открыть DOCX").performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The picker launch is also read from the plain started-activity queue, to check that it
        // asks for ACTION_OPEN_DOCUMENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            new Intent().setData(Uri.parse("content://ru.dradarix.doki.files/share/" + Uri.encode(picked.getName()))));
        Intent editor = started(activity);
        DocumentStore.DocMeta doc = store.find(editor.getStringExtra("docId"));
        assertEquals("Отчёт за год", doc.title);
        assertEquals("Итоги", store.open(doc).toString());
    }

    @Test public void tappedPdfOpensInAViewerThroughTheProvider() throws Exception {
        byte[] pdf = "%PDF-1.4 документ".getBytes("UTF-8");
        store.importPdf("Скан", new ByteArrayInputStream(pdf));
        MainActivity activity = start();
        ((android.view.View) view(activity, "Скан").getParent()).performClick();
        Intent view = started(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(DocumentStore.PDF, view.getType());
        // The viewer app can read the provider URI only if this grant flag is set.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading back through the provider must return the imported bytes unchanged, which shows
        // the URI points at the stored copy.
        assertArrayEquals(pdf, Fixtures.read(activity.getContentResolver().openInputStream(view.getData())));
    }

    @Test public void providerRefusesPathsOutsideItsFolders() throws Exception {
        ContentResolver resolver = Fixtures.app().getContentResolver();
        File secret = new File(Fixtures.app().getCacheDir(), "secret/key.docx");
        secret.getParentFile().mkdirs();
        Files.write(secret.toPath(), new byte[]{1});
        // Three refused cases: a folder the provider does not serve, an encoded "../" that climbs
        // from "share" into "secret", and a nested path under "view". Each must give a null query
        // and a FileNotFoundException when opened.
        for (String path : new String[]{"secret/key.docx", "share/..%2Fsecret%2Fkey.docx", "view/secret/key.docx"}) {
            Uri uri = Uri.parse("content://ru.dradarix.doki.files/" + path);
            assertNull(resolver.query(uri, null, null, null, null));
            try {
                resolver.openInputStream(uri);
                fail(path);
            } catch (FileNotFoundException expected) {
                // refused
            }
        }
    }
}
