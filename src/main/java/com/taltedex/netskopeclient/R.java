package com.taltedex.netskopeclient;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    private R() {}

    public static final class array {
        public static final int logLevel = 0x7f030000;
        public static final int logLevelValues = 0x7f030001;
        public static final int logLocation = 0x7f030002;
        public static final int logLocationValues = 0x7f030003;
        public static final int tenant_array = 0x7f030004;

        private array() {}
    }
    public static final class color {
        public static final int hintcolor = 0x7f060041;

        private color() {}
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f07004e;
        public static final int activity_vertical_margin = 0x7f07004f;

        private dimen() {}
    }
    public static final class drawable {
        public static final int download_error = 0x7f080071;
        public static final int dropdown_icon = 0x7f080072;
        public static final int ic_launcher = 0x7f080076;
        public static final int ic_refresh = 0x7f080077;
        public static final int refresh = 0x7f080085;
        public static final int separator_icon = 0x7f080086;
        public static final int separator_line = 0x7f080087;

        private drawable() {}
    }
    public static final class id {
        public static final int action_about = 0x7f090028;
        public static final int action_enable = 0x7f090033;
        public static final int action_enroll = 0x7f090034;
        public static final int action_sendLog = 0x7f09003b;
        public static final int action_settings = 0x7f09003c;
        public static final int action_unenroll = 0x7f09003e;
        public static final int connectionStatus = 0x7f09005d;
        public static final int copyright = 0x7f090060;
        public static final int download_error_msg = 0x7f090068;
        public static final int download_error_view = 0x7f090069;
        public static final int enroll = 0x7f09006d;
        public static final int imageView = 0x7f090080;
        public static final int imageView3 = 0x7f090081;
        public static final int imageView4 = 0x7f090082;
        public static final int imageView5 = 0x7f090083;
        public static final int taltedex_tenant = 0x7f090093;
        public static final int ok_button = 0x7f09009b;
        public static final int refresh = 0x7f0900a6;
        public static final int tenantName = 0x7f0900dd;
        public static final int tenantSpinner = 0x7f0900de;
        public static final int textInstructions = 0x7f0900e1;
        public static final int title = 0x7f0900e5;
        public static final int version = 0x7f0900f3;
        public static final int wvIdp = 0x7f0900fc;

        private id() {}
    }
    public static final class layout {
        public static final int about = 0x7f0c001c;
        public static final int activity_login = 0x7f0c001d;
        public static final int activity_main = 0x7f0c001e;
        public static final int alert_dialog_layout = 0x7f0c001f;
        public static final int idp = 0x7f0c0024;
        public static final int round_corner = 0x7f0c0045;
        public static final int setting_checking = 0x7f0c0049;
        public static final int setting_update = 0x7f0c004a;
        public static final int setting_update_available = 0x7f0c004b;
        public static final int setting_updating = 0x7f0c004c;

        private layout() {}
    }
    public static final class menu {
        public static final int main = 0x7f0d0000;
        public static final int setting = 0x7f0d0001;

        private menu() {}
    }
    public static final class string {
        public static final int about_dialog_title = 0x7f0e001b;
        public static final int action_about = 0x7f0e001c;
        public static final int action_disable = 0x7f0e001d;
        public static final int action_enable = 0x7f0e001e;
        public static final int action_enroll = 0x7f0e001f;
        public static final int action_sendLog = 0x7f0e0020;
        public static final int action_settings = 0x7f0e0021;
        public static final int action_sign_in = 0x7f0e0022;
        public static final int action_unenroll = 0x7f0e0023;
        public static final int app_name = 0x7f0e0024;
        public static final int ca_not_found = 0x7f0e0025;
        public static final int check_network_connection = 0x7f0e0026;
        public static final int config_not_ready = 0x7f0e0039;
        public static final int connection_status_connected = 0x7f0e003a;
        public static final int connection_status_connecting = 0x7f0e003b;
        public static final int connection_status_disconnected = 0x7f0e003c;
        public static final int connection_status_disconnected_byadmin = 0x7f0e003d;
        public static final int connection_status_disconnected_byuser = 0x7f0e003e;
        public static final int connection_status_disconnected_config_notready = 0x7f0e003f;
        public static final int connection_status_disconnected_dponprem_present = 0x7f0e0040;
        public static final int connection_status_disconnected_error = 0x7f0e0041;
        public static final int connection_status_disconnected_express_present = 0x7f0e0042;
        public static final int connection_status_disconnected_gre_present = 0x7f0e0043;
        public static final int connection_status_disconnected_ipsec_present = 0x7f0e0044;
        public static final int connection_status_disconnected_network_change = 0x7f0e0045;
        public static final int connection_status_disconnected_sfw_present = 0x7f0e0046;
        public static final int connection_status_disconnecting = 0x7f0e0047;
        public static final int copyright = 0x7f0e0049;
        public static final int copyright2 = 0x7f0e004a;
        public static final int download_error = 0x7f0e004b;
        public static final int encryption_token = 0x7f0e004c;
        public static final int enroll_instructions = 0x7f0e004d;
        public static final int enrollment_token = 0x7f0e004e;
        public static final int installtag = 0x7f0e0050;
        public static final int invalid_tenant_name = 0x7f0e0051;
        public static final int loading = 0x7f0e0052;
        public static final int management_id = 0x7f0e0053;
        public static final int taltedex_lowcase = 0x7f0e0054;
        public static final int taltedex_tenant = 0x7f0e0055;
        public static final int no = 0x7f0e0056;
        public static final int nsbranding_not_found = 0x7f0e0058;
        public static final int ok = 0x7f0e0059;
        public static final int prompt_tenant_name = 0x7f0e005b;
        public static final int refresh = 0x7f0e005c;
        public static final int restriction_email = 0x7f0e005d;
        public static final int restriction_host = 0x7f0e005e;
        public static final int restriction_mdm_check = 0x7f0e005f;
        public static final int restriction_token = 0x7f0e0060;
        public static final int sendlog_button = 0x7f0e0062;
        public static final int setting_configuration_checking = 0x7f0e0063;
        public static final int setting_configuration_update = 0x7f0e0064;
        public static final int setting_configuration_update_available = 0x7f0e0065;
        public static final int setting_configuration_update_to_date = 0x7f0e0066;
        public static final int setting_configuration_updating = 0x7f0e0067;
        public static final int setting_update = 0x7f0e0068;
        public static final int setting_update_available = 0x7f0e0069;
        public static final int setting_update_checking = 0x7f0e006a;
        public static final int setting_updating = 0x7f0e006b;
        public static final int tenant = 0x7f0e006e;
        public static final int title_activity_about = 0x7f0e006f;
        public static final int title_activity_nslogin = 0x7f0e0070;
        public static final int title_activity_settings = 0x7f0e0071;
        public static final int unenroll_dialog_message = 0x7f0e0072;
        public static final int version_label = 0x7f0e0075;
        public static final int yes = 0x7f0e0076;

        private string() {}
    }
    public static final class style {
        public static final int AboutDialogTheme = 0x7f0f0000;
        public static final int AppBaseTheme = 0x7f0f0006;
        public static final int AppTheme = 0x7f0f0007;
        public static final int SettingTheme = 0x7f0f00df;

        private style() {}
    }
    public static final class xml {
        public static final int app_restrictions = 0x7f110000;
        public static final int filepath = 0x7f110001;
        public static final int pref_settings = 0x7f110002;

        private xml() {}
    }
}
