/*
 * Stands in for a device content provider in tests. register() attaches an instance to an
 * authority and fixes its column names, and row() appends rows. query() returns all those rows
 * whatever the Uri, projection, selection or sort. Writes change nothing, and call() answers with
 * one fixed content Uri.
 */
package zalnetec.videocallerringtone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** One of the phone's providers (contacts, media), answering every query with its rows. */
public class TableProvider extends ContentProvider {
    private String[] columns;
    private final List<Object[]> rows = new ArrayList<>();

    public static TableProvider register(String authority, String... columns) {
        TableProvider provider = Robolectric.setupContentProvider(TableProvider.class, authority);
        provider.columns = columns;
        return provider;
    }

    /**
     * Returns this so that rows can be chained. Each row must match the columns in count, or
     * MatrixCursor.addRow throws IllegalArgumentException.
     */
    public TableProvider row(Object... values) {
        rows.add(values);
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // A new cursor is built on each query, so every caller starts at its own position. Rows
        // keep their insertion order.
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    /** The media provider's file scan, which Android asks for when a file: Uri leaves the app. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The same Bundle comes back for any method, argument or extras.
        Bundle scanned = new Bundle();
        scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
        return scanned;
    }

    @Override
    public String getType(Uri uri) {
        // Null means no MIME type is known. insert returns null and delete and update report zero
        // rows, so the row list stays unchanged.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
