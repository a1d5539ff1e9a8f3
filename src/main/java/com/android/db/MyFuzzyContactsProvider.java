/*
 * Serves a fuzzy-search index of contacts, kept in one SQLite table in myPeople.db, through the
 * ContentResolver. A static UriMatcher sorts each URI into the whole table, one row by id, a
 * search-suggestion query or a shortcut refresh, and every operation switches on that code.
 * Queries go through a SQLiteQueryBuilder with an identity projection map, are grouped by the
 * referred contact id and sorted by the first suggestion text unless the caller gives an order. A
 * suggestion URI that carries a search term is handed to MyFuzzyContactsSearchHelper.simpleSearch
 * instead. Insert, update and delete notify observers of the URI they were given.
 */
package com.android.db;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.db.MyPeople.People;

import java.util.HashMap;

/**
 * Provides access to the fuzzy search index of contacts. Each entry has an id, a prefix, the
 * original contact id it refers to, a fuzzy flag and search suggestion columns.
 */
public class MyFuzzyContactsProvider extends ContentProvider {

    /*****************************
     * Private Data
     * 
     ****************************/
    private static final String TAG = "MyFuzzyContactsProvider";

    private static final String DATABASE_NAME = "myPeople.db";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, which drops
     * every indexed row.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Each public column maps to itself, so requested column names reach SQL unchanged; it is
     * filled once in the static block.
     */
    private static HashMap<String, String> sPeopleProjectionMap;

    private static final int People_ALL = 1;

    private static final int People_ID = 2;

    /**
     * Match codes returned by sUriMatcher; two patterns each lead to SEARCH_SUGGEST and to
     * SHORTCUT_REFRESH, with and without a trailing segment.
     */
    private static final int SEARCH_SUGGEST = 8;

    private static final int SHORTCUT_REFRESH = 9;

    private static final UriMatcher sUriMatcher;

    private static final String PEOPLE_TABLE_NAME = "people";


    /*****************************
     * Public Methods
     * 
     ****************************/
    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {

            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }


        @Override
        public void onCreate(SQLiteDatabase db) {

            // REFER holds the id of the original contact a row was built from; the intent-data
            // column is declared LONG as well.
            db.execSQL("CREATE TABLE " + PEOPLE_TABLE_NAME + " (" + People._ID
                    + " INTEGER PRIMARY KEY," + People.PREFIX + " TEXT," + People.REFER
                    + " LONG," + People.FUZZY + " INTEGER," + SearchManager.SUGGEST_COLUMN_TEXT_1
                    + " TEXT," + SearchManager.SUGGEST_COLUMN_TEXT_2 + " TEXT,"
                    + SearchManager.SUGGEST_COLUMN_INTENT_DATA + " LONG" + ");");
            
            // Names come from the column plus "Idx"; REFER's index serves the "refer = ..."
            // deletions and the grouping in query.
            db.execSQL("CREATE INDEX " + People.PREFIX + "Idx" + " on " + PEOPLE_TABLE_NAME + "("
                       + People.PREFIX + ")" );
            db.execSQL("CREATE INDEX " + People.REFER + "Idx" + " on " + PEOPLE_TABLE_NAME + "("
                       + People.REFER + ")" );
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            // No data is migrated: after an upgrade the index is empty until it is rebuilt from
            // the contacts.
            db.execSQL("DROP TABLE IF EXISTS " + PEOPLE_TABLE_NAME);
            onCreate(db);
        }
    }

    /**
     * Set in onCreate; the database file itself opens on the first getWritableDatabase or
     * getReadableDatabase call.
     */
    private DatabaseHelper mOpenHelper;


    /**
     * Delete a record from the database.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case People_ALL:
                // The caller's where clause is used as given; a null where removes every row.
                count = db.delete(PEOPLE_TABLE_NAME, where, whereArgs);
                break;

            case People_ID:
                // Segment 0 is the table name and segment 1 the id, which the "/#" pattern limits
                // to digits, so for id 5 and where "refer = '3'" the clause becomes "_id=5 AND
                // (refer = '3')".
                String peopleId = uri.getPathSegments().get(1);
                count = db.delete(PEOPLE_TABLE_NAME, People._ID
                        + "="
                        + peopleId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where
                                + ')' : ""), whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are notified even when count is zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }


    /**
     * Return the MIME type based on the incoming URI pattern.
     */
    @Override
    public String getType(Uri uri) {

        // The suggestion and shortcut codes return the MIME types SearchManager defines for those
        // paths.
        switch (sUriMatcher.match(uri)) {
            case People_ALL:
                return People.CONTENT_TYPE;

            case People_ID:
                return People.CONTENT_ITEM_TYPE;

            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;

            case SHORTCUT_REFRESH:
                return SearchManager.SHORTCUT_MIME_TYPE;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }


    /**
     * Insert a new record into the database.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {

        // Validate the requested uri
        Uri peopleUri;
        // Only the table URI inserts; any other URI, including a single-row one, inserts nothing
        // and returns null.
        switch (sUriMatcher.match(uri)) {

            case People_ALL:
                ContentValues values;
                if (initialValues != null) {
                    // Copying keeps the caller's ContentValues unchanged while defaults are added.
                    values = new ContentValues(initialValues);
                } else {
                    values = new ContentValues();
                }

                // Missing suggestion text and prefix default to empty strings and a missing REFER
                // to 0, so every row has these columns set.
                if (values.containsKey(SearchManager.SUGGEST_COLUMN_TEXT_1) == false) {
                    values.put(SearchManager.SUGGEST_COLUMN_TEXT_1, "");
                }
                if (values.containsKey(People.PREFIX) == false) {
                    values.put(People.PREFIX, "");
                }
                if (values.containsKey(People.REFER) == false) {
                    values.put(People.REFER, 0);
                }

                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                long rowId = db.insert(PEOPLE_TABLE_NAME, null, values);

                // If the insert succeeded, the rowId exists
                if (rowId <= 0) {
                    // SQLiteDatabase.insert reports failure as -1, so any non-positive id is
                    // treated as failed.
                    throw new SQLException("Failed to insert row into " + uri);
                }

                // A row id of 12 gives the table URI with "/12" appended, which matches the
                // People_ID pattern.
                peopleUri = ContentUris.withAppendedId(MyPeople.People.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(peopleUri, null);
                break;

            default:
                peopleUri = null;
        }

        return peopleUri;
    }


    @Override
    public boolean onCreate() {

        // Building the helper does not open or create the database, so this stays cheap at
        // startup.
        mOpenHelper = new DatabaseHelper(getContext());
        // Assumes that any failures will be reported by a thrown exception.
        return true;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)) {
            case People_ALL:
                qb.setTables(PEOPLE_TABLE_NAME);
                qb.setProjectionMap(sPeopleProjectionMap);
                break;

            case People_ID:
                qb.setTables(PEOPLE_TABLE_NAME);
                qb.setProjectionMap(sPeopleProjectionMap);
                // The id comes from the digits-only "/#" segment, so it is appended without
                // quoting.
                qb.appendWhere(People._ID + "=" + uri.getPathSegments().get(1));
                break;

            case SEARCH_SUGGEST:
                qb.setTables(PEOPLE_TABLE_NAME);
                qb.setProjectionMap(sPeopleProjectionMap);
                // A URI such as the suggest path plus "/ab" returns simpleSearch's cursor for "ab"
                // with the caller's projection, skipping the builder, ordering and notification
                // URI below; without a term the whole table is queried.
                if (uri.getPathSegments().size() > 1) {
                    return MyFuzzyContactsSearchHelper.simpleSearch(getContext(),
                            uri.getPathSegments().get(1), projection, null);
                }
                break;

            case SHORTCUT_REFRESH:
                qb.setTables(PEOPLE_TABLE_NAME);
                qb.setProjectionMap(sPeopleProjectionMap);
                if (uri.getPathSegments().size() > 1) {
                    qb.appendWhere(People._ID + "=");
                    qb.appendWhereEscapeString(uri.getPathSegments().get(1));
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If no sort order is specified use the default, ascending sort by suggest_text_1
        String orderBy;
        // A null or empty sort order becomes an ascending sort on the first suggestion text.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = SearchManager.SUGGEST_COLUMN_TEXT_1 + " ASC";
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Log.d("zzz", "fdfds");
        // Grouping by REFER returns one row per referred contact even when several prefix rows
        // point at it; the notification URI set next lets cursors requery when data under this URI
        // changes.
        Cursor c = qb.query(db, projection, selection, selectionArgs, People.REFER, null, orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }


    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

        // Mirrors delete: the same where handling, the same id clause for single rows and the same
        // notification.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case People_ALL:
                count = db.update(PEOPLE_TABLE_NAME, values, where, whereArgs);
                break;

            case People_ID:
                String peopleId = uri.getPathSegments().get(1);
                count = db.update(PEOPLE_TABLE_NAME, values, People._ID
                        + "="
                        + peopleId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where
                                + ')' : ""), whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(MyPeople.AUTHORITY, PEOPLE_TABLE_NAME, People_ALL);
        sUriMatcher.addURI(MyPeople.AUTHORITY, PEOPLE_TABLE_NAME + "/#", People_ID);
        sUriMatcher.addURI(MyPeople.AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        sUriMatcher.addURI(MyPeople.AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        sUriMatcher.addURI(MyPeople.AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, SHORTCUT_REFRESH);
        sUriMatcher.addURI(MyPeople.AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*",
                SHORTCUT_REFRESH);

        // Every column of the people table is listed here, so any of them may be requested by
        // name.
        sPeopleProjectionMap = new HashMap<String, String>();
        sPeopleProjectionMap.put(People._ID, People._ID);
        sPeopleProjectionMap.put(People.PREFIX, People.PREFIX);
        sPeopleProjectionMap.put(People.REFER, People.REFER);
        sPeopleProjectionMap.put(People.FUZZY, People.FUZZY);
        sPeopleProjectionMap.put(SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_1);
        sPeopleProjectionMap.put(SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_TEXT_2);
        sPeopleProjectionMap.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA);
    }

}
