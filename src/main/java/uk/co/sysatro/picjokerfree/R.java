package uk.co.sysatro.picjokerfree;

public final class R {
    public static final class attr {
        public static final int confirm_logout = 0x7f01000c;
        public static final int done_button_background = 0x7f010006;
        public static final int done_button_text = 0x7f010004;
        public static final int extra_fields = 0x7f010001;
        public static final int fetch_user_info = 0x7f01000d;
        public static final int login_text = 0x7f01000e;
        public static final int logout_text = 0x7f01000f;
        public static final int multi_select = 0x7f010007;
        public static final int preset_size = 0x7f010010;
        public static final int radius_in_meters = 0x7f010008;
        public static final int results_limit = 0x7f010009;
        public static final int search_text = 0x7f01000a;
        public static final int show_search_box = 0x7f01000b;
        public static final int show_pictures = 0x7f010000;
        public static final int show_title_bar = 0x7f010002;
        public static final int title_bar_background = 0x7f010005;
        public static final int title_text = 0x7f010003;
    }
    public static final class bool {
        public static final int ga_autoActivityTracking = 0x7f090002;
        public static final int ga_debug = 0x7f090000;
        public static final int ga_reportUncaughtExceptions = 0x7f090001;
    }
    public static final class color {
        public static final int com_facebook_blue = 0x7f060000;
        public static final int com_facebook_loginfragment_connected_shadow_color = 0x7f060002;
        public static final int com_facebook_loginfragment_connected_text_color = 0x7f060001;
        public static final int com_facebook_loginfragment_not_connected_text_color = 0x7f060003;
        public static final int com_facebook_loginview_text_color = 0x7f060004;
        public static final int menu_item_selected = 0x7f060005;
    }
    public static final class dimen {
        public static final int com_facebook_loginfragment_profile_picture_height = 0x7f070001;
        public static final int com_facebook_loginfragment_profile_picture_width = 0x7f070000;
        public static final int com_facebook_loginview_height = 0x7f070007;
        public static final int com_facebook_loginview_padding_bottom = 0x7f070005;
        public static final int com_facebook_loginview_padding_left = 0x7f070002;
        public static final int com_facebook_loginview_padding_right = 0x7f070003;
        public static final int com_facebook_loginview_padding_top = 0x7f070004;
        public static final int com_facebook_loginview_text_size = 0x7f070008;
        public static final int com_facebook_loginview_width = 0x7f070006;
        public static final int com_facebook_profilepictureview_preset_size_large = 0x7f07000b;
        public static final int com_facebook_profilepictureview_preset_size_normal = 0x7f07000a;
        public static final int com_facebook_profilepictureview_preset_size_small = 0x7f070009;
    }
    public static final class drawable {
        public static final int album_cover_unknown = 0x7f020000;
        public static final int apply = 0x7f020001;
        public static final int apply_green = 0x7f020002;
        public static final int arrow = 0x7f020003;
        public static final int background = 0x7f020004;
        public static final int bead = 0x7f020005;
        public static final int beguin = 0x7f020006;
        public static final int blossom = 0x7f020007;
        public static final int blots_grunge = 0x7f020008;
        public static final int bottom = 0x7f020009;
        public static final int brightness = 0x7f02000a;
        public static final int camera = 0x7f02000b;
        public static final int camera_big = 0x7f02000c;
        public static final int camera_screen = 0x7f02000d;
        public static final int cancel = 0x7f02000e;
        public static final int cancel_orange = 0x7f02000f;
        public static final int cancel_text_button = 0x7f020010;
        public static final int cinema_grunge = 0x7f020011;
        public static final int city = 0x7f020012;
        public static final int cloudy_screen = 0x7f020013;
        public static final int coldstars = 0x7f020014;
        public static final int color_change = 0x7f020015;
        public static final int com_facebook_button_check = 0x7f020016;
        public static final int com_facebook_button_check_off = 0x7f020017;
        public static final int com_facebook_button_check_on = 0x7f020018;
        public static final int com_facebook_button_grey_focused = 0x7f020019;
        public static final int com_facebook_button_grey_normal = 0x7f02001a;
        public static final int com_facebook_button_grey_pressed = 0x7f02001b;
        public static final int com_facebook_close = 0x7f02001c;
        public static final int com_facebook_icon = 0x7f02001d;
        public static final int com_facebook_list_divider = 0x7f02001e;
        public static final int com_facebook_list_section_header_background = 0x7f02001f;
        public static final int com_facebook_loginbutton_blue = 0x7f020020;
        public static final int com_facebook_loginbutton_blue_focused = 0x7f020021;
        public static final int com_facebook_loginbutton_blue_normal = 0x7f020022;
        public static final int com_facebook_loginbutton_blue_pressed = 0x7f020023;
        public static final int com_facebook_loginbutton_silver = 0x7f020024;
        public static final int com_facebook_loginfragment_background_gradient = 0x7f020025;
        public static final int com_facebook_logo = 0x7f020026;
        public static final int com_facebook_picker_item_background = 0x7f020027;
        public static final int com_facebook_picker_list_focused = 0x7f020028;
        public static final int com_facebook_picker_list_longpressed = 0x7f020029;
        public static final int com_facebook_picker_list_pressed = 0x7f02002a;
        public static final int com_facebook_picker_list_selector = 0x7f02002b;
        public static final int com_facebook_picker_list_selector_background_transition = 0x7f02002c;
        public static final int com_facebook_picker_list_selector_disabled = 0x7f02002d;
        public static final int com_facebook_picker_top_button = 0x7f02002e;
        public static final int com_facebook_place_default_icon = 0x7f02002f;
        public static final int com_facebook_profile_default_icon = 0x7f020030;
        public static final int com_facebook_profile_picture_blank_portrait = 0x7f020031;
        public static final int com_facebook_profile_picture_blank_square = 0x7f020032;
        public static final int com_facebook_top_background = 0x7f020033;
        public static final int com_facebook_top_button = 0x7f020034;
        public static final int cont_edit = 0x7f020035;
        public static final int contrast = 0x7f020036;
        public static final int copper = 0x7f020037;
        public static final int crop = 0x7f020038;
        public static final int crop_background = 0x7f020039;
        public static final int crop_mark = 0x7f02003a;
        public static final int crop_mark_push = 0x7f02003b;
        public static final int decorate_apply = 0x7f02003c;
        public static final int deep = 0x7f02003d;
        public static final int desire_light = 0x7f02003e;
        public static final int disco = 0x7f02003f;
        public static final int dollar1 = 0x7f020040;
        public static final int dollar15 = 0x7f020041;
        public static final int dollar2 = 0x7f020042;
        public static final int dollar25 = 0x7f020043;
        public static final int dots_grunge = 0x7f020044;
        public static final int drag_button = 0x7f020045;
        public static final int drag_button_pressed = 0x7f020046;
        public static final int drag_button_selector = 0x7f020047;
        public static final int dreams_light = 0x7f020048;
        public static final int drop_shadow = 0x7f020049;
        public static final int effect_rainbow_screen = 0x7f02004a;
        public static final int ether_light = 0x7f02004b;
        public static final int facebook = 0x7f02004c;
        public static final int facebook_albums_icon = 0x7f02004d;
        public static final int facebook_big = 0x7f02004e;
        public static final int finish = 0x7f02004f;
        public static final int fish = 0x7f020050;
        public static final int flip_h = 0x7f020051;
        public static final int flip_v = 0x7f020052;
        public static final int fly_light = 0x7f020053;
        public static final int gallery = 0x7f020054;
        public static final int gallery_big = 0x7f020055;
        public static final int gallery_list_selector = 0x7f020056;
        public static final int golden = 0x7f020057;
        public static final int group_button = 0x7f020058;
        public static final int group_button_pressed = 0x7f020059;
        public static final int group_correction_background = 0x7f02005a;
        public static final int group_decorate_background = 0x7f02005b;
        public static final int group_item_background = 0x7f02005c;
        public static final int group_montage_background = 0x7f02005d;
        public static final int group_source_background = 0x7f02005e;
        public static final int hand_scale = 0x7f02005f;
        public static final int happiness = 0x7f020060;
        public static final int home = 0x7f020061;
        public static final int hue = 0x7f020062;
        public static final int hue_seek_bar_background = 0x7f020063;
        public static final int ic_launcher = 0x7f020064;
        public static final int icon = 0x7f020065;
        public static final int left = 0x7f020066;
        public static final int loading = 0x7f020067;
        public static final int lock = 0x7f020068;
        public static final int logo_center = 0x7f020069;
        public static final int logo_ring = 0x7f02006a;
        public static final int love = 0x7f02006b;
        public static final int love_light = 0x7f02006c;
        public static final int luck = 0x7f02006d;
        public static final int magic_light = 0x7f02006e;
        public static final int montage = 0x7f02006f;
        public static final int moon = 0x7f020070;
        public static final int night_light = 0x7f020071;
        public static final int no_image = 0x7f020072;
        public static final int opacity = 0x7f020073;
        public static final int orientation = 0x7f020074;
        public static final int painter_grunge = 0x7f020075;
        public static final int passion = 0x7f020076;
        public static final int post_facebook = 0x7f020077;
        public static final int post_text_button = 0x7f020078;
        public static final int qudra_grunge = 0x7f020079;
        public static final int rain = 0x7f02007a;
        public static final int rain_light = 0x7f02007b;
        public static final int rate_us = 0x7f02007c;
        public static final int remember_grunge = 0x7f02007d;
        public static final int remove = 0x7f02007e;
        public static final int reuse_image_border = 0x7f02007f;
        public static final int right = 0x7f020080;
        public static final int rock_grunge = 0x7f020081;
        public static final int rotate_minuse_90 = 0x7f020082;
        public static final int rotate_plus_90 = 0x7f020083;
        public static final int saturation = 0x7f020084;
        public static final int save = 0x7f020085;
        public static final int scale_normal = 0x7f020086;
        public static final int scale_touch = 0x7f020087;
        public static final int seek_bar_background = 0x7f020088;
        public static final int seekbar_thumb = 0x7f020089;
        public static final int select_photo_from = 0x7f02008a;
        public static final int select_photo_from_big = 0x7f02008b;
        public static final int sensitive_grunge = 0x7f02008c;
        public static final int setting_cancel_button = 0x7f02008d;
        public static final int setting_ok_button = 0x7f02008e;
        public static final int share = 0x7f02008f;
        public static final int silent_grunge = 0x7f020090;
        public static final int snow_light = 0x7f020091;
        public static final int softlight_light = 0x7f020092;
        public static final int space_light = 0x7f020093;
        public static final int starway = 0x7f020094;
        public static final int street = 0x7f020095;
        public static final int sweet_light = 0x7f020096;
        public static final int sweetlove = 0x7f020097;
        public static final int sweetnight = 0x7f020098;
        public static final int tinsel_gray_screen = 0x7f020099;
        public static final int tinsel_green_screen = 0x7f02009a;
        public static final int tinsel_yellow_gray = 0x7f02009b;
        public static final int top = 0x7f02009c;
        public static final int trash = 0x7f02009d;
        public static final int trinity_light = 0x7f02009e;
        public static final int truth_grunge = 0x7f02009f;
        public static final int vintage_grunge = 0x7f0200a0;
        public static final int wall_grunge = 0x7f0200a1;
        public static final int welcome = 0x7f0200a2;
        public static final int white_button = 0x7f0200a3;
        public static final int winter_grunge = 0x7f0200a4;
    }
    public static final class id {
        public static final int Red = 0x7f05006e;
        public static final int a = 0x7f05007a;
        public static final int action_bar = 0x7f050092;
        public static final int action_bar_arrow = 0x7f050093;
        public static final int activityContainer = 0x7f050003;
        public static final int add = 0x7f050069;
        public static final int add_template = 0x7f050008;
        public static final int advert = 0x7f05008f;
        public static final int album_description = 0x7f05000c;
        public static final int album_image = 0x7f050009;
        public static final int album_name = 0x7f05000a;
        public static final int album_size = 0x7f05000b;
        public static final int albums_list = 0x7f05000d;
        public static final int alpha = 0x7f050071;
        public static final int alteration = 0x7f05006b;
        public static final int background = 0x7f050099;
        public static final int bead1 = 0x7f050025;
        public static final int bead2 = 0x7f050027;
        public static final int bead3 = 0x7f050029;
        public static final int bead4 = 0x7f05002b;
        public static final int bead5 = 0x7f05002d;
        public static final int bead6 = 0x7f05002f;
        public static final int bead7 = 0x7f050031;
        public static final int bead8 = 0x7f050033;
        public static final int bead9 = 0x7f050035;
        public static final int billing_widget = 0x7f050065;
        public static final int blue = 0x7f050070;
        public static final int bound = 0x7f0500ce;
        public static final int brightness = 0x7f050078;
        public static final int brightness_button = 0x7f0500c0;
        public static final int brightness_seek_bar = 0x7f0500c4;
        public static final int button1 = 0x7f0500a1;
        public static final int button_apply = 0x7f050052;
        public static final int button_cancel = 0x7f0500c2;
        public static final int button_ok = 0x7f0500c8;
        public static final int cache_size = 0x7f050022;
        public static final int cache_size1 = 0x7f050024;
        public static final int cache_size2 = 0x7f050026;
        public static final int cache_size3 = 0x7f050028;
        public static final int cache_size4 = 0x7f05002a;
        public static final int cache_size5 = 0x7f05002c;
        public static final int cache_size6 = 0x7f05002e;
        public static final int cache_size7 = 0x7f050030;
        public static final int cache_size8 = 0x7f050032;
        public static final int cache_size9 = 0x7f050034;
        public static final int cache_widget = 0x7f05009f;
        public static final int camera_button = 0x7f0500cc;
        public static final int cancel = 0x7f050021;
        public static final int change_cache_size = 0x7f050023;
        public static final int clear = 0x7f050038;
        public static final int com_facebook_loginfragment_login_button = 0x7f05003f;
        public static final int com_facebook_loginfragment_logo_image = 0x7f05003d;
        public static final int com_facebook_loginfragment_profile_name = 0x7f05003e;
        public static final int com_facebook_picker_activity_circle = 0x7f05003c;
        public static final int com_facebook_picker_checkbox = 0x7f050041;
        public static final int com_facebook_picker_checkbox_stub = 0x7f050045;
        public static final int com_facebook_picker_divider = 0x7f050049;
        public static final int com_facebook_picker_done_button = 0x7f050048;
        public static final int com_facebook_picker_image = 0x7f050042;
        public static final int com_facebook_picker_list_section_header = 0x7f050046;
        public static final int com_facebook_picker_list_view = 0x7f05003b;
        public static final int com_facebook_picker_profile_pic_stub = 0x7f050043;
        public static final int com_facebook_picker_row_activity_circle = 0x7f050040;
        public static final int com_facebook_picker_title = 0x7f050044;
        public static final int com_facebook_picker_title_bar = 0x7f05004b;
        public static final int com_facebook_picker_title_bar_stub = 0x7f05004a;
        public static final int com_facebook_picker_top_bar = 0x7f050047;
        public static final int com_facebook_placepickerfragment_search_box_stub = 0x7f05004c;
        public static final int container = 0x7f05000e;
        public static final int continue_button = 0x7f0500b8;
        public static final int continue_editing = 0x7f05009c;
        public static final int contrast = 0x7f050076;
        public static final int contrast_button = 0x7f0500c1;
        public static final int contrast_seek_bar = 0x7f0500c3;
        public static final int correction = 0x7f0500a6;
        public static final int correction_fragment = 0x7f050051;
        public static final int crop = 0x7f050056;
        public static final int cropContainer = 0x7f050059;
        public static final int crop_button = 0x7f05005c;
        public static final int crop_fragment = 0x7f050054;
        public static final int crop_fragment2 = 0x7f050058;
        public static final int crop_panel = 0x7f05005a;
        public static final int decorate = 0x7f0500a5;
        public static final int decorate_fragment = 0x7f050061;
        public static final int delBrigtness = 0x7f05007b;
        public static final int delcontarst = 0x7f05007c;
        public static final int drag_button = 0x7f050068;
        public static final int drag_gallery_panel = 0x7f050064;
        public static final int drag_line = 0x7f050067;
        public static final int e1 = 0x7f050004;
        public static final int e2 = 0x7f050005;
        public static final int e3 = 0x7f050006;
        public static final int effect_grid = 0x7f050066;
        public static final int effect_image = 0x7f05007e;
        public static final int effect_item = 0x7f05007d;
        public static final int effect_locked = 0x7f05007f;
        public static final int effect_pager = 0x7f0500ac;
        public static final int effect_preview_image = 0x7f050080;
        public static final int example = 0x7f05009a;
        public static final int exit = 0x7f05003a;
        public static final int facebook_button = 0x7f0500ca;
        public static final int facebook_posts_offer_widget = 0x7f0500b4;
        public static final int facebook_save_button = 0x7f0500ba;
        public static final int flip_button = 0x7f0500bc;
        public static final int flip_horizontal = 0x7f05008d;
        public static final int flip_panel = 0x7f050063;
        public static final int flip_vertical = 0x7f05008e;
        public static final int fliph = 0x7f050072;
        public static final int flipv = 0x7f050073;
        public static final int folder_button = 0x7f0500cb;
        public static final int galleries_panel = 0x7f050091;
        public static final int galleries_panel_container = 0x7f05005e;
        public static final int gallery_pager = 0x7f050090;
        public static final int get = 0x7f05006a;
        public static final int get_result = 0x7f050007;
        public static final int green = 0x7f05006f;
        public static final int group_icon = 0x7f050097;
        public static final int group_name = 0x7f050098;
        public static final int group_panel_container = 0x7f0500b1;
        public static final int groups_grid = 0x7f05009e;
        public static final int hand_scale = 0x7f050062;
        public static final int hue_button = 0x7f0500bd;
        public static final int hue_seek_bar = 0x7f0500c6;
        public static final int icon = 0x7f050095;
        public static final int image = 0x7f05009b;
        public static final int imageView1 = 0x7f0500a2;
        public static final int large = 0x7f050002;
        public static final int load_all = 0x7f050039;
        public static final int loading = 0x7f050053;
        public static final int loading_widget = 0x7f050094;
        public static final int logo1 = 0x7f0500cf;
        public static final int logo2 = 0x7f0500d0;
        public static final int memory_save_button = 0x7f0500b9;
        public static final int memory_used = 0x7f050037;
        public static final int montage = 0x7f0500a4;
        public static final int name = 0x7f050096;
        public static final int normal = 0x7f050001;
        public static final int offer_congratulation = 0x7f0500b5;
        public static final int ok_button = 0x7f0500aa;
        public static final int opacity_button = 0x7f0500bf;
        public static final int opacity_seek_bar = 0x7f0500c5;
        public static final int original = 0x7f0500a3;
        public static final int photo_image = 0x7f0500a7;
        public static final int photos_grid = 0x7f0500a8;
        public static final int picker_fragment = 0x7f0500a9;
        public static final int picker_subtitle = 0x7f05004e;
        public static final int post = 0x7f050088;
        public static final int preview_container = 0x7f05008b;
        public static final int preview_image = 0x7f050089;
        public static final int preview_name = 0x7f05008a;
        public static final int preview_panel = 0x7f05008c;
        public static final int previous_generated = 0x7f0500ad;
        public static final int previous_generated_border = 0x7f0500ae;
        public static final int purchase1_button = 0x7f050019;
        public static final int purchase1_text = 0x7f05001a;
        public static final int purchase2_button = 0x7f05001b;
        public static final int purchase2_text = 0x7f05001c;
        public static final int purchase3_button = 0x7f05001d;
        public static final int purchase3_text = 0x7f05001e;
        public static final int purchase4_button = 0x7f05001f;
        public static final int purchase4_text = 0x7f050020;
        public static final int rate_us = 0x7f0500af;
        public static final int rate_us_congratulation = 0x7f0500b6;
        public static final int rate_us_widget = 0x7f0500b3;
        public static final int remove = 0x7f050074;
        public static final int result_image = 0x7f0500b2;
        public static final int rgb = 0x7f050079;
        public static final int rotateP = 0x7f050055;
        public static final int rotateS = 0x7f050057;
        public static final int rotate_left_button = 0x7f05005b;
        public static final int rotate_right_button = 0x7f05005d;
        public static final int saturation_button = 0x7f0500be;
        public static final int saturation_seek_bar = 0x7f0500c7;
        public static final int save_panel_container = 0x7f0500b0;
        public static final int scroll_view = 0x7f05000f;
        public static final int search_box = 0x7f05004d;
        public static final int seek_bar = 0x7f050036;
        public static final int select_photo_button = 0x7f0500c9;
        public static final int setting_panel = 0x7f05004f;
        public static final int share_button = 0x7f0500bb;
        public static final int slider_panel = 0x7f050050;
        public static final int small = 0x7f050000;
        public static final int source_panel = 0x7f0500b7;
        public static final int source_panel_container = 0x7f0500ab;
        public static final int splash_screen = 0x7f0500cd;
        public static final int sub_galleries_panel_container = 0x7f050060;
        public static final int sub_top_panel = 0x7f05005f;
        public static final int text = 0x7f0500a0;
        public static final int text0 = 0x7f050011;
        public static final int text02 = 0x7f050012;
        public static final int text03 = 0x7f050013;
        public static final int text1 = 0x7f050014;
        public static final int text10 = 0x7f050087;
        public static final int text2 = 0x7f050015;
        public static final int text3 = 0x7f050016;
        public static final int text4 = 0x7f050018;
        public static final int text41 = 0x7f050081;
        public static final int text42 = 0x7f050082;
        public static final int text5 = 0x7f050083;
        public static final int text7 = 0x7f050084;
        public static final int text8 = 0x7f050085;
        public static final int text9 = 0x7f050086;
        public static final int textView = 0x7f050075;
        public static final int textView2 = 0x7f050077;
        public static final int toolbar = 0x7f05006d;
        public static final int toolbar_button = 0x7f05006c;
        public static final int top = 0x7f05009d;
        public static final int use_unlock = 0x7f050017;
        public static final int wrapper = 0x7f050010;
    }
    public static final class layout {
        public static final int action_activity = 0x7f030000;
        public static final int albums_item = 0x7f030001;
        public static final int albums_layout = 0x7f030002;
        public static final int alteration = 0x7f030003;
        public static final int billing_widget = 0x7f030004;
        public static final int cache_widget = 0x7f030005;
        public static final int com_facebook_friendpickerfragment = 0x7f030006;
        public static final int com_facebook_loginfragment = 0x7f030007;
        public static final int com_facebook_picker_activity_circle_row = 0x7f030008;
        public static final int com_facebook_picker_checkbox = 0x7f030009;
        public static final int com_facebook_picker_image = 0x7f03000a;
        public static final int com_facebook_picker_list_row = 0x7f03000b;
        public static final int com_facebook_picker_list_section_header = 0x7f03000c;
        public static final int com_facebook_picker_search_box = 0x7f03000d;
        public static final int com_facebook_picker_title_bar = 0x7f03000e;
        public static final int com_facebook_picker_title_bar_stub = 0x7f03000f;
        public static final int com_facebook_placepickerfragment = 0x7f030010;
        public static final int com_facebook_placepickerfragment_list_row = 0x7f030011;
        public static final int correction_layout = 0x7f030012;
        public static final int crop = 0x7f030013;
        public static final int crop_fragment = 0x7f030014;
        public static final int crop_layout = 0x7f030015;
        public static final int crop_panel = 0x7f030016;
        public static final int decorate_fragment = 0x7f030017;
        public static final int decorate_layout = 0x7f030018;
        public static final int drag_gallery_panel = 0x7f030019;
        public static final int edit_effect = 0x7f03001a;
        public static final int effect_item = 0x7f03001b;
        public static final int effect_preview = 0x7f03001c;
        public static final int facebook_posts_offer_widget = 0x7f03001d;
        public static final int filter_preview_item = 0x7f03001e;
        public static final int filter_preview_panel = 0x7f03001f;
        public static final int filters_layout = 0x7f030020;
        public static final int flip_panel = 0x7f030021;
        public static final int galleries_layout = 0x7f030022;
        public static final int galleries_panel = 0x7f030023;
        public static final int gallery = 0x7f030024;
        public static final int gallery_panel_item = 0x7f030025;
        public static final int group_button = 0x7f030026;
        public static final int group_item = 0x7f030027;
        public static final int group_item1 = 0x7f030028;
        public static final int group_item_source = 0x7f030029;
        public static final int group_panel = 0x7f03002a;
        public static final int group_panel_item = 0x7f03002b;
        public static final int groups = 0x7f03002c;
        public static final int loading_widget = 0x7f03002d;
        public static final int main = 0x7f03002e;
        public static final int new_filters_preview_panel = 0x7f03002f;
        public static final int new_groups = 0x7f030030;
        public static final int photo_item = 0x7f030031;
        public static final int photos_layout = 0x7f030032;
        public static final int pickers = 0x7f030033;
        public static final int post_congratulation = 0x7f030034;
        public static final int preview_layout = 0x7f030035;
        public static final int rate_us_congratulation = 0x7f030036;
        public static final int rate_us_offer_widget = 0x7f030037;
        public static final int result_layout = 0x7f030038;
        public static final int save_panel = 0x7f030039;
        public static final int settings_panel = 0x7f03003a;
        public static final int slider_panel = 0x7f03003b;
        public static final int source_layout = 0x7f03003c;
        public static final int source_panel = 0x7f03003d;
        public static final int splashscreen = 0x7f03003e;
        public static final int sub_galleries_panel = 0x7f03003f;
        public static final int sub_gallery_panel_item = 0x7f030040;
    }
    public static final class string {
        public static final int admob_id = 0x7f040050;
        public static final int albums = 0x7f04004a;
        public static final int app_id = 0x7f040042;
        public static final int app_name = 0x7f040000;
        public static final int brightness = 0x7f040065;
        public static final int cache_size = 0x7f04006e;
        public static final int camera_failed = 0x7f04004d;
        public static final int clear = 0x7f040072;
        public static final int color_change = 0x7f040060;
        public static final int com_facebook_choose_friends = 0x7f040010;
        public static final int com_facebook_dialogloginactivity_ok_button = 0x7f040001;
        public static final int com_facebook_loginfragment_log_in_button = 0x7f040009;
        public static final int com_facebook_loginfragment_logged_in = 0x7f04000a;
        public static final int com_facebook_loginfragment_not_logged_in = 0x7f04000b;
        public static final int com_facebook_loginview_cancel_action = 0x7f040007;
        public static final int com_facebook_loginview_log_in_button = 0x7f040003;
        public static final int com_facebook_loginview_log_out_action = 0x7f040006;
        public static final int com_facebook_loginview_log_out_button = 0x7f040002;
        public static final int com_facebook_loginview_logged_in_as = 0x7f040004;
        public static final int com_facebook_loginview_logged_in_using_facebook = 0x7f040005;
        public static final int com_facebook_logo_content_description = 0x7f040008;
        public static final int com_facebook_nearby = 0x7f040011;
        public static final int com_facebook_picker_done_button_text = 0x7f04000f;
        public static final int com_facebook_placepicker_subtitle_catetory_only_format = 0x7f04000d;
        public static final int com_facebook_placepicker_subtitle_format = 0x7f04000c;
        public static final int com_facebook_placepicker_subtitle_were_here_only_format = 0x7f04000e;
        public static final int congratulations = 0x7f04003b;
        public static final int connection_problem = 0x7f040030;
        public static final int connection_problems = 0x7f04004b;
        public static final int contrast = 0x7f040062;
        public static final int correction = 0x7f040069;
        public static final int crop = 0x7f04006c;
        public static final int decorate = 0x7f040068;
        public static final int empty_album = 0x7f04004c;
        public static final int enable_default_send_application = 0x7f040053;
        public static final int error_dialog_button_text = 0x7f040044;
        public static final int error_dialog_title = 0x7f040043;
        public static final int exit = 0x7f040074;
        public static final int facebook = 0x7f040037;
        public static final int facebook_posts_offer_finished = 0x7f040032;
        public static final int filters = 0x7f04006b;
        public static final int finish = 0x7f04006d;
        public static final int free_unlock = 0x7f040039;
        public static final int free_unlocks = 0x7f040020;
        public static final int ga_trackingId = 0x7f040013;
        public static final int get_1_unlocks = 0x7f040024;
        public static final int get_30_unlocks = 0x7f040028;
        public static final int get_3_unlocks = 0x7f040026;
        public static final int get_source_error = 0x7f040054;
        public static final int have_used_item = 0x7f04002c;
        public static final int have_used_items = 0x7f04002b;
        public static final int home = 0x7f04006a;
        public static final int image_process_error = 0x7f040055;
        public static final int image_sent = 0x7f04004e;
        public static final int limited_time = 0x7f04003a;
        public static final int load_all = 0x7f040073;
        public static final int load_resources_error = 0x7f04005e;
        public static final int loading0 = 0x7f040056;
        public static final int loading1 = 0x7f040057;
        public static final int loading2 = 0x7f040058;
        public static final int loading3 = 0x7f040059;
        public static final int locked_galleries = 0x7f04002d;
        public static final int locked_gallery = 0x7f04002e;
        public static final int max_memory = 0x7f040070;
        public static final int mb_used = 0x7f040071;
        public static final int min_memory = 0x7f04006f;
        public static final int montage = 0x7f040067;
        public static final int no_enough_credits = 0x7f040031;
        public static final int no_name = 0x7f040049;
        public static final int no_unlocks = 0x7f04002a;
        public static final int not_licensed = 0x7f040051;
        public static final int of_your_masterpieces = 0x7f040035;
        public static final int ok = 0x7f040052;
        public static final int on = 0x7f040036;
        public static final int opacity = 0x7f040064;
        public static final int orientation = 0x7f040063;
        public static final int original = 0x7f040066;
        public static final int photo = 0x7f040012;
        public static final int plus_unlock = 0x7f04003d;
        public static final int post = 0x7f040033;
        public static final int post_another = 0x7f040034;
        public static final int processing0 = 0x7f04005a;
        public static final int processing1 = 0x7f04005b;
        public static final int processing2 = 0x7f04005c;
        public static final int processing3 = 0x7f04005d;
        public static final int public_key = 0x7f04004f;
        public static final int purchase1 = 0x7f04003e;
        public static final int purchase2 = 0x7f04003f;
        public static final int purchase3 = 0x7f040040;
        public static final int purchase4 = 0x7f040041;
        public static final int remove = 0x7f04005f;
        public static final int remove_commercial = 0x7f040025;
        public static final int remove_stamp = 0x7f040027;
        public static final int saturation = 0x7f040061;
        public static final int save_failed = 0x7f040046;
        public static final int save_ok = 0x7f040045;
        public static final int send_failed = 0x7f040048;
        public static final int send_ok = 0x7f040047;
        public static final int thanks = 0x7f04003c;
        public static final int to_get = 0x7f040038;
        public static final int uk_co_sysatro_picjoker_decorate_CropActivity = 0x7f04001c;
        public static final int uk_co_sysatro_picjoker_decorate_DecorateActivity = 0x7f04001e;
        public static final int uk_co_sysatro_picjoker_facebook_AlbumsActivity = 0x7f040015;
        public static final int uk_co_sysatro_picjoker_facebook_PhotosActivity = 0x7f040017;
        public static final int uk_co_sysatro_picjoker_facebook_PickerActivity = 0x7f040014;
        public static final int uk_co_sysatro_picjoker_group_NewGroupsActivity = 0x7f040016;
        public static final int uk_co_sysatro_picjoker_montage_gallery_GalleriesActivity = 0x7f040019;
        public static final int uk_co_sysatro_picjoker_montage_preview_PreviewActivity = 0x7f04001a;
        public static final int uk_co_sysatro_picjoker_photocorrection_PhotoCorrectionActivity = 0x7f040018;
        public static final int uk_co_sysatro_picjoker_result_ResultActivity = 0x7f04001b;
        public static final int uk_co_sysatro_picjoker_source_SourceActivity = 0x7f04001d;
        public static final int unlock_all_galleries = 0x7f040029;
        public static final int unlock_all_items = 0x7f040022;
        public static final int unlock_all_items_in_galleries = 0x7f040023;
        public static final int unlocks = 0x7f040021;
        public static final int use_one_unlock = 0x7f04002f;
        public static final int you_have = 0x7f04001f;
    }
    public static final class style {
        public static final int com_facebook_loginview_default_style = 0x7f080000;
        public static final int com_facebook_loginview_silver_style = 0x7f080001;
    }
    public static final class styleable {
        /** 
         @attr name uk.co.sysatro.picjokerfree:multi_select
        */
        public static final int[] com_facebook_friend_picker_fragment = {
            0x7f010007
        };
        public static final int com_facebook_friend_picker_fragment_multi_select = 0;
        /** 
         @attr name uk.co.sysatro.picjokerfree:confirm_logout
         @attr name uk.co.sysatro.picjokerfree:fetch_user_info
         @attr name uk.co.sysatro.picjokerfree:login_text
         @attr name uk.co.sysatro.picjokerfree:logout_text
        */
        public static final int[] com_facebook_login_view = {
            0x7f01000c,
            0x7f01000d,
            0x7f01000e,
            0x7f01000f
        };
        public static final int com_facebook_login_view_confirm_logout = 0;
        public static final int com_facebook_login_view_fetch_user_info = 1;
        public static final int com_facebook_login_view_login_text = 2;
        public static final int com_facebook_login_view_logout_text = 3;
        /** 
         @attr name uk.co.sysatro.picjokerfree:show_pictures
         @attr name uk.co.sysatro.picjokerfree:extra_fields
         @attr name uk.co.sysatro.picjokerfree:show_title_bar
         @attr name uk.co.sysatro.picjokerfree:title_text
         @attr name uk.co.sysatro.picjokerfree:done_button_text
         @attr name uk.co.sysatro.picjokerfree:title_bar_background
         @attr name uk.co.sysatro.picjokerfree:done_button_background
        */
        public static final int[] com_facebook_picker_fragment = {
            0x7f010000,
            0x7f010001,
            0x7f010002,
            0x7f010003,
            0x7f010004,
            0x7f010005,
            0x7f010006
        };
        public static final int com_facebook_picker_fragment_done_button_background = 6;
        public static final int com_facebook_picker_fragment_done_button_text = 4;
        public static final int com_facebook_picker_fragment_extra_fields = 1;
        public static final int com_facebook_picker_fragment_show_pictures = 0;
        public static final int com_facebook_picker_fragment_show_title_bar = 2;
        public static final int com_facebook_picker_fragment_title_bar_background = 5;
        public static final int com_facebook_picker_fragment_title_text = 3;
        /** 
         @attr name uk.co.sysatro.picjokerfree:radius_in_meters
         @attr name uk.co.sysatro.picjokerfree:results_limit
         @attr name uk.co.sysatro.picjokerfree:search_text
         @attr name uk.co.sysatro.picjokerfree:show_search_box
        */
        public static final int[] com_facebook_place_picker_fragment = {
            0x7f010008,
            0x7f010009,
            0x7f01000a,
            0x7f01000b
        };
        public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
        public static final int com_facebook_place_picker_fragment_results_limit = 1;
        public static final int com_facebook_place_picker_fragment_search_text = 2;
        public static final int com_facebook_place_picker_fragment_show_search_box = 3;
        /** 
         @attr name uk.co.sysatro.picjokerfree:preset_size
        */
        public static final int[] com_facebook_profile_picture_view = {
            0x7f010010
        };
        public static final int com_facebook_profile_picture_view_preset_size = 0;
    };
}
