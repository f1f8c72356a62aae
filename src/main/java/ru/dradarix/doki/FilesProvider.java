package ru.dradarix.doki;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Read-only files for other apps: content://ru.dradarix.doki.files/share/NAME and /view/NAME
 * serve cache/share/NAME and cache/view/NAME. Any other path is refused.
 */
public final class FilesProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    private File file(Uri uri) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        if (path.size() != 2 || !("share".equals(path.get(0)) || "view".equals(path.get(0)))
                || path.get(1).isEmpty() || path.get(1).startsWith(".") || path.get(1).contains("/")) {
            throw new FileNotFoundException("Путь недоступен: " + uri.getPath());
        }
        File file = new File(new File(getContext().getCacheDir(), path.get(0)), path.get(1));
        if (!file.isFile()) throw new FileNotFoundException("Файл не найден: " + path.get(1));
        return file;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new SecurityException("Файлы доступны только для чтения");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file;
        try {
            file = file(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
        }
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override public String getType(Uri uri) {
        String name;
        try {
            name = file(uri).getName();
        } catch (FileNotFoundException e) {
            return null;
        }
        if (name.endsWith(".pdf")) return DocumentStore.PDF;
        return name.endsWith(".docx") ? DocumentStore.DOCX : "application/octet-stream";
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
