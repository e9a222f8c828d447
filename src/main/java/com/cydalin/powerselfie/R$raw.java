package com.cydalin.powerselfie;

/**
 * Raw resource IDs (type 0x05). Open them with openRawResource or MediaPlayer.create; they are not
 * file paths.
 */
public final class R$raw {
		public static final int focusbeep=0x7f050000;
		public static final int take_video_end=0x7f050001;
		public static final int take_video_start=0x7f050002;
		public static final int timer=0x7f050003;
	}
