package com.example.zuizhongban;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int anim_in = 2130771980;
        public static int anim_out = 2130771981;
        public static int dialog_enter = 2130771998;
        public static int dialog_exit = 2130771999;

        private anim() {
        }
    }

    public static final class attr {
        public static int ProgressText_color = 2130903040;
        public static int activeColor = 2130903080;
        public static int circFrameColor = 2130903228;
        public static int circSolidColor = 2130903229;
        public static int direction = 2130903358;
        public static int inactiveColor = 2130903514;
        public static int indicatorSize = 2130903526;
        public static int isRepeat = 2130903532;
        public static int marqueebackground = 2130903665;
        public static int progressColor = 2130903822;
        public static int round_menu_centerColor = 2130903855;
        public static int round_menu_collapsedRadius = 2130903856;
        public static int round_menu_duration = 2130903857;
        public static int round_menu_expandedRadius = 2130903858;
        public static int round_menu_item_anim_delay = 2130903859;
        public static int round_menu_item_width = 2130903860;
        public static int round_menu_roundColor = 2130903861;
        public static int selectableItemCircle = 2130903894;
        public static int speed = 2130903925;
        public static int startPoint = 2130903945;
        public static int textSize = 2130904044;
        public static int textcolor = 2130904046;

        private attr() {
        }
    }

    public static final class color {
        public static int active_indicator = 2131034139;
        public static int background_light = 2131034144;
        public static int background_secondary = 2131034147;
        public static int black = 2131034148;
        public static int border_light = 2131034149;
        public static int card_background = 2131034160;
        public static int card_selected = 2131034161;
        public static int colorAccent = 2131034167;
        public static int colorDividerGray = 2131034168;
        public static int colorPrimary = 2131034169;
        public static int common_char_line = 2131034170;
        public static int common_line_chartview_scal = 2131034171;
        public static int common_point_line = 2131034172;
        public static int common_tab_btn = 2131034173;
        public static int common_text_gray = 2131034174;
        public static int common_top_bg = 2131034175;
        public static int error = 2131034221;
        public static int gray_dark = 2131034226;
        public static int gray_dark_ff = 2131034227;
        public static int gray_darkest = 2131034228;
        public static int gray_light = 2131034229;
        public static int gray_light_ff = 2131034230;
        public static int gray_lightest = 2131034231;
        public static int gray_medium = 2131034232;
        public static int grey50 = 2131034233;
        public static int inactive_indicator = 2131034236;
        public static int info = 2131034237;
        public static int main_blue = 2131034238;
        public static int primary = 2131034326;
        public static int primary_dark = 2131034327;
        public static int primary_light = 2131034330;
        public static int purple_200 = 2131034380;
        public static int purple_500 = 2131034381;
        public static int purple_700 = 2131034382;
        public static int secondary = 2131034386;
        public static int secondary_dark = 2131034387;
        public static int secondary_light = 2131034388;
        public static int success = 2131034402;
        public static int tag_bg = 2131034409;
        public static int teal_200 = 2131034410;
        public static int teal_700 = 2131034411;
        public static int text_bg = 2131034414;
        public static int text_bg_two = 2131034415;
        public static int text_error = 2131034416;
        public static int text_hint = 2131034417;
        public static int text_link = 2131034418;
        public static int text_primary = 2131034419;
        public static int text_secondary = 2131034420;
        public static int text_select = 2131034421;
        public static int text_tertiary = 2131034422;
        public static int text_unselect = 2131034423;
        public static int transparency = 2131034426;
        public static int tv_select = 2131034427;
        public static int tv_unselect = 2131034428;
        public static int vip_accent = 2131034431;
        public static int vip_card_normal = 2131034432;
        public static int vip_selected_card = 2131034433;
        public static int vip_text_primary = 2131034434;
        public static int vip_text_secondary = 2131034435;
        public static int voice_background_light = 2131034436;
        public static int voice_card_background = 2131034437;
        public static int voice_disabled = 2131034438;
        public static int voice_disabled_border = 2131034439;
        public static int voice_error = 2131034440;
        public static int voice_primary = 2131034441;
        public static int voice_primary_dark = 2131034442;
        public static int voice_primary_light = 2131034443;
        public static int voice_save_bg = 2131034444;
        public static int voice_text_primary = 2131034445;
        public static int warning = 2131034446;
        public static int white = 2131034447;

        private color() {
        }
    }

    public static final class dimen {
        public static int grid_expected_size = 2131099811;
        public static int indicator_size = 2131099820;
        public static int nav_title_text_size = 2131100054;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int ali_bg = 2131165272;
        public static int bg_voice_popup = 2131165277;
        public static int btn_bg = 2131165279;
        public static int btn_flow_bg = 2131165284;
        public static int btn_flow_reset_bg = 2131165285;
        public static int btn_line_selector = 2131165286;
        public static int btn_wechat_bg = 2131165291;
        public static int bubble_details = 2131165292;
        public static int card_bg = 2131165293;
        public static int card_icon_background = 2131165294;
        public static int card_icon_background_blue = 2131165295;
        public static int card_icon_background_green = 2131165296;
        public static int card_icon_background_orange = 2131165297;
        public static int card_icon_background_pink = 2131165298;
        public static int card_selected_border = 2131165299;
        public static int circle = 2131165300;
        public static int circle_selected_bg = 2131165301;
        public static int close_button_bg = 2131165302;
        public static int corner_voice_style = 2131165303;
        public static int delete_bg = 2131165304;
        public static int delete_button_bg = 2131165305;
        public static int dialog_bg = 2131165311;
        public static int dialog_pay_bg = 2131165312;
        public static int duration_tag_bg = 2131165352;
        public static int edit_cursor_color = 2131165353;
        public static int edit_text_bg = 2131165354;
        public static int edit_text_focused_bg = 2131165355;
        public static int edit_text_selector = 2131165356;
        public static int enhanced_card_background = 2131165357;
        public static int feature_item_bg = 2131165358;
        public static int float_button_bg = 2131165359;
        public static int flow_circle = 2131165360;
        public static int gradient_blue_bg = 2131165361;
        public static int history_button_background = 2131165362;
        public static int history_button_selector = 2131165363;
        public static int ic_ai_voice = 2131165364;
        public static int ic_alipay = 2131165365;
        public static int ic_check = 2131165372;
        public static int ic_check_circle = 2131165373;
        public static int ic_close = 2131165375;
        public static int ic_close_circle = 2131165376;
        public static int ic_close_white = 2131165377;
        public static int ic_crown = 2131165378;
        public static int ic_delete = 2131165379;
        public static int ic_diamond = 2131165380;
        public static int ic_empty_history = 2131165381;
        public static int ic_error = 2131165382;
        public static int ic_expand_less = 2131165383;
        public static int ic_expand_more = 2131165384;
        public static int ic_floating_window = 2131165385;
        public static int ic_help = 2131165386;
        public static int ic_history = 2131165387;
        public static int ic_launcher_background = 2131165389;
        public static int ic_launcher_foreground = 2131165390;
        public static int ic_microphone = 2131165391;
        public static int ic_move_handle = 2131165392;
        public static int ic_no_ads = 2131165397;
        public static int ic_pause = 2131165398;
        public static int ic_person = 2131165399;
        public static int ic_play = 2131165400;
        public static int ic_play_arrow = 2131165401;
        public static int ic_qq = 2131165402;
        public static int ic_save = 2131165403;
        public static int ic_sparkle = 2131165404;
        public static int ic_speed = 2131165405;
        public static int ic_text_format = 2131165406;
        public static int ic_vip_crown = 2131165407;
        public static int ic_vip_feature = 2131165408;
        public static int ic_voice_default = 2131165409;
        public static int ic_voice_pack = 2131165410;
        public static int ic_warning = 2131165411;
        public static int ic_wechat = 2131165412;
        public static int ic_wechat_pay = 2131165413;
        public static int icon_bg_delete = 2131165414;
        public static int icon_bg_feedback = 2131165415;
        public static int icon_bg_logout = 2131165416;
        public static int icon_bg_privacy = 2131165417;
        public static int icon_bg_vip = 2131165418;
        public static int item_main_select = 2131165421;
        public static int item_main_unselect = 2131165422;
        public static int lined_diagram = 2131165423;
        public static int logout_button_background = 2131165424;
        public static int main_bg = 2131165425;
        public static int main_bg_new = 2131165426;
        public static int menu_item_background = 2131165437;
        public static int nav_indicator = 2131165448;
        public static int nav_item_normal_bg = 2131165449;
        public static int nav_item_selected_bg = 2131165450;
        public static int pay_button_bg = 2131165465;
        public static int pay_button_gradient = 2131165466;
        public static int payment_method_normal_bg = 2131165467;
        public static int payment_method_selected_bg = 2131165468;
        public static int play_btn_next_selector = 2131165469;
        public static int play_button_bg = 2131165470;
        public static int playing_indicator = 2131165471;
        public static int profile_avatar_background = 2131165472;
        public static int profile_avatar_ring = 2131165473;
        public static int profile_card_background = 2131165474;
        public static int qq_button_bg = 2131165537;
        public static int recommend_tag_bg = 2131165538;
        public static int record_button_gradient = 2131165539;
        public static int record_button_new = 2131165540;
        public static int recording_indicator = 2131165541;
        public static int recore_bg = 2131165542;
        public static int save_button_selector = 2131165546;
        public static int search_bg_stroke_shape = 2131165547;
        public static int seekbar_style = 2131165548;
        public static int select_bg = 2131165549;
        public static int selectable_item_circle = 2131165550;
        public static int selector_menu = 2131165551;
        public static int selector_pause_bar = 2131165552;
        public static int selector_play_bar = 2131165553;
        public static int selector_play_btn_pause = 2131165554;
        public static int selector_play_btn_play = 2131165555;
        public static int selector_play_btn_play_pause = 2131165556;
        public static int selector_play_btn_prev = 2131165557;
        public static int selector_play_mode_cycle = 2131165558;
        public static int selector_play_mode_random = 2131165559;
        public static int selector_play_mode_single_cycle = 2131165560;
        public static int selector_play_pause_bar = 2131165561;
        public static int shape_bottom_sheet_dialog = 2131165562;
        public static int shape_edit = 2131165563;
        public static int shape_for_send = 2131165564;
        public static int shape_login = 2131165565;
        public static int shape_mychat_helper_pop = 2131165566;
        public static int shape_mychat_pop = 2131165567;
        public static int social_login_bg = 2131165589;
        public static int soft_background_gradient = 2131165590;
        public static int sort_text_bg = 2131165591;
        public static int sparkle_animation = 2131165592;
        public static int splash_bg = 2131165593;
        public static int tab_bg = 2131165594;
        public static int tab_select_ce = 2131165595;
        public static int tab_select_main = 2131165596;
        public static int tab_select_moudle = 2131165597;
        public static int text_recognition_bg = 2131165600;
        public static int time_indicator_bg = 2131165601;
        public static int tip_bg = 2131165602;
        public static int unselect_bg = 2131165607;
        public static int update_bg = 2131165608;
        public static int video_frame_bg = 2131165609;
        public static int vip_badge_background = 2131165610;
        public static int vip_card_bg = 2131165611;
        public static int vip_card_normal_bg = 2131165612;
        public static int vip_card_selected_bg = 2131165613;
        public static int vip_dialog_bg = 2131165614;
        public static int vip_dialog_gradient_bg = 2131165615;
        public static int voice_card_bg = 2131165616;
        public static int voice_type_icon_bg = 2131165617;
        public static int warning_banner_bg = 2131165618;
        public static int wechat_button_bg = 2131165619;
        public static int wx_bg = 2131165620;

        private drawable() {
        }
    }

    public static final class id {
        public static int banner = 2131230815;
        public static int banner_image = 2131230816;
        public static int bar_edit_text = 2131230818;
        public static int btn = 2131230835;
        public static int btn_Login = 2131230838;
        public static int btn_confirm = 2131230842;
        public static int btn_delete = 2131230843;
        public static int btn_history = 2131230845;
        public static int btn_login = 2131230846;
        public static int btn_pay = 2131230847;
        public static int btn_play = 2131230849;
        public static int btn_recognize = 2131230850;
        public static int btn_register = 2131230852;
        public static int btn_save = 2131230853;
        public static int btn_send_qq = 2131230854;
        public static int btn_send_wechat = 2131230855;
        public static int btn_toggle_text = 2131230857;
        public static int btn_wechat_login = 2131230859;
        public static int card_lifetime = 2131230864;
        public static int card_load = 2131230865;
        public static int card_male_to_female = 2131230866;
        public static int card_monthly = 2131230867;
        public static int card_yearly = 2131230868;
        public static int card_yuner = 2131230869;
        public static int cb = 2131230871;
        public static int countdownProgressView = 2131230912;
        public static int cv_warning = 2131230923;
        public static int dialog_check = 2131230939;
        public static int emotion_button = 2131230964;
        public static int end = 2131230965;
        public static int et = 2131230970;
        public static int et_account = 2131230971;
        public static int et_code = 2131230972;
        public static int et_mobile = 2131230973;
        public static int et_nick = 2131230974;
        public static int et_password = 2131230975;
        public static int et_phone = 2131230976;
        public static int fl1 = 2131230989;
        public static int fl2 = 2131230990;
        public static int fl_all = 2131230991;
        public static int fl_avatar = 2131230992;
        public static int fl_big = 2131230993;
        public static int fl_new = 2131230994;
        public static int fl_old = 2131230995;
        public static int fl_root = 2131230996;
        public static int fl_sign = 2131230997;
        public static int fl_voice = 2131230998;
        public static int img_voice = 2131231033;
        public static int indicator_recording = 2131231036;
        public static int iv = 2131231044;
        public static int iv1 = 2131231045;
        public static int iv2 = 2131231046;
        public static int iv21 = 2131231047;
        public static int iv3 = 2131231048;
        public static int iv_ali = 2131231053;
        public static int iv_avatar = 2131231054;
        public static int iv_bg = 2131231056;
        public static int iv_chat = 2131231057;
        public static int iv_close = 2131231058;
        public static int iv_file_status = 2131231059;
        public static int iv_item_member_data = 2131231061;
        public static int iv_login_status = 2131231062;
        public static int iv_move_handle = 2131231063;
        public static int iv_play = 2131231064;
        public static int iv_play_sample = 2131231067;
        public static int iv_record_bg = 2131231069;
        public static int iv_select = 2131231072;
        public static int iv_selected_indicator = 2131231073;
        public static int iv_shut = 2131231074;
        public static int iv_vip_crown = 2131231075;
        public static int iv_voice_icon = 2131231076;
        public static int iv_voice_pack = 2131231077;
        public static int iv_wx = 2131231078;
        public static int layout_alipay = 2131231083;
        public static int layout_cancellation = 2131231084;
        public static int layout_feedback = 2131231085;
        public static int layout_logout = 2131231086;
        public static int layout_privacy = 2131231087;
        public static int layout_status = 2131231088;
        public static int layout_user_info = 2131231089;
        public static int layout_vip = 2131231090;
        public static int layout_vip_info = 2131231091;
        public static int layout_wechat = 2131231092;
        public static int left = 2131231093;
        public static int ll_1 = 2131231101;
        public static int ll_2 = 2131231102;
        public static int ll_21 = 2131231103;
        public static int ll_3 = 2131231104;
        public static int ll_already = 2131231105;
        public static int ll_empty = 2131231106;
        public static int ll_loading = 2131231107;
        public static int ll_qq = 2131231109;
        public static int ll_recognition_status = 2131231110;
        public static int ll_recognized_text = 2131231111;
        public static int ll_root = 2131231112;
        public static int ll_to_old = 2131231113;
        public static int ll_voice_pack = 2131231114;
        public static int ll_warning = 2131231115;
        public static int ll_wechat = 2131231116;
        public static int photoView = 2131231222;
        public static int play_icon_male_to_female = 2131231224;
        public static int play_icon_yuner = 2131231225;
        public static int player = 2131231226;
        public static int progress_loading = 2131231235;
        public static int progress_recognition = 2131231236;
        public static int rb1 = 2131231255;
        public static int rb2 = 2131231256;
        public static int rc_audio_state_image = 2131231257;
        public static int rc_audio_state_text = 2131231258;
        public static int rc_audio_timer = 2131231259;
        public static int relative_chat_content = 2131231262;
        public static int rg = 2131231265;
        public static int rg_payment = 2131231266;
        public static int right = 2131231267;
        public static int rv = 2131231279;
        public static int rv_chat = 2131231280;
        public static int rv_history = 2131231281;
        public static int rv_member_data = 2131231282;
        public static int start = 2131231346;
        public static int statusText = 2131231361;
        public static int switchCameraButton = 2131231371;
        public static int tab_main = 2131231374;
        public static int testHealthButton = 2131231388;
        public static int testSearchButton = 2131231389;
        public static int testStatsButton = 2131231390;
        public static int testVoicePacksButton = 2131231391;
        public static int text_send = 2131231406;
        public static int textureView = 2131231413;
        public static int tv = 2131231437;
        public static int tv1 = 2131231438;
        public static int tv2 = 2131231439;
        public static int tv21 = 2131231440;
        public static int tv3 = 2131231441;
        public static int tv_account_login = 2131231445;
        public static int tv_agreement = 2131231446;
        public static int tv_ai_generated = 2131231447;
        public static int tv_cancel = 2131231449;
        public static int tv_chat = 2131231450;
        public static int tv_clear_all = 2131231451;
        public static int tv_confirm = 2131231452;
        public static int tv_current_plan = 2131231455;
        public static int tv_data = 2131231457;
        public static int tv_dialog_ident_name = 2131231459;
        public static int tv_dialog_name = 2131231460;
        public static int tv_display_name = 2131231461;
        public static int tv_duration = 2131231462;
        public static int tv_file_size = 2131231463;
        public static int tv_file_status = 2131231464;
        public static int tv_get_code = 2131231466;
        public static int tv_history_count = 2131231467;
        public static int tv_item_name = 2131231468;
        public static int tv_login = 2131231469;
        public static int tv_member_price = 2131231471;
        public static int tv_member_use_bag = 2131231472;
        public static int tv_msg = 2131231473;
        public static int tv_name = 2131231474;
        public static int tv_player = 2131231477;
        public static int tv_price = 2131231478;
        public static int tv_recognition_status = 2131231480;
        public static int tv_recognized_text = 2131231481;
        public static int tv_record = 2131231482;
        public static int tv_record_status = 2131231483;
        public static int tv_reset = 2131231484;
        public static int tv_result = 2131231485;
        public static int tv_save = 2131231486;
        public static int tv_save_time = 2131231487;
        public static int tv_send = 2131231489;
        public static int tv_sign = 2131231490;
        public static int tv_status = 2131231491;
        public static int tv_title = 2131231492;
        public static int tv_trial_count = 2131231494;
        public static int tv_vip = 2131231495;
        public static int tv_voice_desc = 2131231496;
        public static int tv_voice_name = 2131231497;
        public static int tv_voice_pack = 2131231498;
        public static int tv_warning = 2131231499;
        public static int tv_xy = 2131231500;
        public static int tv_xy1 = 2131231501;
        public static int tv_y1 = 2131231502;
        public static int tv_y2 = 2131231503;
        public static int txt_chat = 2131231504;
        public static int txt_pation_name = 2131231505;
        public static int txt_time = 2131231506;
        public static int video_view = 2131231521;
        public static int view_selected_border = 2131231525;
        public static int vp_main = 2131231533;
        public static int web = 2131231534;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_become_member = 2131427356;
        public static int activity_chat = 2131427357;
        public static int activity_chat_list = 2131427358;
        public static int activity_detail_chat = 2131427359;
        public static int activity_home = 2131427360;
        public static int activity_login_select = 2131427361;
        public static int activity_main = 2131427362;
        public static int activity_manger = 2131427363;
        public static int activity_prepare = 2131427364;
        public static int activity_register = 2131427365;
        public static int activity_result = 2131427366;
        public static int activity_select_member = 2131427367;
        public static int activity_select_pic = 2131427368;
        public static int activity_sms_login = 2131427369;
        public static int activity_splash = 2131427370;
        public static int activity_sug = 2131427371;
        public static int activity_upload = 2131427373;
        public static int activity_voice_pack_test = 2131427374;
        public static int activity_web = 2131427375;
        public static int activity_xy = 2131427376;
        public static int banner_item = 2131427377;
        public static int custom_progress_dialog_layout = 2131427379;
        public static int dialog_big = 2131427395;
        public static int dialog_load = 2131427396;
        public static int dialog_out = 2131427397;
        public static int dialog_pay = 2131427398;
        public static int dialog_save_success = 2131427399;
        public static int dialog_send_choice = 2131427400;
        public static int dialog_update = 2131427401;
        public static int dialog_user_xy = 2131427402;
        public static int dialog_vip_startup = 2131427403;
        public static int dialog_vip_xy = 2131427404;
        public static int dialog_voice_history = 2131427405;
        public static int dialog_xy = 2131427406;
        public static int explanation_layout = 2131427415;
        public static int fragment_ce = 2131427416;
        public static int fragment_main = 2131427417;
        public static int fragment_main_new = 2131427418;
        public static int fragment_msg = 2131427419;
        public static int fragment_msg_new = 2131427420;
        public static int item_chat_list = 2131427423;
        public static int item_chat_msg = 2131427424;
        public static int item_chat_other_msg = 2131427425;
        public static int item_flow_main = 2131427426;
        public static int item_main = 2131427427;
        public static int item_member_data = 2131427428;
        public static int item_slelect_member = 2131427429;
        public static int item_slelect_pic = 2131427430;
        public static int item_voice_card = 2131427431;
        public static int item_voice_card_new = 2131427432;
        public static int item_voice_history = 2131427433;
        public static int layout_floating_window = 2131427434;
        public static int popup_audio_wi_vo = 2131427486;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int all_cycle = 2131492864;
        public static int all_cycle_press = 2131492865;
        public static int audio_animation_list_right_1 = 2131492866;
        public static int audio_animation_list_right_2 = 2131492867;
        public static int audio_animation_list_right_3 = 2131492868;
        public static int bg_disc = 2131492869;
        public static int bg_play = 2131492870;
        public static int default_header = 2131492871;
        public static int down_arror = 2131492872;
        public static int ic_add = 2131492874;
        public static int ic_ali = 2131492875;
        public static int ic_b_logo = 2131492876;
        public static int ic_back = 2131492877;
        public static int ic_bg = 2131492878;
        public static int ic_chat = 2131492879;
        public static int ic_default_header = 2131492880;
        public static int ic_dialog_shut = 2131492881;
        public static int ic_doctor = 2131492882;
        public static int ic_file = 2131492883;
        public static int ic_h_one = 2131492884;
        public static int ic_h_three = 2131492885;
        public static int ic_h_two = 2131492886;
        public static int ic_header = 2131492887;
        public static int ic_launcher = 2131492888;
        public static int ic_launcher_round = 2131492889;
        public static int ic_load = 2131492890;
        public static int ic_logo_sp = 2131492891;
        public static int ic_main_b_one = 2131492892;
        public static int ic_main_b_two = 2131492893;
        public static int ic_main_c_one = 2131492894;
        public static int ic_main_c_three = 2131492895;
        public static int ic_main_c_two = 2131492896;
        public static int ic_main_one = 2131492897;
        public static int ic_main_t_main = 2131492898;
        public static int ic_main_tab_one_select = 2131492899;
        public static int ic_main_tab_one_unselect = 2131492900;
        public static int ic_main_tab_two_select = 2131492901;
        public static int ic_main_tab_two_unselect = 2131492902;
        public static int ic_main_three = 2131492903;
        public static int ic_main_two = 2131492904;
        public static int ic_mkf = 2131492905;
        public static int ic_msg = 2131492906;
        public static int ic_msg_card = 2131492907;
        public static int ic_msg_one = 2131492908;
        public static int ic_msg_top_bg = 2131492909;
        public static int ic_msg_two = 2131492910;
        public static int ic_n_logo = 2131492911;
        public static int ic_new_icon = 2131492912;
        public static int ic_play_btn_next = 2131492913;
        public static int ic_play_btn_next_pressed = 2131492914;
        public static int ic_right = 2131492915;
        public static int ic_search = 2131492916;
        public static int ic_setting_three = 2131492917;
        public static int ic_shut = 2131492918;
        public static int ic_splash_bg = 2131492919;
        public static int ic_tab_j_select = 2131492920;
        public static int ic_tab_j_unselect = 2131492921;
        public static int ic_top = 2131492922;
        public static int ic_voice = 2131492923;
        public static int ic_volume_1 = 2131492924;
        public static int ic_volume_2 = 2131492925;
        public static int ic_volume_3 = 2131492926;
        public static int ic_volume_4 = 2131492927;
        public static int ic_volume_5 = 2131492928;
        public static int ic_volume_6 = 2131492929;
        public static int ic_volume_7 = 2131492930;
        public static int ic_volume_8 = 2131492931;
        public static int ic_volume_cancel = 2131492932;
        public static int ic_volume_wraning = 2131492933;
        public static int ic_wechat = 2131492934;
        public static int ic_wx = 2131492935;
        public static int me = 2131492936;
        public static int menu = 2131492937;
        public static int menu_press = 2131492938;
        public static int pause = 2131492939;
        public static int pause_press = 2131492940;
        public static int play = 2131492941;
        public static int play_btn_play = 2131492942;
        public static int play_btn_play_pressed = 2131492943;
        public static int play_btn_prev = 2131492944;
        public static int play_btn_prev_pressed = 2131492945;
        public static int play_mode_cycle = 2131492946;
        public static int play_mode_cycle_pressed = 2131492947;
        public static int play_mode_random = 2131492948;
        public static int play_mode_random_pressed = 2131492949;
        public static int play_mode_singel_cycle = 2131492950;
        public static int play_mode_singel_cycle_pressed = 2131492951;
        public static int play_pause = 2131492952;
        public static int play_pause_pressed = 2131492953;
        public static int play_press = 2131492954;
        public static int random = 2131492955;
        public static int random_press = 2131492956;
        public static int rc_ic_volume_0 = 2131492957;
        public static int select_bg = 2131492958;
        public static int select_center = 2131492959;
        public static int singer = 2131492960;
        public static int single_cycle = 2131492961;
        public static int single_cycle_press = 2131492962;
        public static int test = 2131492963;
        public static int thumb_png = 2131492964;
        public static int vip = 2131492965;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int a = 2131623936;
        public static int video = 2131623938;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int back = 2131689502;
        public static int download = 2131689529;
        public static int errcode_cancel = 2131689531;
        public static int errcode_deny = 2131689532;
        public static int errcode_success = 2131689533;
        public static int errcode_unknown = 2131689534;
        public static int errcode_unsupported = 2131689535;
        public static int error_network = 2131689537;
        public static int error_server = 2131689538;
        public static int favorite = 2131689542;
        public static int loading = 2131689550;
        public static int no_voice_packs = 2131689665;
        public static int pause = 2131689674;
        public static int play = 2131689675;
        public static int play_failed = 2131689676;
        public static int play_success = 2131689677;
        public static int refresh = 2131689756;
        public static int retry = 2131689757;
        public static int share = 2131689760;
        public static int voice_cancel = 2131689767;
        public static int voice_failure = 2131689768;
        public static int voice_packs = 2131689769;
        public static int voice_rec = 2131689770;
        public static int voice_short = 2131689771;

        private string() {
        }
    }

    public static final class style {
        public static int ActionSheetDialogStyle = 2131755008;
        public static int AppTheme = 2131755017;
        public static int BottomSheetDialog = 2131755239;
        public static int Button_Record = 2131755240;
        public static int CardView_VoiceRole = 2131755244;
        public static int CustomDialogStyle = 2131755245;
        public static int DialogAnimation = 2131755246;
        public static int TextAppearance_Body = 2131755380;
        public static int TextAppearance_Subtitle = 2131755414;
        public static int TextAppearance_Title = 2131755415;
        public static int Theme_SaleMangeProject = 2131755496;
        public static int bottomSheetStyleWrapper = 2131755752;
        public static int customProgressDialog = 2131755753;
        public static int dialogAnim = 2131755754;

        private style() {
        }
    }

    public static final class styleable {
        public static int CountDownProgress_ProgressText_color = 0;
        public static int CountDownProgress_circFrameColor = 1;
        public static int CountDownProgress_circSolidColor = 2;
        public static int CountDownProgress_progressColor = 3;
        public static int[] CountDownProgress = {R.attr.ProgressText_color, R.attr.circFrameColor, R.attr.circSolidColor, R.attr.progressColor};
        public static int IndicatorView_activeColor = 0;
        public static int IndicatorView_inactiveColor = 1;
        public static int IndicatorView_indicatorSize = 2;
        public static int[] IndicatorView = {R.attr.activeColor, R.attr.inactiveColor, R.attr.indicatorSize};
        public static int MarqueeView_direction = 0;
        public static int MarqueeView_isRepeat = 1;
        public static int MarqueeView_marqueebackground = 2;
        public static int MarqueeView_speed = 3;
        public static int MarqueeView_startPoint = 4;
        public static int MarqueeView_textSize = 5;
        public static int MarqueeView_textcolor = 6;
        public static int[] MarqueeView = {R.attr.direction, R.attr.isRepeat, R.attr.marqueebackground, R.attr.speed, R.attr.startPoint, R.attr.textSize, R.attr.textcolor};
        public static int YRoundelMenu_round_menu_centerColor = 0;
        public static int YRoundelMenu_round_menu_collapsedRadius = 1;
        public static int YRoundelMenu_round_menu_duration = 2;
        public static int YRoundelMenu_round_menu_expandedRadius = 3;
        public static int YRoundelMenu_round_menu_item_anim_delay = 4;
        public static int YRoundelMenu_round_menu_item_width = 5;
        public static int YRoundelMenu_round_menu_roundColor = 6;
        public static int[] YRoundelMenu = {R.attr.round_menu_centerColor, R.attr.round_menu_collapsedRadius, R.attr.round_menu_duration, R.attr.round_menu_expandedRadius, R.attr.round_menu_item_anim_delay, R.attr.round_menu_item_width, R.attr.round_menu_roundColor};

        private styleable() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_provider_paths = 2131886082;
        public static int network_security_config = 2131886083;

        private xml() {
        }
    }
}
