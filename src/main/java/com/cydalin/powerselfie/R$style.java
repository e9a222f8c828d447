package com.cydalin.powerselfie;

/**
 * Style and theme IDs (type 0x07). A theme ID passed to setTheme takes effect only for views
 * inflated after the call.
 */
public final class R$style {
		public static final int Activity_Setting_Theme=0x7f070007;
		public static final int AppBaseTheme=0x7f070000;
		public static final int AppTheme=0x7f070001;
		public static final int DialogStyle=0x7f070003;
		public static final int Dialog_Theme_capturing=0x7f070004;
		public static final int anim_activity_setting=0x7f070009;
		public static final int chat_content_date_style=0x7f070002;
		public static final int popup_right_anim=0x7f070008;
		public static final int progress_large=0x7f070005;
		public static final int progress_small=0x7f070006;
	}
