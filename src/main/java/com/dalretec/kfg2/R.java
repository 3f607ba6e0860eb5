package com.dalretec.kfg2;

public final class R {
    public static final class attr {
    }
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f050000;
        public static final int ga_debug=0x7f050002;
        public static final int ga_reportUncaughtExceptions=0x7f050001;
    }
    public static final class drawable {
        public static final int billing_test_buy_gas=0x7f020000;
        public static final int billing_test_drive=0x7f020001;
        public static final int billing_test_free=0x7f020002;
        public static final int billing_test_gas0=0x7f020003;
        public static final int billing_test_gas1=0x7f020004;
        public static final int billing_test_gas2=0x7f020005;
        public static final int billing_test_gas3=0x7f020006;
        public static final int billing_test_gas4=0x7f020007;
        public static final int billing_test_gas_inf=0x7f020008;
        public static final int billing_test_ic_action_search=0x7f020009;
        public static final int billing_test_ic_launcher=0x7f02000a;
        public static final int billing_test_infinite_gas=0x7f02000b;
        public static final int billing_test_premium=0x7f02000c;
        public static final int billing_test_title=0x7f02000d;
        public static final int billing_test_upgrade_app=0x7f02000e;
        public static final int billing_test_wait=0x7f02000f;
        public static final int ic_stat_gcm=0x7f020010;
        public static final int icon=0x7f020011;
    }
    public static final class id {
        public static final int free_or_premium=0x7f090002;
        public static final int gas_gauge=0x7f090003;
        public static final int infinite_gas_button=0x7f090005;
        public static final int menu_settings=0x7f090006;
        public static final int screen_main=0x7f090001;
        public static final int screen_wait=0x7f090000;
        public static final int upgrade_button=0x7f090004;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f070000;
    }
    public static final class layout {
        public static final int billing_test_activity_main=0x7f030000;
    }
    public static final class menu {
        public static final int billing_test_activity_main=0x7f080000;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int com_crashlytics_android_build_id=0x7f040005;
        public static final int ga_trackingId=0x7f040000;
        public static final int hello_world=0x7f040002;
        public static final int menu_settings=0x7f040003;
        public static final int title_activity_main=0x7f040004;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
    }
}
