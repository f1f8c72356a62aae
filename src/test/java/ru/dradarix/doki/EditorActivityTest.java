/*
 * Drives EditorActivity through Robolectric, checking opening, autosave, character and paragraph
 * tools, renaming, DOCX and PDF export, printing, sharing and the info dialog. Each test first
 * creates a document in its own DocumentStore, then opens the activity on that document's id. The
 * activity finishes its work off the main thread, so tests idle the main looper and poll with
 * Fixtures.await until the stored DOCX or the UI reaches the expected state. Stored content is
 * checked by decoding the raw DOCX bytes.
 */
package ru.dradarix.doki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dradarix.doki.Fixtures.await;
import static ru.dradarix.doki.Fixtures.find;
import static ru.dradarix.doki.Fixtures.spans;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
    private DocumentStore store;
    private ActivityController<EditorActivity> controller;

    @Before public void setUp() { store = new DocumentStore(Fixtures.app()); }

    /**
     * setup() runs the activity up to resumed. Unless it finished at once, for example on an
     * unknown id, the helper waits for the "Зашифровано на устройстве" label, which serves as the
     * sign that loading is done.
     */
    private EditorActivity open(String id, String templateInfo) throws Exception {
        Intent intent = new Intent(Fixtures.app(), EditorActivity.class).putExtra("docId", id).putExtra("templateInfo", templateInfo);
        controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        EditorActivity activity = controller.get();
        if (!activity.isFinishing()) await(() -> view(activity, TextView.class, "Зашифровано на устройстве") != null);
        return activity;
    }

    private static <T extends TextView> T view(Activity activity, Class<T> type, String text) {
        return find(activity.getWindow().getDecorView(), type, text);
    }

    /**
     * With a null text, find returns the first EditText in the tree, which is taken as the editor.
     */
    private static EditText editor(Activity activity) { return view(activity, EditText.class, null); }

    private static void click(Activity activity, String text) { view(activity, Button.class, text).performClick(); }

    /** Reads without open(), which would write the index beside the activity's own store. */
    private android.text.Spanned stored(String id) throws Exception {
        return DocxCodec.read(new ByteArrayInputStream(store.readBytes(store.find(id)))).text;
    }

    private DocumentStore.DocMeta complex() throws Exception {
        // A single-cell table is enough for the import to be flagged complex with a warning.
        return store.importDocx("Сложный", new ByteArrayInputStream(Fixtures.docx(
            "<w:tbl><w:tr><w:tc><w:p><w:r><w:t>Ячейка</w:t></w:r></w:p></w:tc></w:tr></w:tbl>")));
    }

    @Test public void opensStoredTextClosesOnUnknownIdAndWarnsOfComplexDocx() throws Exception {
        assertEquals("Текст договора", editor(open(store.createPlain("Договор", "Текст договора").id, null)).getText().toString());
        assertTrue(open("нет-такого", null).isFinishing());
        DocumentStore.DocMeta doc = complex();
        open(doc.id, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Сложный DOCX", shadowOf(dialog).getTitle().toString());
        assertEquals(doc.warning, shadowOf(dialog).getMessage().toString());
    }

    @Test public void autosaveSaveBackAndLeavingKeepEdits() throws Exception {
        String id = store.createPlain("Черновик", "").id;
        EditorActivity activity = open(id, null);
        editor(activity).append("А");
        // Advances the main looper's clock by 1400 ms. The real 100 ms sleep then gives any worker
        // write time to land, so the empty result shows autosave is not yet due.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1400));
        Thread.sleep(100);
        assertEquals("", stored(id).toString());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // Another 100 ms, 1500 ms in total after the edit, brings the autosave that stores "А".
        await(() -> stored(id).toString().equals("А"));
        editor(activity).append("Б");
        click(activity, "Сохранить");
        await(() -> stored(id).toString().equals("АБ"));
        editor(activity).append("В");
        controller.pause();
        await(() -> stored(id).toString().equals("АБВ"));
        controller.resume();
        editor(activity).append("Г");
        click(activity, "‹");
        assertTrue(activity.isFinishing());
        await(() -> stored(id).toString().equals("АБВГ"));
        assertEquals("АБВГ", editor(open(id, null)).getText().toString());
    }

    @Test public void characterFormattingIsKeptAndNeedsSelection() throws Exception {
        String id = store.createPlain("Формат", "Жирный текст").id;
        EditorActivity activity = open(id, null);
        editor(activity).setSelection(0, 6);
        // The first click of the size button gives 12, and Шрифт applies the sans family, as the
        // expected span list shows.
        for (String tool : new String[]{"B", "I", "U", "12/14/18", "Шрифт"}) click(activity, tool);
        click(activity, "Сохранить");
        String expected = "sans@0-6 size12@0-6 style1@0-6 style2@0-6 u@0-6";
        await(() -> spans(stored(id)).equals(expected));
        EditorActivity reopened = open(id, null);
        assertEquals(expected, spans(editor(reopened).getText()));
        editor(reopened).setSelection(3);
        // With only a caret and no selection, character tools show a toast instead of formatting.
        click(reopened, "B");
        assertEquals("Сначала выделите текст", ShadowToast.getTextOfLatestToast());
    }

    @Test public void paragraphToolsAreKept() throws Exception {
        String id = store.createPlain("Абзацы", "а\nб\nв\n").id;
        EditorActivity activity = open(id, null);
        EditText editor = editor(activity);
        // Caret 2 sits in the "б" paragraph. After its bullet prefix, caret 6 falls in "в" and
        // caret 11 is the end, where the 2×2 table goes.
        editor.setSelection(2);
        click(activity, "→≡");
        click(activity, "• список");
        editor.setSelection(6);
        click(activity, "1. список");
        editor.setSelection(11);
        click(activity, "Таблица 2×2");
        editor.setSelection(0);
        click(activity, "≡↔");
        // Caret 7 lies inside "1. в". Inserting " раздела" shifts that paragraph to 14-18 and
        // stretches the centred first paragraph to 0-9.
        editor.setSelection(7);
        click(activity, "≡←");
        editor.getText().insert(1, " раздела");
        editor.setSelection(editor.length());
        // Centring the empty last paragraph makes its span cover the "г" typed next, giving
        // ALIGN_CENTER@55-56.
        click(activity, "≡↔");
        editor.append("г");
        click(activity, "Сохранить");
        String text = "а раздела\n• б\n1. в\nПоле 1\tЗначение 1\nПоле 2\tЗначение 2\nг";
        String aligned = "ALIGN_CENTER@0-9 ALIGN_CENTER@55-56 ALIGN_NORMAL@14-18 ALIGN_OPPOSITE@10-13";
        await(() -> spans(stored(id)).equals(aligned));
        EditText reopened = editor(open(id, null));
        assertEquals(text, reopened.getText().toString());
        assertEquals(aligned, spans(reopened.getText()));
    }

    @Test public void renameStoresTitleAndBlankKeepsIt() throws Exception {
        String id = store.createPlain("Старое", "т").id;
        EditorActivity activity = open(id, null);
        for (String title : new String[]{"Новое", "  "}) {
            // The title view is found by the current stored title, so the second pass clicks the
            // view that already reads "Новое".
            find(activity.getWindow().getDecorView(), TextView.class, store.find(id).title).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            find(dialog.getWindow().getDecorView(), EditText.class, null).setText(title);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // Checked on both passes: a blank entry leaves the earlier title in place.
            assertEquals("Новое", store.find(id).title);
            assertTrue(view(activity, TextView.class, "Новое") != null);
        }
    }

    private byte[] export(String action, String toast) throws Exception {
        String id = store.createPlain("Экспорт", "Строка для экспорта").id;
        EditorActivity activity = open(id, null);
        editor(activity).append(" 1");
        click(activity, action);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        Uri target = Uri.parse("content://picker/" + action);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, out);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(target));
        // The exported bytes must hold " 1" but not this later edit, while autosave after 1500 ms
        // still stores " 2".
        editor(activity).append(" 2");
        await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        await(() -> stored(id).toString().endsWith(" 2"));
        return out.toByteArray();
    }

    @Test public void saveAsWritesDocxToPickedUri() throws Exception {
        assertEquals("Строка для экспорта 1", DocxCodec.read(new ByteArrayInputStream(export("Сохранить как", "DOCX сохранён"))).text.toString());
    }

    @Test public void pdfWritesPdfToPickedUri() throws Exception {
        // Rows 48 to 72 hold the first text line of the exported page.
        assertTrue(Fixtures.inked(export("PDF", "PDF сохранён"), 48, 72));
        SpannableStringBuilder lines = new SpannableStringBuilder("строка\n".repeat(60));
        lines.setSpan(new BackgroundColorSpan(Color.BLACK), 0, lines.length(), 0);
        File file = File.createTempFile("lines", ".pdf");
        // Sixty black-backed lines fill two pages, and row 793 of the first page must stay free of
        // dark pixels.
        assertEquals(2, PdfExporter.export(lines, file));
        assertFalse(Fixtures.inked(Files.readAllBytes(file.toPath()), 793, 794));
    }

    /**
     * Replaces PrintManager.print so the test captures the adapter the activity passes in and
     * returns no job.
     */
    @Implements(PrintManager.class)
    public static class PrintShadow {
        static PrintDocumentAdapter adapter;
        @Implementation protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            return null;
        }
    }

    @Config(shadows = PrintShadow.class)
    @Test public void printHandsPdfPrintAdapterThatWritesThePdf() throws Exception {
        click(open(store.createPlain("Печать", "Строка").id, null), "Печать");
        await(() -> PrintShadow.adapter != null);
        File file = File.createTempFile("print", ".pdf");
        boolean[] done = new boolean[1];
        try (ParcelFileDescriptor target = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)) {
            // Calls onWrite directly with every page. The done flag is checked right after the
            // call returns, so the write must report finishing within the call.
            PrintShadow.adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, target, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override public void onWriteFinished(PageRange[] pages) { done[0] = true; }
                });
        }
        // Checks both that the write finished and that the adapter is a PdfPrintAdapter.
        assertTrue(done[0] && PrintShadow.adapter instanceof PdfPrintAdapter);
        assertTrue(Fixtures.inked(Files.readAllBytes(file.toPath()), 48, 72));
    }

    @Test public void shareSendsDocxThroughTheAppsProvider() throws Exception {
        String id = store.createPlain("Отчёт №5", "Текст отчёта").id;
        EditorActivity activity = open(id, null);
        editor(activity).append(" 1");
        click(activity, "Поделиться");
        editor(activity).append(" 2");
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started intent is a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is served by the app's "ru.dradarix.doki.files" provider under share/, and "№"
        // and the space in the title each become an underscore.
        assertEquals("content://ru.dradarix.doki.files/share/Отчёт__5.docx", Uri.decode(uri.toString()));
        // The shared DOCX reflects the text at the moment of the click, without the later " 2".
        assertEquals("Текст отчёта 1", DocxCodec.read(activity.getContentResolver().openInputStream(uri)).text.toString());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        await(() -> stored(id).toString().equals("Текст отчёта 1 2"));
    }

    @Test public void infoShowsComplexWarningAndSource() throws Exception {
        DocumentStore.DocMeta doc = complex();
        click(open(doc.id, "Шаблон договора"), "О документе");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Сложный", shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        // The info dialog uses the document's title and lists what is supported and the import
        // warning. The templateInfo extra appears at the end as "Источник: …".
        assertTrue(message.contains("Поддерживаются текст") && message.contains(doc.warning) && message.endsWith("Источник: Шаблон договора"));
    }
}
