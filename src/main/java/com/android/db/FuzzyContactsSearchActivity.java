package com.android.db;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts.People;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.LinkedList;

/**
 * Lists contacts and narrows them through the fuzzy index as the user types. The options menu
 * rebuilds that index on a background thread while a progress dialog shows.
 */
public class FuzzyContactsSearchActivity extends Activity implements TextWatcher, AdapterView.OnItemClickListener {
    /*****************************
     * Private Data
     * 
     ****************************/

    /** Menu item ID for the fuzzy search */
    private static final int MENU_SEARCH = Menu.FIRST;

    /** Menu item ID for the rebuild index */
    private static final int MENU_INDEX = Menu.FIRST + 1;

    /** Menu item ID for the help */
    private static final int MENU_HELP = Menu.FIRST + 2;

    /** To display the query */
    private TextView mShow;

    /** To handle input */
    private EditText mText;

    /** To store query result */
    private Cursor mCursor;

    /** To hold matched String arrays using SimpleCursorAdapter */
    private ListAdapter mAdapter;

    /** To display array using mAdapter */
    private ListView mList;

    /** To show progress making index */
    private ProgressDialog mProgressDialog;


    /*****************************
     * Public Methods
     * 
     ****************************/

    /**
     * onCreate function
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        // Must run after setContentView, because the views are looked up by id. Must run before
        // handleIntent, which uses mText and mList.
        initial();

        Intent intent = getIntent();
        handleIntent(intent);
    }


    /**
     * onNewIntent is called when activity is already running
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent() calls return this one instead of the one
        // from onCreate.
        setIntent(intent);
        handleIntent(intent);
    }


    /**
     * Handle various intent action like view,search
     * 
     * @param intent
     *            Intent
     */
    private void handleIntent(Intent intent) {
        String path;

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // people content: the intent data holds the original people id,
            // used to construct the original people Uri
            path = intent.getDataString();
            // Concatenating with "" yields the text "null" when the intent carries no data.
            Uri peopleUri = Uri.withAppendedPath(People.CONTENT_URI, "" + path);
            Log.d("zzz", path + " " + peopleUri);
            Intent i = new Intent(Intent.ACTION_VIEW, peopleUri);
            startActivity(i);
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // fuzzy search: show the result in the list
            String query = intent.getStringExtra(SearchManager.QUERY);
            // The helper may return null; renewCursor then empties the list.
            mCursor = MyFuzzyContactsSearchHelper.search(getBaseContext(), query, null, null);
            // Setting the text fires afterTextChanged, which closes this cursor, searches again
            // and assigns mCursor before renewCursor below runs.
            mText.setText(query);
            renewCursor();
        }
    }


    /** Initial resources */
    private void initial() {
        // Initial resource
        mShow = findViewById(R.id.show);
        mText = findViewById(R.id.text);
        mList = findViewById(R.id.list);

        // Get data and TextView assignment
        mCursor = getContentResolver().query(People.CONTENT_URI, null, People.NAME + " not null",
                null, People.NAME + " ASC");

        // Lets the activity deactivate, requery and close the cursor along with its own lifecycle.
        startManagingCursor(mCursor);
        // The two arrays pair up by position: name goes to text1 and number to text2, so they must
        // stay the same length.
        mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, mCursor, new String[] {
                People.NAME, People.NUMBER }, new int[] { android.R.id.text1, android.R.id.text2 });

        // Listen to text changed event
        mText.addTextChangedListener(this);

        // Bind data to list
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
    }


    /** Renew mList using mCursor */
    private void renewCursor() {
        // The list's old cursor is released when another replaces it. Renewing with the cursor
        // that the list already shows changes nothing, so that cursor is managed once.
        Cursor old = ((SimpleCursorAdapter) mAdapter).getCursor();
        if (old == mCursor)
            return;
        stopManagingCursor(old);
        old.close();
        // A null cursor means no results, so the list is unbound instead of given an adapter.
        if (mCursor != null) {
            startManagingCursor(mCursor);
            mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, mCursor, new String[] {
                    People.NAME, People.NUMBER }, new int[] { android.R.id.text1, android.R.id.text2 });
            mList.setAdapter(mAdapter);
        } else
            mList.setAdapter(null);
    }


    /**
     * Init menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_SEARCH, 0, R.string.menu_search).setIcon(android.R.drawable.ic_search_category_default)
                .setAlphabeticShortcut('s');
        menu.add(0, MENU_INDEX, 0, R.string.menu_index).setIcon(android.R.drawable.ic_dialog_alert);
        menu.add(0, MENU_HELP, 0, R.string.menu_help).setIcon(R.drawable.help);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Handle menu items
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SEARCH:
                // Opens the search bar; a submitted query comes back through handleIntent as
                // ACTION_SEARCH.
                onSearchRequested();
                break;
            case MENU_INDEX: {
                new AlertDialog.Builder(FuzzyContactsSearchActivity.this).setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.alert_dialog_index_title).setMessage(R.string.alert_dialog_index_message)
                        .setPositiveButton(R.string.alert_dialog_confirm, new DialogInterface.OnClickListener() {
                            // Stale rows are deleted first so that getAlready no longer excludes
                            // renamed contacts, and those contacts get indexed again below.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                /* User clicked OK so do some stuff */

                                // first delete old data
                                String out = getDelete();
                                if (!out.isEmpty())
                                    getContentResolver().delete(MyPeople.People.CONTENT_URI, out, null);

                                // build index for contacts not yet indexed
                                Cursor people = getContentResolver().query(People.CONTENT_URI, null,
                                        People.NAME + " not null" + getAlready(), null, null);
                                // The same object is the dialog's Cancel listener. Cancel sets its
                                // flag, and the loop stops after the contact in progress.
                                MakeIndexThread thread = new MakeIndexThread(people);

                                mProgressDialog = new ProgressDialog(FuzzyContactsSearchActivity.this);
                                mProgressDialog.setTitle("Making Index");
                                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                mProgressDialog.setButton("Cancel", thread);
                                mProgressDialog.setOnCancelListener(thread);
                                mProgressDialog.setProgress(0);
                                // Max is the number of contacts still unindexed; run() adds one
                                // per contact.
                                mProgressDialog.setMax(people.getCount());
                                mProgressDialog.show();
                                // Started after show(), so the dialog exists before the thread
                                // advances and dismisses it.
                                thread.start();
                            }

                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                /* User clicked Cancel so do some stuff */
                            }
                        }).create().show();
                break;
            }
            case MENU_HELP: {
                new AlertDialog.Builder(FuzzyContactsSearchActivity.this).setIcon(R.drawable.help).setTitle(
                        R.string.alert_dialog_two_buttons_msg).setMessage(R.string.alert_dialog_two_buttons2_msg)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                /* User clicked OK again so do some stuff */
                            }

                        }).create().show();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * get keywords' refer already in index database
     * 
     * @return condition excluding them: " and People._id != id1 and People._id != id2 ..."
     */
    private String getAlready() {
        // Returns "" for an empty index, leaving the caller's selection as only the name test.
        // Example: refers 3 and 7 give " and People._id != 3 and People._id != 7". The leading "
        // and " lets it append after "name not null".
        String out = "";
        Cursor c;

        c = getContentResolver().query(MyPeople.People.CONTENT_URI, null, null, null,
                SearchManager.SUGGEST_COLUMN_TEXT_1 + " ASC");

        if (c.getCount() == 0) {
            c.close();
            return "";
        }
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            // indexed contact's original id
            int referColumn = c.getColumnIndexOrThrow(MyPeople.People.REFER);
            // The provider groups rows by refer, so each indexed contact adds one clause.
            out = out.concat(" and People._id != " + c.getLong(referColumn));
        }
        c.close();
        Log.d("zzz", out);
        return out;
    }


    /**
     * get keywords' refer to delete
     * 
     * @return condition selecting them: "refer = 'id1' or refer = 'id2' ..."
     */
    private String getDelete() {
        Cursor c, c2;
        // Holds id and name alternately, so a contact's name sits one position after its id.
        // Example: ["3", "Ann", "7", "Bob"].
        LinkedList<String> l = new LinkedList<String>();
        String out = "";

        // get contacts'name and id
        c = getContentResolver().query(People.CONTENT_URI, null, People.NAME + " not null", null, People.NAME + " ASC");

        if (c.getCount() != 0) {
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                // contact's id
                int idColumn = c.getColumnIndexOrThrow(People._ID);
                String _id = c.getString(idColumn);

                // contact's name
                int nameColumn = c.getColumnIndexOrThrow(People.NAME);
                String _name = c.getString(nameColumn);
                l.add(_id);
                l.add(_name);
            }
        }
        c.close();

        // get fuzzy contacts'name
        c2 = getContentResolver().query(MyPeople.People.CONTENT_URI, null, null, null,
                SearchManager.SUGGEST_COLUMN_TEXT_1 + " ASC");

        if (c2.getCount() != 0) {
            for (c2.moveToFirst(); !c2.isAfterLast(); c2.moveToNext()) {
                // indexed contact's original id and name
                int referColumn = c2.getColumnIndexOrThrow(MyPeople.People.REFER);
                String _id = c2.getString(referColumn);
                int nameColumn = c2.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);
                String _name = c2.getString(nameColumn);

                // the contact was renamed or removed
                if (l.contains(_id) && (!l.get(l.indexOf(_id) + 1).equals(_name)) || (!l.contains(_id)))
                    out = out.concat(" or refer = " + DatabaseUtils.sqlEscapeString(_id));
            }
            c2.close();
            // Drops the leading " or " (four characters). Example: " or refer = '7' or refer =
            // '9'" becomes "refer = '7' or refer = '9'".
            if (out.length() > 4)
                out = out.substring(4);
            Log.d("zzz", out);
            return out;
        }
        // "" when the index has no rows or none is stale.
        c2.close();
        return out;
    }


    /**
     * Click list to view the contact
     * 
     * @param parent
     *            ListView
     * @param view
     *            View
     * @param position
     *            int
     * @param id
     *            long
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // need to use the on clicked items's original people id to
        // construct original people Uri
        Uri peopleUri = Uri.withAppendedPath(People.CONTENT_URI, "" + id);

        // show the Uri in the title
        this.setTitle("" + peopleUri);

        // The id is the adapter's _id column, so this opens the right contact only when the bound
        // cursor's _id is the contact id.
        Intent i = new Intent(Intent.ACTION_VIEW, peopleUri);

        startActivity(i);
    }


    /** TextChanged */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }


    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }


    /** Search with the current text, or list all contacts when it is empty */
    public void afterTextChanged(Editable s) {
        final String temp = mText.getText().toString();
        mShow.setText(temp); // show

        // The cursor replaced here may be one that no list shows.
        if (mCursor != null)
            mCursor.close();
        // Empty text brings back the full name-sorted list, the same query as initial().
        if (temp.length() == 0) { // back to original
            mCursor = getContentResolver().query(People.CONTENT_URI, null, People.NAME + " not null", null,
                    People.NAME + " ASC");
        } else {
            mCursor = MyFuzzyContactsSearchHelper.search(getBaseContext(), temp, null, null);
        }
        renewCursor();
    }


    /*****************************
     * Inner Class
     **************************/
    /** Thread making Index */
    private class MakeIndexThread extends Thread implements DialogInterface.OnCancelListener,
            DialogInterface.OnClickListener {

        /**
         * Set from the dialog's callbacks on the UI thread and read by run() between contacts.
         */
        private volatile boolean mCanceled = false;

        /** The contacts to index, apart from mCursor, which typing replaces meanwhile */
        private final Cursor mPeople;


        public MakeIndexThread(Cursor people) {
            super("MakeIndexThread");
            mPeople = people;
        }


        @Override
        public void run() {
            long time1 = System.currentTimeMillis();
            // Walks the cursor the confirm handler queried, one contact per step.
            mPeople.moveToFirst();
            while ((!mCanceled) && (!mPeople.isAfterLast())) {
                MyFuzzyContactsSearchHelper.updateOnePeople(FuzzyContactsSearchActivity.this, mPeople);
                mPeople.moveToNext();
                mProgressDialog.incrementProgressBy(1);
            }
            mPeople.close();
            mCanceled = false;
            mProgressDialog.dismiss();
            long time2 = System.currentTimeMillis();
            long period = (time2 - time1);
            // Elapsed indexing time in milliseconds.
            Log.d("z", period + "");
        }


        /**
         * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
         */
        public void onCancel(DialogInterface dialog) {
            mCanceled = true;
        }


        /**
         * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface,
         *      int)
         */
        public void onClick(DialogInterface dialog, int which) {
            mCanceled = true;
            // run() also dismisses the dialog when its loop ends.
            mProgressDialog.dismiss();
        }

    }
}
