package com.cydalin.powerselfie;

/**
 * Each int[] lists attr IDs in ascending order, and each int constant is a position in its array.
 * For example, CircleProgressBar_Paint_Color = 3 reads circleProgressBarAttrs[3], which is
 * 0x7f010003, R$attr.Paint_Color.
 */
public final class R$styleable {
		public static final int[] circleProgressBarAttrs={0x7f010000,0x7f010001,0x7f010002,0x7f010003,0x7f010004};
		public static final int CircleProgressBar_Inside_Interval=4;
		public static final int CircleProgressBar_Paint_Color=3;
		public static final int CircleProgressBar_Paint_Width=2;
		public static final int CircleProgressBar_fill=1;
		public static final int CircleProgressBar_max=0;
		/**
		 * lazy_listview_headView = 0 points at 0x7f010005 (R$attr.headView). Reordering this array
		 * without changing the three index constants makes TypedArray reads return a different
		 * attribute.
		 */
		public static final int[] lazyListViewAttrs={0x7f010005,0x7f010006,0x7f010007};
		public static final int lazy_listview_errorView=2;
		public static final int lazy_listview_footView=1;
		public static final int lazy_listview_headView=0;
	}
