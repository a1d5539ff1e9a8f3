package com.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Contacts.People;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import contacts.ContactsStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FuzzyContactsSearchActivityTest {

    /**
     * Resolver of the test application, used to seed contacts, rename them and read index rows
     * back.
     */
    private ContentResolver mResolver;

    private FuzzyContactsSearchActivity mActivity;

    @Before
    public void setUp() {
        // Registered before the activity is built, because the launch already lists contacts from
        // this provider.
        Robolectric.setupContentProvider(ContactsStandIn.class, "contacts");
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        // A fresh table hands out ids in insertion order: Ann 1, 张三 2, the unnamed contact 3, Amy
        // 4. The tests rely on these ids, as in indexed(2, "zs") and people/2.
        addContact("Ann", "111");
        addContact("张三", "222");
        // A contact with a null name must be left out of both the list and the index.
        addContact(null, "333");
        addContact("Amy", "444");
        mActivity = Robolectric.buildActivity(FuzzyContactsSearchActivity.class).setup().get();
    }

    private void addContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(People.NAME, name);
        values.put(People.NUMBER, number);
        mResolver.insert(People.CONTENT_URI, values);
    }

    /**
     * Reads the NAME column of every cursor row the list's adapter holds; a missing adapter gives
     * an empty list rather than an exception.
     */
    private List<String> listed() {
        ListAdapter adapter = ((ListView) mActivity.findViewById(R.id.list)).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Cursor row = (Cursor) adapter.getItem(i);
            names.add(row.getString(row.getColumnIndexOrThrow(People.NAME)));
        }
        return names;
    }

    /**
     * The item at Menu.FIRST + 1 opens the rebuild confirmation, which is then the latest alert
     * dialog.
     */
    private AlertDialog openRebuildDialog() {
        shadowOf(mActivity).clickMenuItem(Menu.FIRST + 1);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void rebuildIndex() throws InterruptedException {
        openRebuildDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        finishRebuild();
    }

    /**
     * The first idle lets the click handler start the thread, and join waits for its writes. The
     * second idle runs whatever it posted back to the main looper. If no thread of that name
     * exists, nothing is joined.
     */
    private void finishRebuild() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("MakeIndexThread"))
                thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True only when exactly one index row has this contact id as refer and this prefix, so a
     * duplicate row also fails the check.
     */
    private boolean indexed(long refer, String prefix) {
        return mResolver.query(MyPeople.People.CONTENT_URI, null, "refer = ? and prefix = ?",
                new String[] { "" + refer, prefix }, null).getCount() == 1;
    }

    @Test
    public void launchListsNamedContactsByName() {
        // Amy before Ann shows sorting by name, and contact 3, whose name is null, is absent.
        assertEquals(List.of("Amy", "Ann", "张三"), listed());
        ListView list = mActivity.findViewById(R.id.list);
        // Position 1 is Ann, so text1 holds the name and text2 the number 111.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Ann", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("111", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void tappingARowViewsThatContact() {
        ListView list = mActivity.findViewById(R.id.list);
        // Position 2 is 张三, contact id 2; the tap both sets the title to that contact's URI and
        // starts ACTION_VIEW on it.
        list.performItemClick(null, 2, list.getItemIdAtPosition(2));
        assertEquals("content://contacts/people/2", mActivity.getTitle().toString());
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("content://contacts/people/2", started.getDataString());
    }

    @Test
    public void helpMenuShowsHelp() {
        // Menu.FIRST + 2 is the help item, whose dialog is titled with
        // alert_dialog_two_buttons_msg.
        shadowOf(mActivity).clickMenuItem(Menu.FIRST + 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mActivity.getString(R.string.alert_dialog_two_buttons_msg), shadowOf(dialog).getTitle());
    }

    @Test
    public void rebuildIndexesEveryContactAndRenames() throws InterruptedException {
        rebuildIndex();
        assertTrue(indexed(1, "ann"));
        assertTrue(indexed(4, "amy"));
        // A Chinese name is indexed under both its initials, zs, and its full pinyin, zhangsan.
        assertTrue(indexed(2, "zs"));
        assertTrue(indexed(2, "zhangsan"));
        // one group of rows a named contact
        assertEquals(3, mResolver.query(MyPeople.People.CONTENT_URI, null, null, null, null).getCount());

        ContentValues values = new ContentValues();
        values.put(People.NAME, "李四");
        // Renames contact 2 in the contacts provider. The second rebuild must drop its old prefix
        // zs while keeping the other contacts, so a rebuild replaces rows instead of appending.
        mResolver.update(Uri.withAppendedPath(People.CONTENT_URI, "2"), values, null, null);
        rebuildIndex();
        assertFalse(indexed(2, "zs"));
        assertTrue(indexed(2, "ls"));
        assertTrue(indexed(1, "ann"));
    }

    @Test
    public void typingDuringRebuildStillIndexesEveryContact() throws InterruptedException {
        // Confirms without finishRebuild, so the index thread is still running when the text
        // changes.
        openRebuildDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The index thread steps the progress bar, whose methods are synchronized: holding the bar
        // stops the thread at its first step while the user types.
        ProgressBar bar = ShadowDialog.getLatestDialog().findViewById(android.R.id.progress);
        synchronized (bar) {
            ((EditText) mActivity.findViewById(R.id.text)).setText("an");
        }
        // Leaving the synchronized block frees the thread; all three named contacts must still be
        // indexed despite the typing mid-rebuild.
        finishRebuild();
        assertTrue(indexed(1, "ann"));
        assertTrue(indexed(2, "zs"));
        assertTrue(indexed(4, "amy"));
    }

    @Test
    public void cancelledRebuildIndexesNothing() {
        // The negative button cancels, and no index row may appear afterwards.
        openRebuildDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, mResolver.query(MyPeople.People.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void chosenSuggestionViewsItsContact() throws InterruptedException {
        rebuildIndex();
        // The last path segment, zs, is the suggestion query; its row carries the name in TEXT_1,
        // the number in TEXT_2 and a data URI for the intent.
        Cursor c = mResolver.query(Uri.parse("content://com.android.db.search/search_suggest_query/zs"), null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("张三", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertEquals("222", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        String data = c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA));

        Intent chosen = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        // A new activity launched with ACTION_VIEW on that data must forward to the contacts URI
        // of 张三, id 2.
        FuzzyContactsSearchActivity activity = Robolectric.buildActivity(FuzzyContactsSearchActivity.class, chosen).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("content://contacts/people/2", started.getDataString());
    }

    @Test
    public void typingNarrowsTheList() throws InterruptedException {
        rebuildIndex();
        EditText text = mActivity.findViewById(R.id.text);
        // Keeps the first cursor so the test can check that filtering closes it.
        Cursor shown = ((SimpleCursorAdapter) ((ListView) mActivity.findViewById(R.id.list)).getAdapter()).getCursor();
        text.setText("an");
        // The show view echoes the typed text, and "an" matches Ann and Amy in this order, unlike
        // the launch order.
        assertEquals("an", ((TextView) mActivity.findViewById(R.id.show)).getText().toString());
        assertEquals(List.of("Ann", "Amy"), listed());
        assertTrue(shown.isClosed());
        // Empty text restores the full name-sorted list, while "qq" matches no index row and
        // empties it.
        text.setText("");
        assertEquals(List.of("Amy", "Ann", "张三"), listed());
        text.setText("qq");
        assertEquals(List.of(), listed());
        // an index cursor left open keeps its observer registered
        assertEquals(0, shadowOf(mResolver).getContentObservers(MyPeople.People.CONTENT_URI).size());
    }

    @Test
    public void searchIntentShowsMatches() throws InterruptedException {
        rebuildIndex();
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zs");
        // newIntent hands the search to the running activity, which copies the query into the text
        // box and narrows the list to 张三.
        mActivity = Robolectric.buildActivity(FuzzyContactsSearchActivity.class).setup().newIntent(search).get();
        assertEquals("zs", ((TextView) mActivity.findViewById(R.id.text)).getText().toString());
        assertEquals(List.of("张三"), listed());
    }
}
