package fema.premium;

/**
 * Wrapper for internal ids.
 * 
 */
public final class R {

    public static final class attr {
        public static final int adSize = 2130771968;
        public static final int adUnitId = 2130771969;
        public static final int cameraBearing = 2130771971;
        public static final int cameraTargetLat = 2130771972;
        public static final int cameraTargetLng = 2130771973;
        public static final int cameraTilt = 2130771974;
        public static final int cameraZoom = 2130771975;
        public static final int mapType = 2130771970;
        public static final int uiCompass = 2130771976;
        public static final int uiRotateGestures = 2130771977;
        public static final int uiScrollGestures = 2130771978;
        public static final int uiTiltGestures = 2130771979;
        public static final int uiZoomControls = 2130771980;
        public static final int uiZoomGestures = 2130771981;
        public static final int useViewLifecycle = 2130771982;
        public static final int zOrderOnTop = 2130771983;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131034135;
        public static final int common_signin_btn_dark_text_default = 2131034126;
        public static final int common_signin_btn_dark_text_disabled = 2131034128;
        public static final int common_signin_btn_dark_text_focused = 2131034129;
        public static final int common_signin_btn_dark_text_pressed = 2131034127;
        public static final int common_signin_btn_default_background = 2131034134;
        public static final int common_signin_btn_light_text_default = 2131034130;
        public static final int common_signin_btn_light_text_disabled = 2131034132;
        public static final int common_signin_btn_light_text_focused = 2131034133;
        public static final int common_signin_btn_light_text_pressed = 2131034131;
        public static final int common_signin_btn_text_dark = 2131034141;
        public static final int common_signin_btn_text_light = 2131034142;
    }

    public static final class drawable {
        public static final int common_signin_btn_icon_dark = 2130837523;
        public static final int common_signin_btn_icon_disabled_dark = 2130837524;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837525;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837526;
        public static final int common_signin_btn_icon_disabled_light = 2130837527;
        public static final int common_signin_btn_icon_focus_dark = 2130837528;
        public static final int common_signin_btn_icon_focus_light = 2130837529;
        public static final int common_signin_btn_icon_light = 2130837530;
        public static final int common_signin_btn_icon_normal_dark = 2130837531;
        public static final int common_signin_btn_icon_normal_light = 2130837532;
        public static final int common_signin_btn_icon_pressed_dark = 2130837533;
        public static final int common_signin_btn_icon_pressed_light = 2130837534;
        public static final int common_signin_btn_text_dark = 2130837535;
        public static final int common_signin_btn_text_disabled_dark = 2130837536;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837537;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837538;
        public static final int common_signin_btn_text_disabled_light = 2130837539;
        public static final int common_signin_btn_text_focus_dark = 2130837540;
        public static final int common_signin_btn_text_focus_light = 2130837541;
        public static final int common_signin_btn_text_light = 2130837542;
        public static final int common_signin_btn_text_normal_dark = 2130837543;
        public static final int common_signin_btn_text_normal_light = 2130837544;
        public static final int common_signin_btn_text_pressed_dark = 2130837545;
        public static final int common_signin_btn_text_pressed_light = 2130837546;
        public static final int ic_plusone_medium_off_client = 2130837575;
        public static final int ic_plusone_small_off_client = 2130837576;
        public static final int ic_plusone_standard_off_client = 2130837577;
        public static final int ic_plusone_tall_off_client = 2130837578;
    }

    public static final class id {
        public static final int answer = 2131296320;
        public static final int app_name = 2131296335;
        public static final int app_version = 2131296283;
        public static final int b1 = 2131296270;
        public static final int b2 = 2131296272;
        public static final int b3 = 2131296273;
        public static final int buy = 2131296336;
        public static final int contact_us = 2131296289;
        public static final int facebook = 2131296290;
        public static final int hybrid = 2131296260;
        public static final int image = 2131296282;
        public static final int mainLL = 2131296268;
        public static final int message = 2131296269;
        public static final int name = 2131296277;
        public static final int none = 2131296256;
        public static final int normal = 2131296257;
        public static final int other_apps = 2131296288;
        public static final int premium_status = 2131296284;
        public static final int progRL = 2131296274;
        public static final int question = 2131296319;
        public static final int rate_us = 2131296287;
        public static final int read_faqs = 2131296286;
        public static final int satellite = 2131296258;
        public static final int terrain = 2131296259;
        public static final int unlock_key_help = 2131296271;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131361792;
    }

    public static final class layout {
        public static final int abbiamo_fame = 2130903040;
        public static final int app_row = 2130903048;
        public static final int faq_row = 2130903056;
        public static final int info = 2130903063;
    }

    public static final class string {
        public static final int ask_me_later = 2131099716;
        public static final int at = 2131099731;
        public static final int auth_client_needs_enabling_title = 2131099695;
        public static final int auth_client_needs_installation_title = 2131099696;
        public static final int auth_client_needs_update_title = 2131099697;
        public static final int auth_client_play_services_err_notification_msg = 2131099698;
        public static final int auth_client_requested_by_msg = 2131099699;
        public static final int auth_client_using_bad_version_title = 2131099694;
        public static final int beta_version = 2131099726;
        public static final int buy_app = 2131099723;
        public static final int buy_now = 2131099724;
        public static final int buy_unlock_key = 2131099722;
        public static final int common_google_play_services_enable_button = 2131099680;
        public static final int common_google_play_services_enable_text = 2131099679;
        public static final int common_google_play_services_enable_title = 2131099678;
        public static final int common_google_play_services_install_button = 2131099677;
        public static final int common_google_play_services_install_text_phone = 2131099675;
        public static final int common_google_play_services_install_text_tablet = 2131099676;
        public static final int common_google_play_services_install_title = 2131099674;
        public static final int common_google_play_services_invalid_account_text = 2131099686;
        public static final int common_google_play_services_invalid_account_title = 2131099685;
        public static final int common_google_play_services_network_error_text = 2131099684;
        public static final int common_google_play_services_network_error_title = 2131099683;
        public static final int common_google_play_services_unknown_issue = 2131099687;
        public static final int common_google_play_services_unsupported_date_text = 2131099690;
        public static final int common_google_play_services_unsupported_text = 2131099689;
        public static final int common_google_play_services_unsupported_title = 2131099688;
        public static final int common_google_play_services_update_button = 2131099691;
        public static final int common_google_play_services_update_text = 2131099682;
        public static final int common_google_play_services_update_title = 2131099681;
        public static final int common_signin_button_text = 2131099692;
        public static final int common_signin_button_text_long = 2131099693;
        public static final int connection_error = 2131099735;
        public static final int contact_us = 2131099705;
        public static final int error_during_purchase = 2131099725;
        public static final int faqs = 2131099700;
        public static final int faqs_title = 2131099701;
        public static final int free_version = 2131099719;
        public static final int have_you_read_faqs_question = 2131099707;
        public static final int in_app_version = 2131099721;
        public static final int info = 2131099710;
        public static final int key_upgrade_needed = 2131099713;
        public static final int key_upgrade_needed_details = 2131099714;
        public static final int key_upgrade_needed_details_forced = 2131099715;
        public static final int like_facebook_page = 2131099706;
        public static final int no = 2131099709;
        public static final int other_apps = 2131099704;
        public static final int premium_message = 2131099718;
        public static final int premium_version_needed = 2131099717;
        public static final int promotion = 2131099732;
        public static final int rate_us = 2131099703;
        public static final int read_faqs = 2131099702;
        public static final int read_faqs_please = 2131099711;
        public static final int thanks_for_buying_this_app = 2131099727;
        public static final int today = 2131099728;
        public static final int tomorrow = 2131099730;
        public static final int unlock_key_apps = 2131099734;
        public static final int unlock_key_info = 2131099733;
        public static final int unlock_key_version = 2131099720;
        public static final int version_x = 2131099712;
        public static final int yes = 2131099708;
        public static final int yesterday = 2131099729;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {2130771968, 2130771969};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adUnitId = 1;
        public static final int[] MapAttrs = {2130771970, 2130771971, 2130771972, 2130771973, 2130771974, 2130771975,
                2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981, 2130771982, 2130771983};
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 6;
        public static final int MapAttrs_uiRotateGestures = 7;
        public static final int MapAttrs_uiScrollGestures = 8;
        public static final int MapAttrs_uiTiltGestures = 9;
        public static final int MapAttrs_uiZoomControls = 10;
        public static final int MapAttrs_uiZoomGestures = 11;
        public static final int MapAttrs_useViewLifecycle = 12;
        public static final int MapAttrs_zOrderOnTop = 13;
    }

}
