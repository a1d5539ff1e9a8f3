/*
 * Keeps contacts in one SQLite table, people (_id, name, number), and serves only people and
 * people/# URIs. Any other URI makes query, insert, update and delete throw
 * IllegalArgumentException.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.Contacts.People;

/**
 * Stand-in for the phone's contacts provider (authority "contacts", the old
 * android.provider.Contacts API), which the Robolectric host does not have: one SQLite table,
 * people (_id, name, number). The app does not declare it; whatever runs the app registers it for
 * "contacts", as the phone's system would.
 */
public class ContactsStandIn extends ContentProvider {

    private static final int PEOPLE = 1;

    private static final int PERSON = 2;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI("contacts", "people", PEOPLE);
        sUriMatcher.addURI("contacts", "people/#", PERSON);
    }

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new SQLiteOpenHelper(getContext(), "contacts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY, name TEXT, number TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return sUriMatcher.match(uri) == PERSON ? People.CONTENT_ITEM_TYPE : People.CONTENT_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mOpenHelper.getReadableDatabase().query("people", projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        where(uri, null);
        long id = mOpenHelper.getWritableDatabase().insertOrThrow("people", null, values);
        return ContentUris.withAppendedId(People.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mOpenHelper.getWritableDatabase().update("people", values, where(uri, selection),
                args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mOpenHelper.getWritableDatabase().delete("people", where(uri, selection),
                args(uri, selectionArgs));
    }

    /** Narrows the caller's selection to the URI's contact, whose id goes in as a parameter. */
    private static String where(Uri uri, String selection) {
        switch (sUriMatcher.match(uri)) {
            case PEOPLE:
                return selection;
            case PERSON:
                return DatabaseUtils.concatenateWhere(selection, "_id = ?");
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (sUriMatcher.match(uri) != PERSON)
            return selectionArgs;
        return DatabaseUtils.appendSelectionArgs(selectionArgs,
                new String[] { uri.getLastPathSegment() });
    }
}
