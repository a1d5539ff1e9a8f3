package com.android.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * People contract class.  Constants defined in this class may be useful in retrieving/working
 * with data contained in the People content provider.
 */
public final class MyPeople {
    /**
     * Every URI in this contract is built on this authority.
     */
    public static final String AUTHORITY = "com.android.db.search";

    private MyPeople() {}

    /**
     * The contract for the fuzzy search index table.
     */
    public static final class People implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/people");
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.com.db.mypeopleprovider.people";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.com.db.mypeopleprovider.people";
        /**
         * These values are the search suggestion column names, so rows can serve as suggestions.
         */
        public static final String NAME = "suggest_text_1";
        public static final String NUMBER = "suggest_text_2";
        /**
         * These must equal the KEY_ constants in MyFuzzyContactsSearchHelper, which write the same
         * columns.
         */
        public static final String PREFIX = "prefix";
        public static final String FUZZY = "fuzzy";
        public static final String REFER = "refer";

        public static final String DEFAULT_SORT_ORDER =  People.NAME + " ASC";

        private People() {}
    }

}
