package top.quanelia.lightnote;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int light_system_bars = 0x7f020000;

        private bool() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_app_tile = 0x7f050000;
        public static int ic_brand_tile = 0x7f050001;
        public static int ic_launcher_background = 0x7f050008;
        public static int ic_launcher_foreground = 0x7f050009;
        public static int ic_launcher_monochrome = 0x7f05000a;
        public static int ic_splash_mark = 0x7f05000b;
        public static int splash_window_background = 0x7f050019;

        private drawable() {
        }
    }

    public static final class color {
        public static int back_hint_background_day = 0x7f030002;
        public static int back_hint_background_night = 0x7f030003;
        public static int back_hint_title_day = 0x7f030004;
        public static int back_hint_title_night = 0x7f030005;
        public static int brand_primary = 0x7f030006;
        public static int file_chooser_background_day = 0x7f03000c;
        public static int file_chooser_background_night = 0x7f03000d;
        public static int file_chooser_text_day = 0x7f03000e;
        public static int file_chooser_text_night = 0x7f03000f;
        public static int page_background = 0x7f030012;
        public static int privacy_secondary_button = 0x7f030013;
        public static int privacy_surface = 0x7f030014;
        public static int privacy_surface_border = 0x7f030015;
        public static int privacy_text_muted = 0x7f030016;
        public static int privacy_text_secondary = 0x7f030017;
        public static int privacy_tonal = 0x7f030018;
        public static int splash_background = 0x7f030019;
        public static int splash_wordmark = 0x7f03001a;
        public static int system_bar_day = 0x7f03001b;
        public static int system_bar_night = 0x7f03001c;
        public static int text_primary = 0x7f03001d;

        private color() {
        }
    }

    public static final class string {
        public static int agree_and_continue = 0x7f0a0000;
        public static int app_name = 0x7f0a0002;
        public static int back_to_desktop_hint_accessibility = 0x7f0a0003;
        public static int back_to_desktop_hint_title = 0x7f0a0004;
        public static int browser_back = 0x7f0a0005;
        public static int browser_close = 0x7f0a0006;
        public static int browser_title = 0x7f0a0007;
        public static int calendar_import_confirm = 0x7f0a0008;
        public static int calendar_import_later = 0x7f0a0009;
        public static int calendar_import_message = 0x7f0a000a;
        public static int calendar_import_title = 0x7f0a000b;
        public static int calendar_import_unavailable = 0x7f0a000c;
        public static int cannot_open_link = 0x7f0a0014;
        public static int close_app = 0x7f0a0015;
        public static int decline_and_exit = 0x7f0a0016;
        public static int download_failed = 0x7f0a0017;
        public static int download_failed_named = 0x7f0a0018;
        public static int file_chooser_opening = 0x7f0a0019;
        public static int file_chooser_processing = 0x7f0a001a;
        public static int file_chooser_returning = 0x7f0a001b;
        public static int file_chooser_too_many = 0x7f0a001c;
        public static int legal_document_title = 0x7f0a0024;
        public static int legal_document_unavailable = 0x7f0a0025;
        public static int network_error_message = 0x7f0a0026;
        public static int network_error_title = 0x7f0a0027;
        public static int notification_diagnostic_bind = 0x7f0a0028;
        public static int notification_diagnostic_bridge = 0x7f0a0029;
        public static int notification_diagnostic_clear = 0x7f0a002a;
        public static int notification_diagnostic_copy = 0x7f0a002b;
        public static int notification_diagnostic_copy_failed = 0x7f0a002c;
        public static int notification_diagnostic_delivery = 0x7f0a002d;
        public static int notification_diagnostic_description = 0x7f0a002e;
        public static int notification_diagnostic_dismiss = 0x7f0a002f;
        public static int notification_diagnostic_identity = 0x7f0a0030;
        public static int notification_diagnostic_installation_read = 0x7f0a0031;
        public static int notification_diagnostic_installation_write = 0x7f0a0032;
        public static int notification_diagnostic_message = 0x7f0a0033;
        public static int notification_diagnostic_privacy = 0x7f0a0034;
        public static int notification_diagnostic_receipt_read = 0x7f0a0035;
        public static int notification_diagnostic_receipt_remove = 0x7f0a0036;
        public static int notification_diagnostic_receipt_save = 0x7f0a0037;
        public static int notification_diagnostic_revision = 0x7f0a0038;
        public static int notification_diagnostic_settings = 0x7f0a0039;
        public static int notification_diagnostic_title = 0x7f0a003a;
        public static int privacy_consent_notice = 0x7f0a003b;
        public static int privacy_consent_review_badge = 0x7f0a003c;
        public static int privacy_consent_summary = 0x7f0a003d;
        public static int privacy_consent_title = 0x7f0a003e;
        public static int privacy_declined = 0x7f0a003f;
        public static int privacy_point_data = 0x7f0a0040;
        public static int privacy_point_huawei_push = 0x7f0a0041;
        public static int privacy_point_permissions = 0x7f0a0042;
        public static int privacy_point_third_party = 0x7f0a0043;
        public static int privacy_policy = 0x7f0a0044;
        public static int retry = 0x7f0a0047;
        public static int share_nothing_to_save = 0x7f0a0048;
        public static int share_receiving = 0x7f0a0049;
        public static int share_receiving_content = 0x7f0a004a;
        public static int share_receiving_files = 0x7f0a004b;
        public static int share_target_label = 0x7f0a004c;
        public static int share_unreadable = 0x7f0a004d;
        public static int ssl_error = 0x7f0a004e;
        public static int unsafe_page_blocked = 0x7f0a0050;
        public static int user_agreement = 0x7f0a0051;
        public static int webview_too_old_message = 0x7f0a0052;
        public static int webview_too_old_title = 0x7f0a0053;
        public static int withdraw_privacy_consent = 0x7f0a0054;
        public static int withdraw_privacy_consent_confirm = 0x7f0a0055;
        public static int withdraw_privacy_consent_confirm_message = 0x7f0a0056;
        public static int withdraw_privacy_consent_confirm_title = 0x7f0a0057;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_LightNote = 0x7f0b0006;
        public static int Theme_LightNote_Base = 0x7f0b0007;
        public static int Theme_LightNote_Launcher = 0x7f0b0008;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0d0000;
        public static int file_paths = 0x7f0d0001;
        public static int network_security_config = 0x7f0d0002;

        private xml() {
        }
    }
}
