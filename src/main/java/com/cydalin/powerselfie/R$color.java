package com.cydalin.powerselfie;

/**
 * Color resource IDs, not color values. Passing one straight to an int color setter such as
 * setTextColor(int) reads it as ARGB. For example, 0x7f090036 becomes alpha 0x7f (about half
 * opaque), red 0x09, green 0x00 and blue 0x36. Resolve the ID through Resources first.
 */
public final class R$color {
		public static final int album_text_color=0x7f090036;
		public static final int album_title_text_color=0x7f090037;
		public static final int color_back=0x7f090011;
		public static final int color_background=0x7f090016;
		public static final int color_black=0x7f090008;
		public static final int color_black_80=0x7f090007;
		public static final int color_blue=0x7f09000b;
		public static final int color_brown=0x7f09000a;
		public static final int color_chocolate=0x7f09000c;
		public static final int color_dialog_list=0x7f090004;
		public static final int color_dialog_title=0x7f090003;
		public static final int color_general_background=0x7f09003e;
		public static final int color_general_bottomseperate=0x7f090040;
		public static final int color_general_select=0x7f090041;
		public static final int color_general_topseperate=0x7f09003f;
		public static final int color_gold=0x7f090001;
		public static final int color_gold1=0x7f090002;
		public static final int color_gps_dialog=0x7f090042;
		public static final int color_gray=0x7f090006;
		public static final int color_green=0x7f090013;
		public static final int color_list=0x7f090010;
		public static final int color_model_text=0x7f090017;
		public static final int color_purple=0x7f090005;
		public static final int color_red=0x7f090012;
		public static final int color_silver=0x7f090000;
		public static final int color_text=0x7f09000f;
		public static final int color_title=0x7f09000d;
		public static final int color_toolbar=0x7f09000e;
		public static final int color_transparent=0x7f090015;
		public static final int color_white=0x7f090009;
		public static final int color_yellow=0x7f090014;
		public static final int combo_progress_bg=0x7f090020;
		public static final int dialog_text=0x7f090018;
		public static final int effect_all_content_bg=0x7f09002c;
		public static final int effect_all_list_group_text_color=0x7f09002d;
		public static final int effect_list_show_title_bg=0x7f09002a;
		public static final int effect_list_show_title_text_color=0x7f09002b;
		public static final int effect_tab_selected_bg=0x7f09002e;
		public static final int gallery_tab_normal_color=0x7f090035;
		public static final int gallery_tab_select_color=0x7f090034;
		public static final int gallery_time_text_color=0x7f09002f;
		public static final int gray_white=0x7f090019;
		public static final int level_circle=0x7f090023;
		public static final int level_heavy=0x7f090022;
		public static final int level_light=0x7f090021;
		public static final int menu_text_color=0x7f090033;
		public static final int path_saved_color=0x7f090032;
		public static final int popup_item_text_color=0x7f090038;
		public static final int popup_item_text_false_color=0x7f090039;
		public static final int progress_color=0x7f09001b;
		public static final int puzzle_chosen_text_color=0x7f090031;
		public static final int puzzle_list_item_text_color=0x7f090030;
		public static final int setting_about_desc_text=0x7f090024;
		public static final int setting_bar_desc=0x7f09004d;
		public static final int setting_bar_normal_bg=0x7f090049;
		public static final int setting_bar_pressed_bg=0x7f09004a;
		public static final int setting_bar_progress=0x7f09004c;
		public static final int setting_desc=0x7f090046;
		public static final int setting_item_normal=0x7f090044;
		public static final int setting_item_pressed=0x7f090045;
		public static final int setting_list_color=0x7f090029;
		public static final int setting_powercam_split_desc=0x7f090028;
		public static final int setting_second_title=0x7f090047;
		public static final int setting_seekbar_bg=0x7f09004b;
		public static final int setting_split=0x7f09004f;
		public static final int setting_split_desc=0x7f090027;
		public static final int setting_text=0x7f090025;
		public static final int setting_text_color=0x7f090052;
		public static final int setting_text_desc=0x7f090026;
		public static final int setting_title_bg=0x7f090043;
		public static final int setting_version_title=0x7f090048;
		public static final int sns_checkbox_unavailable=0x7f09001f;
		public static final int sns_share_split_desc=0x7f09003d;
		public static final int sns_split_desc=0x7f09003c;
		/**
		 * The pressed entry has the lower ID here (0x7f090050 against 0x7f090051), as with the
		 * umeng_fb_color_btn pair. No normal/pressed pair can be assumed to sit at ID and ID + 1.
		 */
		public static final int soical_network_list_normal=0x7f090051;
		public static final int soical_network_list_pressed=0x7f090050;
		public static final int text_on_background=0x7f09001c;
		public static final int text_on_dialog_negative=0x7f09001d;
		public static final int text_on_dialog_positive=0x7f09001e;
		public static final int umeng_fb_color_btn_normal=0x7f09003b;
		public static final int umeng_fb_color_btn_pressed=0x7f09003a;
		/**
		 * The same name exists in R$drawable and R$id. The three constants hold different IDs
		 * (0x7f09004e here, 0x7f0201f0 and 0x7f0b017f there) and cannot stand in for one another.
		 */
		public static final int water_mark_selected=0x7f09004e;
		public static final int yellow=0x7f09001a;
	}
