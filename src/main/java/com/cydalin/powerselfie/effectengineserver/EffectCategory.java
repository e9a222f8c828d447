/*
 * Classifies ids by range only: negative ids are invalid, 0 is valid without an effect, and 2048
 * is still a filter while 2049 is the first merge id.
 */
package com.cydalin.powerselfie.effectengineserver;

/**
 * Kinds of effect type ids: 0 is "no effect", ids above 2048 merge an overlay picture
 * (EffectBitmapCache) into the photo, the others are filters.
 */
public final class EffectCategory {
    public static boolean isValidId(int id) {
        return id >= 0;
    }

    public static boolean hasEffect(int id) {
        return id > 0;
    }

    public static boolean isMergeEffect(int id) {
        return id > 2048;
    }

    public static boolean isOverlayEffect(int id) {
        return isMergeEffect(id);
    }
}
