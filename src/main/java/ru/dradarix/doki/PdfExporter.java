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
        // For example, a layout 1,500 high with a 746-high content area gives ceil(2.01) = 3
        // pages.
        int pages = Math.max(1, (int) Math.ceil(layout.getHeight() / (double) contentHeight));
        PdfDocument document = new PdfDocument();
        for (int index = 0; index < pages; index++) {
            PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(width, height, index + 1).create());
            Canvas canvas = page.getCanvas();
            canvas.drawColor(0xFFFFFFFF);
            canvas.save();
            canvas.clipRect(margin, margin, width - margin, height - margin);
            // Each page shifts the same layout up by one content height. The clip hides lines that
            // belong to neighbouring pages.
            canvas.translate(margin, margin - index * contentHeight);
            layout.draw(canvas);
            canvas.restore();
            document.finishPage(page);
        }
        try (FileOutputStream out = new FileOutputStream(destination)) {
            document.writeTo(out);
        }
        document.close();
        return pages;
    }
}
