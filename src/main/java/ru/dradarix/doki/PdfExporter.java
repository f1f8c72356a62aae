package ru.dradarix.doki;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.io.FileOutputStream;

final class PdfExporter {
    private PdfExporter() {}

    /**
     * Lays the text out on A4 pages in PDF points (595 × 842) with 48 pt margins. Returns the page
     * count, which is at least 1 even for empty text.
     */
    static int export(Spanned body, File destination) throws Exception {
        final int width = 595;
        final int height = 842;
        final int margin = 48;
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
        paint.setColor(0xFF000000);
        paint.setTextSize(12f);
        StaticLayout layout = StaticLayout.Builder.obtain(body, 0, body.length(), paint, width - margin * 2)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(2f, 1.08f)
                .setIncludePad(true)
                .build();
        int contentHeight = height - margin * 2;
        int pages = 0;
        PdfDocument document = new PdfDocument();
        // Each page starts at a line and takes the lines that fit whole in the 746-high content
        // area (at least one), so no line is cut between pages. A layout always has a line.
        for (int line = 0; line < layout.getLineCount(); pages++) {
            int top = layout.getLineTop(line);
            int next = line + 1;
            while (next < layout.getLineCount() && layout.getLineBottom(next) - top <= contentHeight) next++;
            PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(width, height, pages + 1).create());
            Canvas canvas = page.getCanvas();
            canvas.drawColor(0xFFFFFFFF);
            canvas.save();
            canvas.clipRect(margin, margin, width - margin, margin + layout.getLineTop(next) - top);
            // Each page shifts the same layout up to its first line. The clip hides lines that
            // belong to neighbouring pages.
            canvas.translate(margin, margin - top);
            layout.draw(canvas);
            canvas.restore();
            document.finishPage(page);
            line = next;
        }
        try (FileOutputStream out = new FileOutputStream(destination)) {
            document.writeTo(out);
        } finally {
            document.close();
        }
        return pages;
    }
}
