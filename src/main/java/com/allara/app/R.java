package com.allara.app;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131099682;
        public static int button_gradient_end = 2131099689;
        public static int button_gradient_start = 2131099690;
        public static int colorAccent = 2131099693;
        public static int colorPrimary = 2131099694;
        public static int colorPrimaryDark = 2131099695;
        public static int dialog_border = 2131099707;
        public static int dialog_button_pressed = 2131099708;
        public static int gradient_purple_alt_end = 2131099717;
        public static int gradient_purple_alt_start = 2131099718;
        public static int gradient_purple_end = 2131099719;
        public static int gradient_purple_start = 2131099720;
        public static int gray_pin_indicator = 2131099721;
        public static int light_purple_button = 2131099724;
        public static int pin_button_pressed = 2131099739;
        public static int pin_text_primary = 2131099740;
        public static int pin_text_secondary = 2131099741;
        public static int purple_logo_background = 2131099750;
        public static int splashBackground = 2131099757;
        public static int splashText = 2131099758;
        public static int token_background = 2131099765;
        public static int token_border = 2131099766;
        public static int token_default_background = 2131099767;
        public static int token_destructive = 2131099768;
        public static int token_foreground = 2131099769;
        public static int token_muted = 2131099770;
        public static int token_muted_foreground = 2131099771;
        public static int token_positive = 2131099772;
        public static int token_primary = 2131099773;
        public static int token_primary_active = 2131099774;
        public static int token_primary_hover = 2131099775;
        public static int token_primary_shadow = 2131099776;
        public static int token_secondary = 2131099777;
        public static int token_warning = 2131099778;
        public static int web_error_background = 2131099781;
        public static int web_error_message_background = 2131099782;
        public static int web_error_secondary_text = 2131099783;
        public static int web_error_surface = 2131099784;
        public static int web_error_text = 2131099785;
        public static int white = 2131099786;

        private color() {}
    }

    public static final class dimen {
        public static int web_error_card_margin_top = 2131165305;
        public static int web_error_card_padding_bottom = 2131165306;
        public static int web_error_content_padding_top = 2131165307;
        public static int web_error_description_margin_top = 2131165308;
        public static int web_error_icon_size = 2131165309;
        public static int web_error_logo_size = 2131165310;
        public static int web_error_message_margin_top = 2131165311;
        public static int web_error_overlay_padding_top = 2131165312;
        public static int web_error_title_margin_top = 2131165313;

        private dimen() {}
    }

    public static final class drawable {
        public static int deployment_input_background = 2131230841;
        public static int deployment_option_unselected_background = 2131230842;
        public static int deployment_toggle_background = 2131230843;
        public static int dialog_background = 2131230844;
        public static int dialog_button_left = 2131230845;
        public static int dialog_button_right = 2131230846;
        public static int ic_backspace_filled_white_black = 2131230851;
        public static int ic_backspace_outline_black = 2131230852;
        public static int ic_fingerprint_no_background = 2131230853;
        public static int ic_logo_konsol = 2131230854;
        public static int ic_web_error_cross = 2131230855;
        public static int login_button_background = 2131230856;
        public static int pin_button_background = 2131230869;
        public static int pin_indicator_circle = 2131230870;
        public static int pin_logo_clip_background = 2131230871;
        public static int web_error_card_background = 2131230879;
        public static int web_error_message_background = 2131230880;
        public static int web_error_retry_background = 2131230881;

        private drawable() {}
    }

    public static final class font {
        public static int cofo_sans_mono_regular = 2131296256;
        public static int graphik_bold = 2131296257;
        public static int graphik_medium = 2131296258;
        public static int graphik_regular = 2131296259;

        private font() {}
    }

    public static final class id {
        public static int btn0 = 2131361886;
        public static int btn1 = 2131361887;
        public static int btn2 = 2131361888;
        public static int btn3 = 2131361889;
        public static int btn4 = 2131361890;
        public static int btn5 = 2131361891;
        public static int btn6 = 2131361892;
        public static int btn7 = 2131361893;
        public static int btn8 = 2131361894;
        public static int btn9 = 2131361895;
        public static int btnCancel = 2131361896;
        public static int btnConfirmExit = 2131361897;
        public static int btnDelete = 2131361898;
        public static int btnEnableBiometric = 2131361899;
        public static int btnExit = 2131361900;
        public static int btnNoThanks = 2131361901;
        public static int deploymentControls = 2131361933;
        public static int descriptionText = 2131361934;
        public static int iconApp = 2131361977;
        public static int iconFingerprint = 2131361978;
        public static int keyboardContainer = 2131361992;
        public static int keyboardRow1 = 2131361993;
        public static int keyboardRow2 = 2131361994;
        public static int keyboardRow3 = 2131361995;
        public static int keyboardRow4 = 2131361996;
        public static int loadingOverlay = 2131362006;
        public static int loginButton = 2131362007;
        public static int logoContainer = 2131362008;
        public static int logoImage = 2131362009;
        public static int masterOption = 2131362010;
        public static int middleContentContainer = 2131362015;
        public static int offerTitle = 2131362029;
        public static int pinDisplay = 2131362042;
        public static int pinDisplayLayout = 2131362043;
        public static int pinDot1 = 2131362044;
        public static int pinDot2 = 2131362045;
        public static int pinDot3 = 2131362046;
        public static int pinDot4 = 2131362047;
        public static int pinIndicators = 2131362048;
        public static int pinRoot = 2131362049;
        public static int progressBar = 2131362052;
        public static int qaOption = 2131362055;
        public static int qaUrlContainer = 2131362056;
        public static int qaUrlInput = 2131362057;
        public static int saveButton = 2131362065;
        public static int titleText = 2131362146;
        public static int webErrorCard = 2131362166;
        public static int webErrorContentScroll = 2131362167;
        public static int webErrorDescription = 2131362168;
        public static int webErrorDiagnosticCode = 2131362169;
        public static int webErrorIcon = 2131362170;
        public static int webErrorLogo = 2131362171;
        public static int webErrorMessage = 2131362172;
        public static int webErrorOverlay = 2131362173;
        public static int webErrorRetryButton = 2131362174;
        public static int webErrorTitle = 2131362175;
        public static int webView = 2131362176;

        private id() {}
    }

    public static final class layout {
        public static int activity_biometric_offer = 2131558428;
        public static int activity_dev_deployment = 2131558429;
        public static int activity_main = 2131558430;
        public static int activity_pin = 2131558431;
        public static int activity_welcome = 2131558432;
        public static int dialog_exit_confirmation = 2131558434;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int biometric_offer_title = 2131755037;
        public static int biometric_use_button = 2131755040;
        public static int deployment_master = 2131755061;
        public static int deployment_qa = 2131755062;
        public static int diagnostic_code_copied = 2131755063;
        public static int diagnostic_code_label = 2131755064;
        public static int diagnostic_code_placeholder = 2131755065;
        public static int diagnostic_code_value = 2131755066;
        public static int gcm_defaultSenderId = 2131755080;
        public static int google_api_key = 2131755084;
        public static int google_app_id = 2131755085;
        public static int google_crash_reporting_api_key = 2131755086;
        public static int google_storage_bucket = 2131755087;
        public static int no_thanks = 2131755088;
        public static int pin_delete_symbol = 2131755089;
        public static int pin_exit = 2131755090;
        public static int pin_title_enter_default = 2131755091;
        public static int pin_title_enter_with_name = 2131755092;
        public static int pin_title_installation = 2131755093;
        public static int pin_title_repeat = 2131755094;
        public static int project_id = 2131755095;
        public static int qa_url_error = 2131755096;
        public static int qa_url_hint = 2131755097;
        public static int qa_url_label = 2131755098;
        public static int web_error_description = 2131755109;
        public static int web_error_host_lookup = 2131755110;
        public static int web_error_http_status = 2131755111;
        public static int web_error_load_failed = 2131755112;
        public static int web_error_no_connection = 2131755113;
        public static int web_error_retry = 2131755114;
        public static int web_error_secure_connection = 2131755115;
        public static int web_error_title = 2131755116;
        public static int welcome_save = 2131755117;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131820549;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131951616;
        public static int network_security_config = 2131951617;

        private xml() {}
    }
}
