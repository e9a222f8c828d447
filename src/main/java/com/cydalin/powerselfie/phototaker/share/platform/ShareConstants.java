/*
 * Both arrays are indexed by a target's code, so their order must match each other and
 * ShareUtils's icon arrays.
 */
package com.cydalin.powerselfie.phototaker.share.platform;

/**
 * The social networks photos can be shared to. A target's name is also the preference key of its
 * bound flag; titles holds the names shown for them, in the same order.
 */
public class ShareConstants {
    public static String[] names = { "sina", "qzone", "tencent", "renren", "douban", "facebook", "twitter" };

    public static String[] titles = { "Sina Weibo", "Qzone", "Tencent Weibo", "Renren", "Douban", "Facebook",
            "Twitter" };
}
