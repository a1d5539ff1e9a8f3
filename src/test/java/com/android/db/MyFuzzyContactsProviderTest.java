/*
 * Robolectric tests of the app's provider under the authority com.android.db.search, reached
 * through the application's resolver. They check the MIME type for each URI kind, rejection of a
 * non-numeric row id, and update, query and delete of one row by its id URI.
 */
package com.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFuzzyContactsProviderTest {

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static Uri uri(String path) {
        return Uri.parse("content://com.android.db.search/" + path);
    }

    @Test
    public void typesAndUnknownUri() {
        // Collection, single row, suggestion query and shortcut each map to their own type.
        assertEquals(MyPeople.People.CONTENT_TYPE, mResolver.getType(uri("people")));
        assertEquals(MyPeople.People.CONTENT_ITEM_TYPE, mResolver.getType(uri("people/3")));
        assertEquals(SearchManager.SUGGEST_MIME_TYPE, mResolver.getType(uri("search_suggest_query/an")));
        assertEquals(SearchManager.SHORTCUT_MIME_TYPE, mResolver.getType(uri("search_suggest_shortcut")));
        // "people/x" fits no pattern because the id is not numeric, so the query throws.
        assertThrows(IllegalArgumentException.class, () -> mResolver.query(uri("people/x"), null, null, null, null));
    }

    @Test
    public void updateAndDeleteOneRow() {
        ContentValues values = new ContentValues();
        values.put("prefix", "ann");
        Uri first = mResolver.insert(MyPeople.People.CONTENT_URI, values);
        values.put("refer", 2);
        // The values are reused, so the second row also has prefix ann, plus refer 2. The update
        // through the first URI must therefore touch just one of two matching rows.
        mResolver.insert(MyPeople.People.CONTENT_URI, values);

        values.put("prefix", "bob");
        assertEquals(1, mResolver.update(first, values, null, null));
        Cursor c = mResolver.query(first, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("bob", c.getString(c.getColumnIndexOrThrow("prefix")));

        assertEquals(1, mResolver.delete(first, null, null));
        // After the delete, the id URI finds nothing while the other row survives.
        assertEquals(0, mResolver.query(first, null, null, null, null).getCount());
        assertEquals(1, mResolver.query(MyPeople.People.CONTENT_URI, null, null, null, null).getCount());
    }
}
