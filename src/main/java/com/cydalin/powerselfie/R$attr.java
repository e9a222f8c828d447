package com.cydalin.powerselfie;

/**
 * IDs 0x7f010000 to 0x7f010004 make up R$styleable.circleProgressBarAttrs and 0x7f010005 to
 * 0x7f010007 make up lazyListViewAttrs, in that order.
 */
public final class R$attr {
		public static final int Inside_Interval=0x7f010004;
		public static final int Paint_Color=0x7f010003;
		public static final int Paint_Width=0x7f010002;
		public static final int errorView=0x7f010007;
		public static final int fill=0x7f010001;
		public static final int footView=0x7f010006;
		public static final int headView=0x7f010005;
		public static final int max=0x7f010000;
	}
