package com.cydalin.powerselfie;

/**
 * Array resource IDs (type 0x0a). Read them through Resources; the ints are lookup keys, not
 * lengths or indexes.
 */
public final class R$array {
		public static final int sns_names=0x7f0a0000;
		public static final int sns_viewNames=0x7f0a0001;
	}
