package com.android.db;

public final class R {
    public static final class attr {
        public static final int backgroundColor=0x7f010000;
        public static final int textColor=0x7f010001;
        public static final int testing=0x7f010002;
        public static final int refreshInterval=0x7f010003;
    }
    public static final class drawable {
        public static final int alert_dialog_icon=0x7f020000;
        public static final int help=0x7f020001;
        public static final int icon=0x7f020002;
    }
    public static final class id {
        public static final int text_a=0x7f060000;
        public static final int text_b=0x7f060001;
        public static final int layout=0x7f060002;
        public static final int ad=0x7f060003;
        public static final int show=0x7f060004;
        public static final int text=0x7f060005;
        public static final int list=0x7f060006;
    }
    public static final class layout {
        public static final int list=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int hello=0x7f050000;
        public static final int app_name=0x7f050001;
        public static final int menu_search=0x7f050002;
        public static final int menu_index=0x7f050003;
        public static final int menu_help=0x7f050004;
        public static final int alert_dialog_two_buttons_msg=0x7f050005;
        public static final int alert_dialog_two_buttons2_msg=0x7f050006;
        public static final int alert_dialog_ok=0x7f050007;
        public static final int alert_dialog_cancel=0x7f050008;
        public static final int alert_dialog_confirm=0x7f050009;
        public static final int alert_dialog_index_title=0x7f05000a;
        public static final int alert_dialog_index_message=0x7f05000b;
    }
    public static final class styleable {
        public static final int[] com_wooboo_adlib_android_WoobooAdView = {
        	0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003
        };
        public static final int com_wooboo_adlib_android_WoobooAdView_backgroundColor = 0;
        public static final int com_wooboo_adlib_android_WoobooAdView_refreshInterval = 3;
        public static final int com_wooboo_adlib_android_WoobooAdView_textColor = 1;
        public static final int com_wooboo_adlib_android_WoobooAdView_testing = 2;
    }
    public static final class xml {
        public static final int searchable=0x7f040000;
    }
}
