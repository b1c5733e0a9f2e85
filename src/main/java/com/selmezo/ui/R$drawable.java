/*
 * Maps each drawable name to a fixed int through public static final fields of a class whose only
 * constructor is private, so callers read the values straight off the class and no state is ever
 * created or changed. The 187 values form one unbroken run from 0x7f080007 to 0x7f0800c1, rising
 * by one per field in the order written. The names are written in ascending character-code order,
 * so value order and name order agree. Because each initializer is a constant expression, code
 * that reads a field keeps its own copy of the number, fixed when that code is compiled.
 */
package com.selmezo.ui;

/**
 * R文件
 */
public final class R$drawable {
  /**
   * Lowest value in the run. Subtracting 0x7f080007 from any field gives its position counted from
   * zero, so each field's value is this one plus its position.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080007;

  public static final int abc_action_bar_item_background_material = 0x7f080008;

  public static final int abc_btn_borderless_material = 0x7f080009;

  /**
   * abc_btn_check_material_anim directly follows abc_btn_check_material because the shorter name
   * is a prefix of the longer one and sorts first. The same holds for every prefix pair here, such
   * as checkbox before checkbox_false and cloud before cloud_comp.
   */
  public static final int abc_btn_check_material = 0x7f08000a;

  public static final int abc_btn_check_material_anim = 0x7f08000b;

  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08000c;

  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08000d;

  public static final int abc_btn_colored_material = 0x7f08000e;

  public static final int abc_btn_default_mtrl_shape = 0x7f08000f;

  public static final int abc_btn_radio_material = 0x7f080010;

  public static final int abc_btn_radio_material_anim = 0x7f080011;

  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080012;

  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080013;

  /**
   * The zero-padded suffixes 00001 and 00012 compare character by character, and the fourth
   * character, '0' against '1', decides. With unpadded suffixes 1 and 12 the prefix rule would
   * decide instead, and would give the same order here.
   */
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080014;

  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080015;

  public static final int abc_cab_background_internal_bg = 0x7f080016;

  public static final int abc_cab_background_top_material = 0x7f080017;

  public static final int abc_cab_background_top_mtrl_alpha = 0x7f080018;

  public static final int abc_control_background_material = 0x7f080019;

  public static final int abc_dialog_material_background = 0x7f08001a;

  public static final int abc_edit_text_material = 0x7f08001b;

  public static final int abc_ic_ab_back_material = 0x7f08001c;

  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08001d;

  public static final int abc_ic_clear_material = 0x7f08001e;

  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f08001f;

  public static final int abc_ic_go_search_api_material = 0x7f080020;

  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080021;

  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f080022;

  public static final int abc_ic_menu_overflow_material = 0x7f080023;

  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080024;

  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080025;

  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080026;

  public static final int abc_ic_search_api_material = 0x7f080027;

  public static final int abc_ic_star_black_16dp = 0x7f080028;

  public static final int abc_ic_star_black_36dp = 0x7f080029;

  public static final int abc_ic_star_black_48dp = 0x7f08002a;

  public static final int abc_ic_star_half_black_16dp = 0x7f08002b;

  public static final int abc_ic_star_half_black_36dp = 0x7f08002c;

  public static final int abc_ic_star_half_black_48dp = 0x7f08002d;

  public static final int abc_ic_voice_search_api_material = 0x7f08002e;

  public static final int abc_item_background_holo_dark = 0x7f08002f;

  public static final int abc_item_background_holo_light = 0x7f080030;

  public static final int abc_list_divider_material = 0x7f080031;

  public static final int abc_list_divider_mtrl_alpha = 0x7f080032;

  public static final int abc_list_focused_holo = 0x7f080033;

  public static final int abc_list_longpressed_holo = 0x7f080034;

  public static final int abc_list_pressed_holo_dark = 0x7f080035;

  public static final int abc_list_pressed_holo_light = 0x7f080036;

  public static final int abc_list_selector_background_transition_holo_dark = 0x7f080037;

  public static final int abc_list_selector_background_transition_holo_light = 0x7f080038;

  public static final int abc_list_selector_disabled_holo_dark = 0x7f080039;

  public static final int abc_list_selector_disabled_holo_light = 0x7f08003a;

  public static final int abc_list_selector_holo_dark = 0x7f08003b;

  public static final int abc_list_selector_holo_light = 0x7f08003c;

  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f08003d;

  public static final int abc_popup_background_mtrl_mult = 0x7f08003e;

  public static final int abc_ratingbar_indicator_material = 0x7f08003f;

  public static final int abc_ratingbar_material = 0x7f080040;

  public static final int abc_ratingbar_small_material = 0x7f080041;

  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080042;

  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080043;

  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080044;

  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080045;

  public static final int abc_scrubber_track_mtrl_alpha = 0x7f080046;

  public static final int abc_seekbar_thumb_material = 0x7f080047;

  public static final int abc_seekbar_tick_mark_material = 0x7f080048;

  public static final int abc_seekbar_track_material = 0x7f080049;

  public static final int abc_spinner_mtrl_am_alpha = 0x7f08004a;

  public static final int abc_spinner_textfield_background_material = 0x7f08004b;

  public static final int abc_switch_thumb_material = 0x7f08004c;

  public static final int abc_switch_track_mtrl_alpha = 0x7f08004d;

  public static final int abc_tab_indicator_material = 0x7f08004e;

  public static final int abc_tab_indicator_mtrl_alpha = 0x7f08004f;

  public static final int abc_text_cursor_material = 0x7f080050;

  /**
   * The abc_text_select_handle fields come before the abc_textfield fields because '_' (0x5f)
   * sorts below 'f' (0x66) at the first point where the names differ.
   */
  public static final int abc_text_select_handle_left_mtrl_dark = 0x7f080051;

  public static final int abc_text_select_handle_left_mtrl_light = 0x7f080052;

  public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f080053;

  public static final int abc_text_select_handle_middle_mtrl_light = 0x7f080054;

  public static final int abc_text_select_handle_right_mtrl_dark = 0x7f080055;

  public static final int abc_text_select_handle_right_mtrl_light = 0x7f080056;

  public static final int abc_textfield_activated_mtrl_alpha = 0x7f080057;

  public static final int abc_textfield_default_mtrl_alpha = 0x7f080058;

  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080059;

  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f08005a;

  public static final int abc_textfield_search_material = 0x7f08005b;

  /**
   * Worked position: 0x7f08005c minus 0x7f080007 is 0x55, or 85, so abc_vector_test is the 86th
   * field, and album after it takes 0x7f08005d.
   */
  public static final int abc_vector_test = 0x7f08005c;

  public static final int album = 0x7f08005d;

  public static final int avd_hide_password = 0x7f08005e;

  public static final int avd_show_password = 0x7f08005f;

  public static final int baidu = 0x7f080060;

  public static final int boarder = 0x7f080061;

  public static final int btn_checkbox_checked_mtrl = 0x7f080062;

  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f080063;

  public static final int btn_checkbox_unchecked_mtrl = 0x7f080064;

  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f080065;

  public static final int btn_radio_off_mtrl = 0x7f080066;

  public static final int btn_radio_off_to_on_mtrl_animation = 0x7f080067;

  public static final int btn_radio_on_mtrl = 0x7f080068;

  public static final int btn_radio_on_to_off_mtrl_animation = 0x7f080069;

  public static final int checkbox = 0x7f08006a;

  public static final int checkbox_false = 0x7f08006b;

  public static final int checkbox_true = 0x7f08006c;

  /**
   * No two fields share a value, and each is a compile-time constant, so any of them can serve as
   * a case label in one switch. If two names were given the same number, a switch that listed both
   * would no longer compile.
   */
  public static final int cloud = 0x7f08006d;

  public static final int cloud_comp = 0x7f08006e;

  public static final int cloud_key = 0x7f08006f;

  public static final int cloud_menu = 0x7f080070;

  public static final int cloud_upload = 0x7f080071;

  public static final int design_bottom_navigation_item_background = 0x7f080072;

  public static final int design_fab_background = 0x7f080073;

  public static final int design_ic_visibility = 0x7f080074;

  public static final int design_ic_visibility_off = 0x7f080075;

  public static final int design_password_eye = 0x7f080076;

  public static final int design_snackbar_background = 0x7f080077;

  public static final int dir = 0x7f080078;

  public static final int encrypt_file = 0x7f080079;

  public static final int encrypt_picture_file = 0x7f08007a;

  public static final int encrypt_picture_file_fail = 0x7f08007b;

  public static final int expand_false = 0x7f08007c;

  public static final int expand_true = 0x7f08007d;

  public static final int file = 0x7f08007e;

  public static final int free_dialog_bg = 0x7f08007f;

  public static final int help = 0x7f080080;

  public static final int ic_arrow_down_24dp = 0x7f080081;

  public static final int ic_btn_pause_in_video = 0x7f080082;

  public static final int ic_btn_resume_in_video = 0x7f080083;

  /**
   * ic_btn_sel_false_72 takes the lower value of this pair only because 'f' sorts before 't' in
   * the names.
   */
  public static final int ic_btn_sel_false_72 = 0x7f080084;

  public static final int ic_btn_sel_true_72 = 0x7f080085;

  public static final int ic_btn_share_black = 0x7f080086;

  public static final int ic_btn_share_black_36 = 0x7f080087;

  public static final int ic_btn_share_white = 0x7f080088;

  public static final int ic_calendar_black_24dp = 0x7f080089;

  public static final int ic_clear_black_24dp = 0x7f08008a;

  /**
   * Size suffixes also compare as text: ic_delete_36 comes before ic_delete_72 because '3' sorts
   * below '7'. A suffix with a different number of digits would be placed by its first differing
   * character, not by its numeric size.
   */
  public static final int ic_delete_36 = 0x7f08008b;

  public static final int ic_delete_72 = 0x7f08008c;

  public static final int ic_edit_black_24dp = 0x7f08008d;

  public static final int ic_keyboard_arrow_left_black_24dp = 0x7f08008e;

  public static final int ic_keyboard_arrow_right_black_24dp = 0x7f08008f;

  public static final int ic_launcher_foreground = 0x7f080090;

  public static final int ic_launcher_small = 0x7f080091;

  public static final int ic_menu_arrow_down_black_24dp = 0x7f080092;

  public static final int ic_menu_arrow_up_black_24dp = 0x7f080093;

  public static final int ic_mtrl_checked_circle = 0x7f080094;

  public static final int ic_mtrl_chip_checked_black = 0x7f080095;

  public static final int ic_mtrl_chip_checked_circle = 0x7f080096;

  public static final int ic_mtrl_chip_close_circle = 0x7f080097;

  /**
   * key2 precedes key_fail because '2' (0x32) is below '_' (0x5f) in character code. This keeps
   * value order in step with name order even where a digit meets an underscore.
   */
  public static final int key2 = 0x7f080098;

  public static final int key_fail = 0x7f080099;

  public static final int menu = 0x7f08009a;

  public static final int mtrl_dialog_background = 0x7f08009b;

  public static final int mtrl_dropdown_arrow = 0x7f08009c;

  public static final int mtrl_ic_arrow_drop_down = 0x7f08009d;

  public static final int mtrl_ic_arrow_drop_up = 0x7f08009e;

  public static final int mtrl_ic_cancel = 0x7f08009f;

  public static final int mtrl_ic_error = 0x7f0800a0;

  public static final int mtrl_popupmenu_background = 0x7f0800a1;

  public static final int mtrl_popupmenu_background_dark = 0x7f0800a2;

  public static final int mtrl_tabs_default_indicator = 0x7f0800a3;

  public static final int my_96 = 0x7f0800a4;

  /**
   * nav_back precedes navigation_empty_icon because '_' (0x5f) is below 'i' (0x69). An
   * alphabetical order that skipped punctuation would put these two the other way round and break
   * the match between name order and value order.
   */
  public static final int nav_back = 0x7f0800a5;

  public static final int navigation_empty_icon = 0x7f0800a6;

  public static final int netdisk = 0x7f0800a7;

  public static final int notification_action_background = 0x7f0800a8;

  public static final int notification_bg = 0x7f0800a9;

  public static final int notification_bg_low = 0x7f0800aa;

  public static final int notification_bg_low_normal = 0x7f0800ab;

  public static final int notification_bg_low_pressed = 0x7f0800ac;

  public static final int notification_bg_normal = 0x7f0800ad;

  public static final int notification_bg_normal_pressed = 0x7f0800ae;

  public static final int notification_icon_background = 0x7f0800af;

  public static final int notification_template_icon_bg = 0x7f0800b0;

  public static final int notification_template_icon_low_bg = 0x7f0800b1;

  public static final int notification_tile_bg = 0x7f0800b2;

  public static final int notify_panel_notification_icon_bg = 0x7f0800b3;

  /**
   * pic_stub (0x7f0800b4) and picture_file (0x7f0800b5) leave no free number between them. Adding
   * a field between them while keeping the run unbroken would push picture_file to 0x7f0800b6 and
   * move every later value up by one. Code compiled against the old numbers would still hold the
   * old ones.
   */
  public static final int pic_stub = 0x7f0800b4;

  public static final int picture_file = 0x7f0800b5;

  public static final int preference_list_divider_material = 0x7f0800b6;

  public static final int rename_black = 0x7f0800b7;

  public static final int rename_white = 0x7f0800b8;

  public static final int sd_card = 0x7f0800b9;

  public static final int task_pause = 0x7f0800ba;

  public static final int task_resume = 0x7f0800bb;

  public static final int test_custom_background = 0x7f0800bc;

  public static final int tooltip_frame_dark = 0x7f0800bd;

  public static final int tooltip_frame_light = 0x7f0800be;

  /**
   * up_down_96 comes before upload because '_' sorts below 'l' at the third character.
   */
  public static final int up_down_96 = 0x7f0800bf;

  public static final int upload = 0x7f0800c0;

  /**
   * Highest value in the run. 0x7f0800c1 minus 0x7f080007 is 0xba, or 186, which makes this the
   * 187th and final field. The next number after the run is 0x7f0800c2.
   */
  public static final int weixin_sou_1024 = 0x7f0800c1;

  /**
   * This is the only constructor, and it is private, so code outside the class cannot create an
   * instance with new. The final modifier on the class already blocks subclassing, so the class
   * serves only as a holder for the constants above.
   */
  private R$drawable() {}
}
