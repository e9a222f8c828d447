/*
 * Holds one five-byte sequence shared as a public static array.
 */
package com.cydalin.powerselfie.effectengineserver;

public class SequenceConstants {
    public static final byte[] SEQUENCE = {1, 2, 3, 4, 5};
}
