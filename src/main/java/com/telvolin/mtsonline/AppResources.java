/*
 * Holds integer constants in two nested classes. Id maps names to int identifiers. Styleable pairs
 * int arrays with index constants that pick positions inside those arrays. The only executable
 * code is a static initializer in Id, which assigns four fields when Id is first initialised.
 * Constants are listed alphabetically by name, but their values follow no such order, so nothing
 * should assume that neighbouring names carry neighbouring values.
 */
package com.telvolin.mtsonline;

/**
 * Has only static members and nested classes, and callers reach the constants through the nested
 * class, e.g. AppResources.Id.login.
 */
public final class AppResources {
    /**
     * Each field is a public static final int whose value has the high half 0x7f0d. Values differ
     * only in the low 16 bits, from 0x0000 (advanced_customurl_ed) to 0x015d
     * (select_action_menu_web_search). All but four fields are initialised inline with constant
     * expressions, so they are compile-time constants.
     */
    public static final class Id {
        /**
         * Lowest value in the class; the advanced_ names that follow run consecutively from
         * 0x7f0d0000 to 0x7f0d0008.
         */
        public static final int advanced_customurl_ed=0x7f0d0000;
        public static final int advanced_customurlview=0x7f0d0001;
        public static final int advanced_customwebkit=0x7f0d0002;
        public static final int advanced_save=0x7f0d0003;
        /**
         * The digit in the name is not the low part of the value: advanced_urltype_0 is
         * 0x7f0d0004. Adding n to it gives advanced_urltype_n for n from 0 to 2 only because these
         * three values happen to be consecutive.
         */
        public static final int advanced_urltype_0=0x7f0d0004;
        public static final int advanced_urltype_1=0x7f0d0005;
        public static final int advanced_urltype_2=0x7f0d0006;
        public static final int advanced_webkittype_0=0x7f0d0007;
        public static final int advanced_webkittype_1=0x7f0d0008;
        /**
         * The advancedadmin_ names continue the same run, from 0x7f0d0009 to 0x7f0d000f.
         */
        public static final int advancedadmin_recyclerview=0x7f0d0009;
        public static final int advancedadmin_recyclerview2=0x7f0d000a;
        public static final int advancedadmin_search=0x7f0d000b;
        public static final int advancedadmin_tab1=0x7f0d000c;
        public static final int advancedadmin_tab1_content=0x7f0d000d;
        public static final int advancedadmin_tab2=0x7f0d000e;
        public static final int advancedadmin_tab2_content=0x7f0d000f;
        public static final int alert_edit=0x7f0d0010;
        public static final int alert_msg=0x7f0d0011;
        public static final int alert_negativebutton=0x7f0d0012;
        public static final int alert_positivebutton=0x7f0d0013;
        public static final int alert_title=0x7f0d0014;
        /**
         * Sorted right after alert_title (0x7f0d0014) yet far away in value. It belongs to the run
         * from hour to year further down, which shows that order by name is not order by value.
         */
        public static final int ampm=0x7f0d014d;
        public static final int arrow_image=0x7f0d0154;
        /**
         * These two autofill names have adjacent values, 0x012f and 0x0130, in the high block of
         * the range.
         */
        public static final int autofill_keyboard_accessory_item_label=0x7f0d012f;
        public static final int autofill_keyboard_accessory_item_sublabel=0x7f0d0130;
        public static final int bottom_left_rl=0x7f0d0015;
        public static final int bottom_right_rl=0x7f0d0016;
        public static final int btn_delete=0x7f0d0017;
        public static final int btn_starttest=0x7f0d0018;
        public static final int btn_update=0x7f0d0019;
        public static final int camera_sv=0x7f0d001a;
        public static final int camera_takepicture=0x7f0d001b;
        /**
         * Sorted before candidateinfolist_item_tv but one higher in value (0x0132 against 0x0131).
         */
        public static final int candidateinfolist_item_btn=0x7f0d0132;
        public static final int candidateinfolist_item_tv=0x7f0d0131;
        /**
         * Every candidatelist_ name from here to candidatelist_tvaz runs consecutively from 0x001c
         * to 0x0032. Within this group, alphabetical order and value order agree.
         */
        public static final int candidatelist_cancel=0x7f0d001c;
        public static final int candidatelist_header2_msg=0x7f0d001d;
        public static final int candidatelist_header2_pbar=0x7f0d001e;
        public static final int candidatelist_header_lly=0x7f0d001f;
        public static final int candidatelist_item_az=0x7f0d0020;
        public static final int candidatelist_item_content=0x7f0d0021;
        public static final int candidatelist_item_header=0x7f0d0022;
        public static final int candidatelist_item_img=0x7f0d0023;
        public static final int candidatelist_item_name=0x7f0d0024;
        public static final int candidatelist_item_num=0x7f0d0025;
        public static final int candidatelist_leftfragment=0x7f0d0026;
        public static final int candidatelist_listview=0x7f0d0027;
        public static final int candidatelist_marker=0x7f0d0028;
        public static final int candidatelist_markerlly=0x7f0d0029;
        public static final int candidatelist_markers=0x7f0d002a;
        public static final int candidatelist_rightdetails=0x7f0d002b;
        public static final int candidatelist_search_clear=0x7f0d002c;
        public static final int candidatelist_search_content=0x7f0d002d;
        public static final int candidatelist_search_icon=0x7f0d002e;
        public static final int candidatelist_search_lly=0x7f0d002f;
        public static final int candidatelist_searchlistview=0x7f0d0030;
        public static final int candidatelist_searchnoresult=0x7f0d0031;
        public static final int candidatelist_tvaz=0x7f0d0032;
        public static final int candidatephoto_candidatenum=0x7f0d0033;
        public static final int candidatephoto_confirm=0x7f0d0034;
        public static final int candidatephoto_name=0x7f0d0035;
        public static final int candidatephoto_photo=0x7f0d0036;
        public static final int candidateselect_popup_back=0x7f0d0037;
        /**
         * The status and statustv triples are each consecutive. A status constant and the statustv
         * constant with the same digit differ by 3, e.g. 0x0038 and 0x003b.
         */
        public static final int candidateselect_status0=0x7f0d0038;
        public static final int candidateselect_status1=0x7f0d0039;
        public static final int candidateselect_status2=0x7f0d003a;
        public static final int candidateselect_statustv0=0x7f0d003b;
        public static final int candidateselect_statustv1=0x7f0d003c;
        public static final int candidateselect_statustv2=0x7f0d003d;
        /**
         * The candidateuploadphoto_ names take the next five values, 0x003e to 0x0042, continuing
         * straight on from the candidateselect_ block.
         */
        public static final int candidateuploadphoto_llyfailure=0x7f0d003e;
        public static final int candidateuploadphoto_llysuccess=0x7f0d003f;
        public static final int candidateuploadphoto_progressbar=0x7f0d0040;
        public static final int candidateuploadphoto_progresslly=0x7f0d0041;
        public static final int candidateuploadphoto_reupload=0x7f0d0042;
        public static final int change_logo=0x7f0d0043;
        public static final int change_logo_title=0x7f0d0044;
        public static final int color_button_swatch=0x7f0d0157;
        public static final int color_picker_advanced=0x7f0d0137;
        public static final int color_picker_simple=0x7f0d0138;
        /**
         * date_picker (0x013e) and time_picker (0x013f) are adjacent in value though far apart by
         * name. The date_time_suggestion names follow them at 0x0140 to 0x0142.
         */
        public static final int date_picker=0x7f0d013e;
        public static final int date_time_suggestion=0x7f0d0140;
        /**
         * The label constant is 0x0142, one above the value constant at 0x0141, although it sorts
         * first.
         */
        public static final int date_time_suggestion_label=0x7f0d0142;
        public static final int date_time_suggestion_value=0x7f0d0141;
        public static final int default_gov=0x7f0d0045;
        public static final int discipline_img=0x7f0d0046;
        public static final int disciplinepercent=0x7f0d0047;
        public static final int download_downinfo=0x7f0d0048;
        public static final int download_progress=0x7f0d0049;
        public static final int download_progressbar=0x7f0d004a;
        /**
         * The four dropdown_ names below label_wrapper run 0x0143 to 0x0146 in the order
         * label_wrapper, label, sublabel, icon. dropdown_popup_window stands apart at 0x004b.
         */
        public static final int dropdown_icon=0x7f0d0146;
        public static final int dropdown_label=0x7f0d0144;
        public static final int dropdown_label_wrapper=0x7f0d0143;
        public static final int dropdown_popup_window=0x7f0d004b;
        public static final int dropdown_sublabel=0x7f0d0145;
        /**
         * editDate (0x004c) and editTime (0x004d) sit directly below the edittext_ run.
         */
        public static final int editDate=0x7f0d004c;
        public static final int editTime=0x7f0d004d;
        /**
         * The eight edittext_ values are consecutive, so edittext_0n equals 0x7f0d004d + n for n
         * from 1 to 8. That base, 0x7f0d004d, is itself editTime, so no constant names the base
         * alone.
         */
        public static final int edittext_01=0x7f0d004e;
        public static final int edittext_02=0x7f0d004f;
        public static final int edittext_03=0x7f0d0050;
        public static final int edittext_04=0x7f0d0051;
        public static final int edittext_05=0x7f0d0052;
        public static final int edittext_06=0x7f0d0053;
        public static final int edittext_07=0x7f0d0054;
        public static final int edittext_08=0x7f0d0055;
        public static final int email=0x7f0d012b;
        public static final int finishedNum=0x7f0d0056;
        public static final int floatball_touch=0x7f0d0057;
        public static final int formname=0x7f0d0058;
        public static final int formstartime=0x7f0d0059;
        public static final int gradient=0x7f0d0135;
        public static final int gradient_border=0x7f0d0134;
        public static final int historylist_listview=0x7f0d005a;
        public static final int historysubject_leftlly=0x7f0d005b;
        /**
         * hour, minute, second_colon, second, second_dot, milli, ampm, pickers, position_in_year
         * and year run consecutively from 0x0147 to 0x0150 in that order. They are spread across
         * the alphabetical list.
         */
        public static final int hour=0x7f0d0147;
        public static final int icon_view=0x7f0d0152;
        public static final int image1=0x7f0d005c;
        public static final int image2=0x7f0d005d;
        public static final int img_publish=0x7f0d005e;
        /**
         * Each info_ name from info_back to info_top runs consecutively from 0x005f to 0x006d.
         */
        public static final int info_back=0x7f0d005f;
        public static final int info_candidateNumber=0x7f0d0060;
        public static final int info_candidatestate=0x7f0d0061;
        public static final int info_getscore=0x7f0d0062;
        public static final int info_hint_tv=0x7f0d0063;
        public static final int info_score=0x7f0d0064;
        public static final int info_score_lly=0x7f0d0065;
        public static final int info_score_tv=0x7f0d0066;
        public static final int info_sessioncode=0x7f0d0067;
        public static final int info_sponsor=0x7f0d0068;
        public static final int info_startime=0x7f0d0069;
        public static final int info_state=0x7f0d006a;
        public static final int info_subjectname=0x7f0d006b;
        public static final int info_submit=0x7f0d006c;
        public static final int info_top=0x7f0d006d;
        /**
         * The infoconfirm_ names continue straight on from info_top, from 0x006e to 0x0078.
         */
        public static final int infoconfirm_camera=0x7f0d006e;
        public static final int infoconfirm_code=0x7f0d006f;
        public static final int infoconfirm_confirm=0x7f0d0070;
        public static final int infoconfirm_error=0x7f0d0071;
        public static final int infoconfirm_errorlly=0x7f0d0072;
        public static final int infoconfirm_microphone=0x7f0d0073;
        public static final int infoconfirm_name=0x7f0d0074;
        public static final int infoconfirm_sponsor=0x7f0d0075;
        public static final int infoconfirm_subject=0x7f0d0076;
        public static final int infoconfirm_time=0x7f0d0077;
        public static final int infoconfirm_title=0x7f0d0078;
        public static final int input=0x7f0d0079;
        public static final int item_touch_helper_previous_elevation=0x7f0d007a;
        public static final int keyboardLayout=0x7f0d007b;
        public static final int line_starttest=0x7f0d007c;
        public static final int linear01=0x7f0d007d;
        public static final int linear03=0x7f0d007e;
        public static final int lisitem_right=0x7f0d007f;
        public static final int list_listview=0x7f0d0080;
        public static final int listitem_line_bottom=0x7f0d0081;
        public static final int listitem_line_top=0x7f0d0082;
        /**
         * The load_ names run 0x0083 to 0x0089, directly after the listitem_ pair at 0x0081 and
         * 0x0082.
         */
        public static final int load_error=0x7f0d0083;
        public static final int load_errorlly=0x7f0d0084;
        public static final int load_errortv=0x7f0d0085;
        public static final int load_logo=0x7f0d0086;
        public static final int load_main=0x7f0d0087;
        public static final int load_progresslly=0x7f0d0088;
        public static final int load_setting=0x7f0d0089;
        public static final int lockscreen_finish=0x7f0d008a;
        public static final int lockscreen_next=0x7f0d008b;
        /**
         * The login_ names fall into two value ranges. login_admin_btnlogin to login_version_tv,
         * apart from login_form and the two login_status names, lie between 0x008c and 0x0097.
         * login, login_form and login_status* share 0x0128 to 0x012e with email, password and
         * sign_in_button.
         */
        public static final int login=0x7f0d012d;
        public static final int login_admin_btnlogin=0x7f0d008c;
        public static final int login_admin_pwd=0x7f0d008d;
        public static final int login_btnlogin=0x7f0d008e;
        public static final int login_clear_testnum=0x7f0d008f;
        public static final int login_clear_testnumpw=0x7f0d0090;
        public static final int login_contentview=0x7f0d0091;
        public static final int login_error=0x7f0d0092;
        public static final int login_form=0x7f0d012a;
        public static final int login_help=0x7f0d0093;
        public static final int login_lly=0x7f0d0094;
        public static final int login_scanQR=0x7f0d0095;
        public static final int login_status=0x7f0d0128;
        public static final int login_status_message=0x7f0d0129;
        public static final int login_temp1=0x7f0d0096;
        public static final int login_version_tv=0x7f0d0097;
        public static final int logo_view=0x7f0d0098;
        public static final int main_bottom=0x7f0d0099;
        public static final int main_text=0x7f0d0155;
        public static final int main_title=0x7f0d009a;
        public static final int milli=0x7f0d014c;
        public static final int minute=0x7f0d0148;
        public static final int more_colors_button=0x7f0d013a;
        public static final int more_colors_button_border=0x7f0d0139;
        public static final int panel_add=0x7f0d009b;
        public static final int panel_back=0x7f0d009c;
        public static final int panel_clear=0x7f0d009d;
        public static final int panel_eraserset=0x7f0d009e;
        public static final int panel_handset=0x7f0d009f;
        public static final int panel_handsetcolor=0x7f0d00a0;
        public static final int panel_left=0x7f0d00a1;
        public static final int panel_next=0x7f0d00a2;
        public static final int panel_page=0x7f0d00a3;
        /**
         * The panel_ names run consecutively from panel_add at 0x009b to panel_view5 at 0x00ab.
         * panel_view1 to panel_view5 are 0x00a7 to 0x00ab.
         */
        public static final int panel_panelview=0x7f0d00a4;
        public static final int panel_right=0x7f0d00a5;
        public static final int panel_saveclose=0x7f0d00a6;
        public static final int panel_view1=0x7f0d00a7;
        public static final int panel_view2=0x7f0d00a8;
        public static final int panel_view3=0x7f0d00a9;
        public static final int panel_view4=0x7f0d00aa;
        public static final int panel_view5=0x7f0d00ab;
        public static final int password=0x7f0d012c;
        public static final int photo_img=0x7f0d00ac;
        public static final int photopercent=0x7f0d00ad;
        public static final int picitem_camera=0x7f0d00ae;
        public static final int picitem_img=0x7f0d00af;
        public static final int picitem_relayout=0x7f0d00b0;
        public static final int pickers=0x7f0d014e;
        /**
         * Declared without a value and assigned 0x7f0d00b1 in the static block below, which fills
         * the gap between picitem_relayout (0x00b0) and picture_img (0x00b2). It is not
         * initialised by a constant expression, so it is not a constant variable. It cannot be a
         * switch case label, and other classes read it from Id at run time instead of having the
         * number copied in.
         */
        public static final int piclist_recycler;
        public static final int picture_img=0x7f0d00b2;
        public static final int picture_leftbtn=0x7f0d00b3;
        public static final int picture_rightbtn=0x7f0d00b4;
        public static final int popu_handset_close=0x7f0d00b5;
        /**
         * popu_handset_color is 0x00b6 and color1 to color8 follow at 0x00b7 to 0x00be, so colorN
         * equals popu_handset_color + N for N from 1 to 8.
         */
        public static final int popu_handset_color=0x7f0d00b6;
        public static final int popu_handset_color1=0x7f0d00b7;
        public static final int popu_handset_color2=0x7f0d00b8;
        public static final int popu_handset_color3=0x7f0d00b9;
        public static final int popu_handset_color4=0x7f0d00ba;
        public static final int popu_handset_color5=0x7f0d00bb;
        public static final int popu_handset_color6=0x7f0d00bc;
        public static final int popu_handset_color7=0x7f0d00bd;
        public static final int popu_handset_color8=0x7f0d00be;
        public static final int popu_handset_eraser=0x7f0d00bf;
        public static final int popu_handset_line=0x7f0d00c0;
        public static final int popu_handset_seekbar=0x7f0d00c1;
        public static final int popu_handset_size=0x7f0d00c2;
        public static final int popup_msg=0x7f0d00c3;
        public static final int position_in_year=0x7f0d014f;
        public static final int progress_msg=0x7f0d00c4;
        public static final int qrcode_layout=0x7f0d00c5;
        public static final int qrcode_scan_line=0x7f0d00c6;
        public static final int qrcode_sv=0x7f0d00c7;
        public static final int recordType=0x7f0d00c8;
        /**
         * The recovery_ names run consecutively from 0x00c9 to 0x00cf.
         */
        public static final int recovery_cancel=0x7f0d00c9;
        public static final int recovery_candidate=0x7f0d00ca;
        public static final int recovery_code=0x7f0d00cb;
        public static final int recovery_continue=0x7f0d00cc;
        public static final int recovery_lly1=0x7f0d00cd;
        public static final int recovery_subject=0x7f0d00ce;
        public static final int recovery_time=0x7f0d00cf;
        public static final int relat_reg=0x7f0d00d0;
        public static final int relativel1=0x7f0d00d1;
        public static final int scrollview=0x7f0d00d2;
        public static final int second=0x7f0d014a;
        public static final int second_colon=0x7f0d0149;
        public static final int second_dot=0x7f0d014b;
        public static final int seek_bar=0x7f0d0136;
        public static final int seekbar=0x7f0d00d3;
        /**
         * The six select_action_menu_ values run 0x0158 to 0x015d in the order select_all, cut,
         * copy, paste, share, web_search, which is not their alphabetical order.
         */
        public static final int select_action_menu_copy=0x7f0d015a;
        public static final int select_action_menu_cut=0x7f0d0159;
        public static final int select_action_menu_paste=0x7f0d015b;
        public static final int select_action_menu_select_all=0x7f0d0158;
        public static final int select_action_menu_share=0x7f0d015c;
        public static final int select_action_menu_web_search=0x7f0d015d;
        /**
         * The border constant is one below the view it is named after (0x013c against 0x013d).
         */
        public static final int selected_color_view=0x7f0d013d;
        public static final int selected_color_view_border=0x7f0d013c;
        /**
         * The setting_ names run consecutively from 0x00d4 to 0x00e6.
         */
        public static final int setting_aboutus=0x7f0d00d4;
        public static final int setting_admin=0x7f0d00d5;
        public static final int setting_advanced=0x7f0d00d6;
        public static final int setting_cache=0x7f0d00d7;
        public static final int setting_clearcache=0x7f0d00d8;
        public static final int setting_dev=0x7f0d00d9;
        public static final int setting_deviceid=0x7f0d00da;
        public static final int setting_devlly=0x7f0d00db;
        public static final int setting_iv=0x7f0d00dc;
        /**
         * setting_iv is 0x00dc and setting_tv is 0x00e1, each directly before its numbered run.
         * That gives setting_ivN = setting_iv + N and setting_tvN = setting_tv + N for N from 1 to
         * 4.
         */
        public static final int setting_iv1=0x7f0d00dd;
        public static final int setting_iv2=0x7f0d00de;
        public static final int setting_iv3=0x7f0d00df;
        public static final int setting_iv4=0x7f0d00e0;
        public static final int setting_tv=0x7f0d00e1;
        public static final int setting_tv1=0x7f0d00e2;
        public static final int setting_tv2=0x7f0d00e3;
        public static final int setting_tv3=0x7f0d00e4;
        public static final int setting_tv4=0x7f0d00e5;
        public static final int setting_version=0x7f0d00e6;
        public static final int sign_in_button=0x7f0d012e;
        public static final int sound_vo1=0x7f0d00e7;
        public static final int sound_vo2=0x7f0d00e8;
        public static final int sub_text=0x7f0d0156;
        public static final int subjectname=0x7f0d00e9;
        public static final int subjectsponsor=0x7f0d00ea;
        public static final int subjectstartime=0x7f0d00eb;
        public static final int subjectstate=0x7f0d00ec;
        public static final int subjectstateicon=0x7f0d00ed;
        /**
         * The test_infoconfirm_ names occupy 0x00ee to 0x00f2, apart from the infoconfirm_ block
         * at 0x006e.
         */
        public static final int test_infoconfirm_display=0x7f0d00ee;
        public static final int test_infoconfirm_email=0x7f0d00ef;
        public static final int test_infoconfirm_formdown=0x7f0d00f0;
        public static final int test_infoconfirm_skindown=0x7f0d00f1;
        public static final int test_infoconfirm_submit=0x7f0d00f2;
        public static final int test_pwd_ev=0x7f0d00f3;
        public static final int testcode_lly1=0x7f0d00f4;
        public static final int testcode_lly2=0x7f0d00f5;
        public static final int testcode_tv=0x7f0d00f6;
        public static final int testingNum=0x7f0d00f7;
        public static final int testlogin_btnlogin=0x7f0d00f8;
        public static final int testlogin_tv=0x7f0d00f9;
        public static final int teststatus=0x7f0d00fa;
        public static final int tetail=0x7f0d00fb;
        public static final int text=0x7f0d0133;
        public static final int text_wrapper=0x7f0d0153;
        public static final int time_picker=0x7f0d013f;
        public static final int title=0x7f0d013b;
        /**
         * This and the next two fields are blank finals assigned in the static block:
         * title_back_btn 0x00fc, title_center_tv 0x00fd, title_left_rl 0x00fe. Together they fill
         * the gap between tetail (0x00fb) and title_list_btn (0x00ff). Like piclist_recycler, they
         * are not compile-time constants.
         */
        public static final int title_back_btn;
        public static final int title_center_tv;
        public static final int title_left_rl;
        public static final int title_list_btn=0x7f0d00ff;
        public static final int title_right_rl=0x7f0d0100;
        public static final int title_right_select=0x7f0d0101;
        public static final int title_right_tv=0x7f0d0102;
        public static final int title_right_update=0x7f0d0103;
        public static final int title_server=0x7f0d0104;
        public static final int title_set_btn=0x7f0d0105;
        public static final int title_version=0x7f0d0106;
        public static final int toast_msg=0x7f0d0107;
        public static final int top_view=0x7f0d0151;
        public static final int totalNum=0x7f0d0108;
        public static final int touch_iv=0x7f0d0109;
        public static final int touchsetting_brightness=0x7f0d010a;
        public static final int touchsetting_exit=0x7f0d010b;
        public static final int touchsetting_volume=0x7f0d010c;
        public static final int txtrecordType=0x7f0d010d;
        /**
         * The update_ names run consecutively from 0x010e to 0x011b, with update_lly1 to
         * update_lly5 at 0x0111 to 0x0115.
         */
        public static final int update_currentversion=0x7f0d010e;
        public static final int update_downinfo=0x7f0d010f;
        public static final int update_dwn_title=0x7f0d0110;
        public static final int update_lly1=0x7f0d0111;
        public static final int update_lly2=0x7f0d0112;
        public static final int update_lly3=0x7f0d0113;
        public static final int update_lly4=0x7f0d0114;
        public static final int update_lly5=0x7f0d0115;
        public static final int update_progressbar=0x7f0d0116;
        public static final int update_releasedate=0x7f0d0117;
        public static final int update_serverversion=0x7f0d0118;
        public static final int update_size=0x7f0d0119;
        public static final int update_title=0x7f0d011a;
        public static final int update_udpate=0x7f0d011b;
        /**
         * The upload_ names continue straight on from update_udpate, from 0x011c to 0x0121.
         */
        public static final int upload_downinfo=0x7f0d011c;
        public static final int upload_error=0x7f0d011d;
        public static final int upload_errorlly=0x7f0d011e;
        public static final int upload_progress=0x7f0d011f;
        public static final int upload_progressbar=0x7f0d0120;
        public static final int upload_progresslly=0x7f0d0121;
        /**
         * The last web-related names run from videoview at 0x0122 to webview_error at 0x0127, just
         * below the login_status block at 0x0128.
         */
        public static final int videoview=0x7f0d0122;
        public static final int web_keybord=0x7f0d0123;
        public static final int web_webcontent=0x7f0d0124;
        public static final int webmain_webview=0x7f0d0125;
        public static final int webview=0x7f0d0126;
        public static final int webview_error=0x7f0d0127;
        public static final int year=0x7f0d0150;

        static {
            // Runs once when Id is first initialised and gives the four blank finals their values.
            // Java requires each of them to be assigned exactly once here, or the class does not
            // compile. None of the four reads another, so their order does not matter.
            title_left_rl=0x7f0d00fe;
            title_center_tv=0x7f0d00fd;
            title_back_btn=0x7f0d00fc;
            piclist_recycler=0x7f0d00b1;
        }
    }

    /**
     * Each int[] field lists identifiers, and each Name_attr constant is a zero-based index into
     * the array called Name. An index is meaningful only with its own array: CustomView_height and
     * ButtonCompat_buttonColor are both 0 but select entries of different arrays.
     */
    public static final class Styleable {
        /**
         * Index 0 selects the only entry of ButtonCompat, 2130771971.
         */
        public static final int ButtonCompat_buttonColor = 0;
        /**
         * The seven CustomView indices cover positions 0 to 6 exactly once: height 0,
         * backgroundColor 1, width 2, selected 3, size 4, fill 5, circle 6. So CustomView_circle
         * picks the last entry, 2130771977.
         */
        public static final int CustomView_backgroundColor = 1;
        public static final int CustomView_circle = 6;
        public static final int CustomView_fill = 5;
        public static final int CustomView_height = 0;
        public static final int CustomView_selected = 3;
        public static final int CustomView_size = 4;
        public static final int CustomView_width = 2;
        /**
         * The three ProgressWheel indices are textSize 0, barWidth 1 and rimWidth 2, matching the
         * array's three entries.
         */
        public static final int ProgressWheel_barWidth = 1;
        public static final int ProgressWheel_rimWidth = 2;
        public static final int ProgressWheel_textSize = 0;
        /**
         * The eleven RecyclerView indices cover positions 0 to 10 exactly once. The two android_
         * names take positions 0 and 1, which hold 16842948 and 16842993, the only entries below
         * 2130771968 in any array here.
         */
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 6;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 9;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 10;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 7;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 8;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_stackFromEnd = 5;
        /**
         * The eight TextViewPlus indices pair height then width for each side in the order left,
         * right, top, bottom. For example, left_height is 0, left_width is 1 and bottom_width is
         * 7, the last entry.
         */
        public static final int TextViewPlus_bottom_height = 6;
        public static final int TextViewPlus_bottom_width = 7;
        public static final int TextViewPlus_left_height = 0;
        public static final int TextViewPlus_left_width = 1;
        public static final int TextViewPlus_right_height = 2;
        public static final int TextViewPlus_right_width = 3;
        public static final int TextViewPlus_top_height = 4;
        public static final int TextViewPlus_top_width = 5;
        /**
         * Each array lists its entries in ascending order, and no entry appears in two arrays. The
         * index constants are positions in that order, so inserting or removing an entry shifts
         * every later index of the same array.
         */
        public static final int[] ButtonCompat = {2130771971};
        public static final int[] CustomView = {2130771968, 2130771972, 2130771973, 2130771974, 2130771975, 2130771976, 2130771977};
        public static final int[] ProgressWheel = {2130771978, 2130771979, 2130771980};
        public static final int[] RecyclerView = {16842948, 16842993, 2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986, 2130771987, 2130771988, 2130771989};
        public static final int[] TextViewPlus = {2130771990, 2130771991, 2130771992, 2130771993, 2130771994, 2130771995, 2130771996, 2130771997};
    }
}
