package contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Stand-in for the phone's contacts database, which Robolectric lacks: an in-memory provider for
 * ContactsContract.AUTHORITY. Rows are added with ContentResolver.insert on Phone.CONTENT_URI and
 * come back from query with the asked columns, sorted by the first column of the sort order.
 * Register it with Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY).
 */
public class PhoneContactsProvider extends ContentProvider {

    private final ArrayList<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ArrayList<ContentValues> sorted = new ArrayList<>(rows);
        if (sortOrder != null) {
            final String column = sortOrder.split(" ")[0];
            Comparator<ContentValues> byColumn = (a, b) -> String.valueOf(a.getAsString(column)).compareToIgnoreCase(String.valueOf(b.getAsString(column)));
            Collections.sort(sorted, sortOrder.toUpperCase().endsWith(" DESC") ? byColumn.reversed() : byColumn);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : sorted) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
