/*
 * Hands an already rendered PDF file to the Android print framework. onLayout reports a changed
 * document with an unknown page count. onWrite copies the file's bytes unchanged into the
 * destination and reports all pages, ignoring the requested range.
 */
package ru.dradarix.doki;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

final class PdfPrintAdapter extends PrintDocumentAdapter {
    private final File file;
    private final String title;

    PdfPrintAdapter(File file, String title) {
        this.file = file;
        this.title = title;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
            LayoutResultCallback callback, Bundle metadata) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        // The print job's document name is the title plus .pdf; no page count is computed here.
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(title + ".pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                .build();
        // true marks the layout as changed, so the framework requests a new write.
        callback.onLayoutFinished(info, true);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
            WriteResultCallback callback) {
        try (FileInputStream in = new FileInputStream(file);
                FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                // Cancellation is checked after each 16 KiB read, before writing that chunk, so a
                // cancelled copy leaves a partial output.
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    return;
                }
                out.write(buffer, 0, read);
            }
            // The file is passed through whole, so all pages are reported as written.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (Exception e) {
            // Any failure while opening or copying is reported with the exception's message, which
            // may be null.
            callback.onWriteFailed(e.getMessage());
        }
    }
}
