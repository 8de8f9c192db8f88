package com.garnefen.dfu;

public final class R {

  private R() {}

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131755037;
    public static int app_title = 2131755039;
    public static int app_subtitle = 2131755038;
    public static int firmware_title = 2131755107;
    public static int current_version_label = 2131755071;
    public static int latest_version_label = 2131755111;
    public static int section_log = 2131755269;
    // Buttons
    public static int btn_check_update = 2131755047;
    public static int btn_leave_dfu = 2131755053;
    public static int btn_done = 2131755050;
    public static int btn_copy_log = 2131755049;
    public static int btn_clear_log = 2131755048;
    public static int btn_retry = 2131755055;
    public static int btn_update_now = 2131755057;
    public static int btn_select_file = 2131755056;
    public static int btn_program = 2131755054;
    public static int btn_verify = 2131755058;
    public static int btn_enter_dfu = 2131755051;
    public static int btn_get_info = 2131755052;
    public static int btn_authorize = 2131755046;
    public static int advanced_options = 2131755035;

    public static int update_success_title = 2131755296;
    public static int update_success_message = 2131755294;
    public static int update_success_message_unknown = 2131755295;
    public static int update_failed_title = 2131755292;
    public static int update_failed_replug = 2131755291;
    public static int update_reconnect_hint = 2131755293;
    public static int update_available = 2131755290;
    public static int up_to_date = 2131755289;

    // Step labels
    public static int step_label_prepare = 2131755280;
    public static int step_label_download = 2131755277;
    public static int step_label_install = 2131755279;
    public static int step_label_finish = 2131755278;

    public static int checking_update = 2131755069;
    public static int device_connected = 2131755072;
    public static int device_dfu_mode = 2131755073;
    public static int device_fw_label = 2131755074;
    public static int device_not_connected = 2131755075;
    public static int device_permission_needed = 2131755076;
    public static int dfu_recovery_continue = 2131755077;
    public static int dfu_recovery_download = 2131755078;
    public static int dfu_recovery_message_cached = 2131755079;
    public static int dfu_recovery_message_cached_unknown = 2131755080;
    public static int dfu_recovery_message_no_cache = 2131755081;
    public static int dfu_recovery_skip = 2131755082;
    public static int dfu_recovery_title = 2131755083;
    public static int dialog_cancel = 2131755084;
    public static int dialog_confirm = 2131755085;
    public static int dialog_confirm_message = 2131755086;
    public static int dialog_confirm_title = 2131755087;
    public static int dialog_retry = 2131755088;
    public static int error_cannot_open_file = 2131755090;
    public static int error_check_update_failed = 2131755091;
    public static int error_enter_dfu_timeout = 2131755092;
    public static int error_http = 2131755093;
    public static int error_md5_mismatch = 2131755095;
    public static int error_no_firmware_info = 2131755096;
    public static int error_no_network = 2131755097;
    public static int error_server_unreachable = 2131755098;
    public static int error_timeout = 2131755099;
    public static int error_title_check_failed = 2131755100;
    public static int error_title_network = 2131755101;
    public static int error_usb_disconnected = 2131755102;
    public static int error_usb_permission_denied = 2131755103;
    public static int local_file_ready = 2131755112;
    public static int log_already_latest = 2131755113;
    public static int log_checking_update = 2131755114;
    public static int log_device_disconnected = 2131755115;
    public static int log_device_kind = 2131755116;
    public static int log_device_not_recovered = 2131755117;
    public static int log_device_restored = 2131755118;
    public static int log_dfu_exited = 2131755119;
    public static int log_dfu_ready = 2131755120;
    public static int log_dfu_recovery_detected = 2131755121;
    public static int log_dfu_recovery_download = 2131755122;
    public static int log_dfu_recovery_started = 2131755123;
    public static int log_dfu_recovery_started_unknown = 2131755124;
    public static int log_download_done = 2131755125;
    public static int log_downloading_fw = 2131755126;
    public static int log_enter_dfu_sent = 2131755127;
    public static int log_file_selected = 2131755128;
    public static int log_firmware_version = 2131755129;
    public static int log_hid_model_error = 2131755130;
    public static int log_hid_model_failed = 2131755131;
    public static int log_hid_model_read = 2131755132;
    public static int log_install_done_rebooting = 2131755133;
    public static int log_installing_fw = 2131755134;
    public static int log_leaving_dfu = 2131755135;
    public static int log_new_version_found = 2131755136;
    public static int log_read_failed = 2131755137;
    public static int log_switching_dfu = 2131755138;
    public static int log_task_done = 2131755139;
    public static int log_task_failed = 2131755140;
    public static int log_usb_denied = 2131755141;
    public static int log_usb_ready = 2131755142;
    public static int log_using_local_fw = 2131755143;
    public static int log_version_read_failed = 2131755144;
    public static int log_waiting_dfu_reconnect = 2131755145;
    public static int progress_confirming_version = 2131755258;
    public static int progress_downloading = 2131755259;
    public static int progress_entering_dfu = 2131755260;
    public static int progress_percent = 2131755261;
    public static int progress_preparing_install = 2131755262;
    public static int progress_verifying = 2131755263;
    public static int progress_waiting_reboot = 2131755264;
    public static int step_downloading = 2131755273;
    public static int step_file_ready = 2131755274;
    public static int step_finishing = 2131755275;
    public static int step_installing = 2131755276;
    public static int step_preparing = 2131755281;
    public static int step_verifying = 2131755282;
    public static int toast_advanced_unlocked = 2131755283;
    public static int toast_log_copied = 2131755284;
    public static int toast_log_empty = 2131755285;
    public static int toast_read_failed = 2131755286;
    public static int toast_tap_remaining = 2131755287;
    public static int toast_usb_denied = 2131755288;
    public static int usb_permission_needed_message = 2131755297;
    public static int usb_permission_needed_title = 2131755298;
    public static int version_unknown = 2131755299;
    public static int warning_do_not_unplug = 2131755300;
  }

  public static final class id {
    private id() {}

    public static int dotStatus = 2131230899;
    public static int tvDeviceStatus = 2131231265;
    public static int tvDeviceDetails = 2131231264;
    public static int tvCurrentVersion = 2131231263;
    public static int tvLatestVersion = 2131231266;
    public static int layoutVersions = 2131230991;
    public static int tvUpdateInfo = 2131231272;
    public static int cardProgress = 2131230841;
    public static int lottieChecking = 2131231001;
    public static int tvProgressLabel = 2131231269;
    public static int tvProgressDetail = 2131231268;
    public static int progressBar = 2131231122;
    public static int stepDot1 = 2131231199;
    public static int stepDot2 = 2131231200;
    public static int stepDot3 = 2131231201;
    public static int stepDot4 = 2131231202;
    public static int stepLine1 = 2131231203;
    public static int stepLine2 = 2131231204;
    public static int stepLine3 = 2131231205;
    public static int tvLog = 2131231267;
    public static int scrollLog = 2131231147;
    public static int btnCopyLog = 2131230829;
    public static int btnClearLog = 2131230828;
    public static int layoutResult = 2131230988;
    public static int ivResultIcon = 2131230981;
    public static int lottieUsb = 2131231002;
    public static int tvResultTitle = 2131231271;
    public static int tvResultMessage = 2131231270;
    public static int btnAction = 2131230826;
    public static int scrollRoot = 2131231148;
    public static int layoutRoot = 2131230989;
    public static int layoutHeader = 2131230987;
    public static int cardDevice = 2131230840;
    public static int cardUpdate = 2131230842;
    public static int layoutSteps = 2131230990;
    public static int btnSelectFile = 2131230834;
    public static int btnAdvanced = 2131230827;
    public static int btnProgram = 2131230833;
    public static int btnVerify = 2131230835;
    public static int layoutAdvanced = 2131230986;
    public static int btnEnterDfu = 2131230830;
    public static int btnGetInfo = 2131230831;
    public static int btnLeaveDfu = 2131230832;
    public static int layoutWarning = 2131230992;
  }

  public static final class style {
    private style() {}

    public static int Theme_Dfu = 2131821164;
    public static int Base_Theme_Dfu = 2131820632;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_usb_device = 2131165347;
    public static int bg_gradient_header = 2131165305;
    public static int bg_warning_banner = 2131165308;
    public static int bg_status_dot = 2131165306;
    public static int bg_step_circle = 2131165307;
    public static int ic_check_circle = 2131165329;
    public static int ic_error_circle = 2131165332;
    public static int ic_launcher_vr_background = 2131165336;
    public static int ic_launcher_vr_foreground = 2131165337;
  }

  public static final class color {
    private color() {}

    public static int status_connected = 2131035101;
    public static int status_disconnected = 2131035102;
    public static int status_error = 2131035103;
    public static int black = 2131034145;
    public static int md_theme_dark_error = 2131034978;
    public static int md_theme_dark_errorContainer = 2131034979;
    public static int md_theme_dark_onError = 2131034980;
    public static int md_theme_dark_onErrorContainer = 2131034981;
    public static int md_theme_dark_onPrimary = 2131034982;
    public static int md_theme_dark_onPrimaryContainer = 2131034983;
    public static int md_theme_dark_onSecondary = 2131034984;
    public static int md_theme_dark_onSecondaryContainer = 2131034985;
    public static int md_theme_dark_onSurface = 2131034986;
    public static int md_theme_dark_onSurfaceVariant = 2131034987;
    public static int md_theme_dark_onTertiary = 2131034988;
    public static int md_theme_dark_onTertiaryContainer = 2131034989;
    public static int md_theme_dark_outline = 2131034990;
    public static int md_theme_dark_outlineVariant = 2131034991;
    public static int md_theme_dark_primary = 2131034992;
    public static int md_theme_dark_primaryContainer = 2131034993;
    public static int md_theme_dark_secondary = 2131034994;
    public static int md_theme_dark_secondaryContainer = 2131034995;
    public static int md_theme_dark_surface = 2131034996;
    public static int md_theme_dark_surfaceContainer = 2131034997;
    public static int md_theme_dark_surfaceContainerHigh = 2131034998;
    public static int md_theme_dark_surfaceContainerLow = 2131034999;
    public static int md_theme_dark_surfaceContainerLowest = 2131035000;
    public static int md_theme_dark_surfaceVariant = 2131035001;
    public static int md_theme_dark_tertiary = 2131035002;
    public static int md_theme_dark_tertiaryContainer = 2131035003;
    public static int md_theme_light_error = 2131035004;
    public static int md_theme_light_errorContainer = 2131035005;
    public static int md_theme_light_onError = 2131035006;
    public static int md_theme_light_onErrorContainer = 2131035007;
    public static int md_theme_light_onPrimary = 2131035008;
    public static int md_theme_light_onPrimaryContainer = 2131035009;
    public static int md_theme_light_onSecondary = 2131035010;
    public static int md_theme_light_onSecondaryContainer = 2131035011;
    public static int md_theme_light_onSurface = 2131035012;
    public static int md_theme_light_onSurfaceVariant = 2131035013;
    public static int md_theme_light_onTertiary = 2131035014;
    public static int md_theme_light_onTertiaryContainer = 2131035015;
    public static int md_theme_light_outline = 2131035016;
    public static int md_theme_light_outlineVariant = 2131035017;
    public static int md_theme_light_primary = 2131035018;
    public static int md_theme_light_primaryContainer = 2131035019;
    public static int md_theme_light_secondary = 2131035020;
    public static int md_theme_light_secondaryContainer = 2131035021;
    public static int md_theme_light_surface = 2131035022;
    public static int md_theme_light_surfaceContainer = 2131035023;
    public static int md_theme_light_surfaceContainerHigh = 2131035024;
    public static int md_theme_light_surfaceContainerLow = 2131035025;
    public static int md_theme_light_surfaceContainerLowest = 2131035026;
    public static int md_theme_light_surfaceVariant = 2131035027;
    public static int md_theme_light_tertiary = 2131035028;
    public static int md_theme_light_tertiaryContainer = 2131035029;
    public static int success_green = 2131035104;
    public static int warning_text = 2131035113;
    public static int white = 2131035114;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher_vr = 2131558400;
    public static int ic_launcher_vr_round = 2131558401;
  }

  public static final class raw {
    private raw() {}

    public static int anim_error = 2131689472;
    public static int anim_loading = 2131689473;
    public static int anim_success = 2131689474;
    public static int anim_usb_pulse = 2131689475;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131951616;
    public static int data_extraction_rules = 2131951617;
    public static int device_filter = 2131951618;
  }
}
