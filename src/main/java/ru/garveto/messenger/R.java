package ru.garveto.messenger;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int garveto_black = 0x7f03000f;
        public static int garveto_white = 0x7f030010;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_call_flip = 0x7f05001b;
        public static int ic_call_mic = 0x7f05001c;
        public static int ic_call_phone = 0x7f05001d;
        public static int ic_call_speaker = 0x7f05001e;
        public static int ic_call_video = 0x7f05001f;
        public static int ic_launcher = 0x7f050020;
        public static int ic_stat_garveto = 0x7f050021;
    }

    public static final class plurals {
        private plurals() {}
        public static int unread_messages = 0x7f090000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0001;
        public static int badge_channel_description = 0x7f0b0002;
        public static int badge_channel_name = 0x7f0b0003;
        public static int call_answer = 0x7f0b0004;
        public static int call_channel_name = 0x7f0b0005;
        public static int call_reject = 0x7f0b000d;
        public static int file_chooser_failed = 0x7f0b0021;
        public static int gcm_defaultSenderId = 0x7f0b0022;
        public static int google_api_key = 0x7f0b0023;
        public static int google_app_id = 0x7f0b0024;
        public static int google_crash_reporting_api_key = 0x7f0b0025;
        public static int google_storage_bucket = 0x7f0b0026;
        public static int incoming_call_subtitle = 0x7f0b0027;
        public static int incoming_call_title = 0x7f0b0028;
        public static int message_channel_name = 0x7f0b0029;
        public static int open_link_failed = 0x7f0b002a;
        public static int project_id = 0x7f0b002b;
        public static int save_file_done = 0x7f0b002c;
        public static int save_file_failed = 0x7f0b002d;
        public static int update_apk_missing = 0x7f0b002f;
        public static int update_download_failed = 0x7f0b0030;
        public static int update_install_permission_failed = 0x7f0b0031;
        public static int update_installer_failed = 0x7f0b0032;
        public static int update_not_newer = 0x7f0b0033;
    }

    public static final class style {
        private style() {}
        public static int Theme_Garveto = 0x7f0c0005;
    }
}
