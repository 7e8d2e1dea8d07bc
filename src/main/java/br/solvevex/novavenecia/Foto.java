/*
 * Exposes one JPEG in the app's cache directory through a fixed content URI, so a camera app can
 * write the photo there and the WebView can then read it back. uri() and arquivo() name the same
 * file from outside and inside the app. openFile opens that file, and query reports its name and
 * size. Insert, delete and update change nothing.
 */
package br.solvevex.novavenecia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Entrega a foto da câmera ao site via caminho fixo (content://),
 * guardada no cache do app.
 */
public class Foto extends ContentProvider {
    static Uri uri() {
        return Uri.parse("content://br.solvevex.novavenecia.foto/foto.jpg");
    }

    static File arquivo(Context c) {
        return new File(c.getCacheDir(), "foto.jpg");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modo)
            throws FileNotFoundException {
        // The uri argument is ignored, so any path under this authority opens the same cache file;
        // the mode string, such as "r" or "w", is turned into the matching open flags.
        return ParcelFileDescriptor.open(
                arquivo(getContext()), ParcelFileDescriptor.parseMode(modo));
    }

    @Override
    public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        // With no projection given, name and size are reported by default.
        if (p == null) p = new String[] { MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE };
        MatrixCursor c = new MatrixCursor(p);
        Object[] linha = new Object[p.length];
        // One row is built; columns other than name and size stay null, and the size is 0 when the
        // file does not exist.
        for (int i = 0; i < p.length; i++) {
            if (MediaStore.MediaColumns.DISPLAY_NAME.equals(p[i]))
                linha[i] = "foto.jpg";
            else if (MediaStore.MediaColumns.SIZE.equals(p[i]))
                linha[i] = arquivo(getContext()).length();
        }
        c.addRow(linha);
        return c;
    }

    @Override
    public Uri insert(Uri u, ContentValues v) { return null; }

    @Override
    public int delete(Uri u, String s, String[] a) { return 0; }

    @Override
    public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
