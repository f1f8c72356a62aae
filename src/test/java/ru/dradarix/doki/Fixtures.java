package ru.dradarix.doki;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

/** Helpers shared by the tests. */
final class Fixtures {
    interface Check { boolean ok() throws Exception; }

    static Context app() { return RuntimeEnvironment.getApplication(); }

    /** Runs the main looper until the work of the app's worker threads meets the check. */
    static void await(Check check) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            try { if (check.ok()) return; } catch (Exception ignored) {}
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }

    /** The first view of the type under root, with this text when text is not null. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /** The formatting spans as "kind@start-end", sorted. */
    static String spans(Spanned text) {
        List<String> out = new ArrayList<>();
        for (Object span : text.getSpans(0, text.length(), Object.class)) {
            String name = span instanceof StyleSpan ? "style" + ((StyleSpan) span).getStyle() : span instanceof UnderlineSpan ? "u"
                : span instanceof AbsoluteSizeSpan ? "size" + ((AbsoluteSizeSpan) span).getSize() : span instanceof TypefaceSpan ? ((TypefaceSpan) span).getFamily()
                : span instanceof AlignmentSpan ? ((AlignmentSpan) span).getAlignment().name() : null;
            if (name != null) out.add(name + "@" + text.getSpanStart(span) + "-" + text.getSpanEnd(span));
        }
        Collections.sort(out);
        return String.join(" ", out);
    }

    /**
     * Whether a PDF's first page image shows dark pixels in rows top to bottom: PdfExporter draws
     * on 595 pt wide pages from 48 pt margins, so 48 to 72 is the first text line, and the stand-in
     * stores each page as deflated RGB rows.
     */
    static boolean inked(byte[] pdf, int top, int bottom) throws Exception {
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) return false;
        int start = text.indexOf("stream\n", text.indexOf("/Subtype /Image")) + 7;
        byte[] rgb = new InflaterInputStream(new ByteArrayInputStream(pdf, start, pdf.length - start)).readAllBytes();
        for (int y = top; y < bottom; y++) for (int x = 48; x < 547; x++) {
            int i = (y * 595 + x) * 3;
            if ((rgb[i] & 0xFF) < 128 && (rgb[i + 1] & 0xFF) < 128 && (rgb[i + 2] & 0xFF) < 128) return true;
        }
        return false;
    }

    static List<String> titles(List<DocumentStore.DocMeta> docs) {
        List<String> titles = new ArrayList<>();
        for (DocumentStore.DocMeta doc : docs) titles.add(doc.title);
        return titles;
    }

    /** A DOCX as a word processor would give it, with this WordprocessingML body. */
    static byte[] docx(String body) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            zip.write(("<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>" + body
                + "</w:body></w:document>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("word/media/image1.png"));
            zip.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        return bytes.toByteArray();
    }

    static byte[] read(InputStream in) throws Exception {
        try (InputStream input = in) { return input.readAllBytes(); }
    }
}
