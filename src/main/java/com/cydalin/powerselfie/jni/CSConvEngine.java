/*
 * Converts image data between color formats in native code, writing into a byte array with
 * convertBB or an int array with convertBI. It also maps Android format numbers to the engine's
 * own format codes through a fixed table.
 */
package com.cydalin.powerselfie.jni;

import com.cydalin.util.FileUtils;

public class CSConvEngine {

    static {
        // Same loading pattern as the other engines: only the libstdc++ load tolerates failure.
        if (FileUtils.exists("/system/lib/libstdc++.so")) {
            System.load("/system/lib/libstdc++.so");
        } else {
            try {
                System.loadLibrary("stdc++");
            } catch (UnsatisfiedLinkError e) {
            }
        }
        System.loadLibrary("Common");
        System.loadLibrary("CSConvEngine");
    }

    public static native void convertBB(byte[] src, byte[] desc, int srcFmt, int dstFmt, int width, int height);

    public static native void convertBI(byte[] src, int[] desc, int srcFmt, int dstFmt, int width, int height);

    // Maps an Android image format to the native engine's format, 0 if unsupported
    public static int toNativeFormat(int androidFormat) {
        int nativeFormat;
        // Example: 17 returns 4115 and 256 returns 61441, while an unlisted value such as 1 falls
        // to default and returns 0.
        switch (androidFormat) {
            case 4:
                nativeFormat = 8195;
                break;
            case 5:
                nativeFormat = 8193;
                break;
            case 17:
                nativeFormat = 4115;
                break;
            case 18:
                nativeFormat = 4114;
                break;
            case 256:
                nativeFormat = 61441;
                break;
            case 842094169:
                nativeFormat = 4097;
                break;
            case 842094176:
                nativeFormat = 4098;
                break;
            case 842094177:
                nativeFormat = 4099;
                break;
            default:
                nativeFormat = 0;
                break;
        }
        return nativeFormat;
    }
}
