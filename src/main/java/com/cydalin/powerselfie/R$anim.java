package com.cydalin.powerselfie;

/**
 * Animation resource IDs. Each value packs the package byte 0x7f, the type byte 0x04 and a 16-bit
 * entry index, so 0x7f04000a is entry 10 of this type. The top byte makes every ID nonzero, which
 * matters for calls such as overridePendingTransition that treat 0 as "no animation".
 */
public final class R$anim {
		public static final int activity_open_in_anim=0x7f040000;
		public static final int activity_open_out_anim=0x7f040001;
		public static final int animation_left=0x7f040002;
		public static final int animation_right=0x7f040003;
		public static final int animation_time=0x7f040004;
		public static final int delete_anim=0x7f040005;
		public static final int dismiss_to_bottom=0x7f040006;
		public static final int dismiss_to_top=0x7f040007;
		public static final int fade_out=0x7f040008;
		public static final int fade_popup_in=0x7f040009;
		public static final int focus_anim=0x7f04000a;
		public static final int popup_right_in_anim=0x7f04000b;
		public static final int popup_right_out_anim=0x7f04000c;
		public static final int progress_large=0x7f04000d;
		public static final int progress_large2=0x7f04000e;
		public static final int progress_small=0x7f04000f;
		public static final int progress_small2=0x7f040010;
		public static final int push_bottom_in=0x7f040011;
		public static final int push_bottom_out=0x7f040012;
		public static final int push_left_in=0x7f040013;
		public static final int push_left_out=0x7f040014;
		public static final int push_right_in=0x7f040015;
		public static final int push_right_out=0x7f040016;
		public static final int push_up_in=0x7f040017;
		public static final int push_up_out=0x7f040018;
		public static final int show_from_bottom=0x7f040019;
		public static final int show_from_top=0x7f04001a;
		public static final int umeng_fb_slide_in_from_left=0x7f04001b;
		public static final int umeng_fb_slide_in_from_right=0x7f04001c;
		public static final int umeng_fb_slide_out_from_left=0x7f04001d;
		public static final int umeng_fb_slide_out_from_right=0x7f04001e;
	}
