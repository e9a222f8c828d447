package com.cydalin.powerselfie;

/**
 * Dimension resource IDs. The number in a name is not the value: dp_10 is 0x7f080019, which as a
 * pixel size would be 2131230745 px. Read sizes with getDimension or getDimensionPixelSize.
 */
public final class R$dimen {
		public static final int activity_horizontal_margin=0x7f080000;
		public static final int activity_vertical_margin=0x7f080001;
		public static final int button_height=0x7f08001e;
		public static final int dp_1=0x7f080011;
		/**
		 * Entry 0x19 comes after dp_8, not between dp_1 and dp_2, so these IDs do not follow the
		 * name order.
		 */
		public static final int dp_10=0x7f080019;
		public static final int dp_2=0x7f080012;
		public static final int dp_20=0x7f08001c;
		public static final int dp_3=0x7f080013;
		public static final int dp_4=0x7f080014;
		public static final int dp_5=0x7f080015;
		public static final int dp_6=0x7f080016;
		public static final int dp_7=0x7f080017;
		public static final int dp_8=0x7f080018;
		public static final int home_deivder=0x7f08001d;
		public static final int home_tab_bar_height=0x7f080002;
		public static final int indicator_bar_width=0x7f08001a;
		public static final int model_left=0x7f08001f;
		public static final int model_right=0x7f080020;
		public static final int onscreen_indicators_height=0x7f08001b;
		public static final int popup_item_width=0x7f080021;
		public static final int sp_1=0x7f08000f;
		public static final int sp_16=0x7f080010;
		public static final int text_size_12=0x7f080003;
		public static final int text_size_15=0x7f080004;
		public static final int text_size_16=0x7f080005;
		public static final int text_size_17=0x7f080006;
		public static final int text_size_18=0x7f080007;
		public static final int text_size_19=0x7f080008;
		public static final int text_size_20=0x7f080009;
		public static final int text_size_21=0x7f08000a;
		public static final int text_size_22=0x7f08000b;
		public static final int text_size_23=0x7f08000c;
		public static final int text_size_24=0x7f08000d;
		public static final int text_size_25=0x7f08000e;
	}
