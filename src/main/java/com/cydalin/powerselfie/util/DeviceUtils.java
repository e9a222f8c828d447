/*
 * Caches the screen size in two static fields through init, and fills them lazily from the
 * application context when a getter finds 0. Memory figures come from parsing /proc/meminfo and
 * are 0 on failure. Sounds play on a MediaPlayer that releases itself once finished. Several
 * methods are only other names for one another.
 */
package com.cydalin.powerselfie.util;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.cydalin.powerselfie.PowerCamApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Static device helpers: screen size, dp conversion, memory, locale, native library suffix and
 * short sounds.
 */
public class DeviceUtils {
    /**
     * 0 means the size has not been read yet.
     */
    private static int screenWidth;
    private static int screenHeight;

    /** Reads the screen size in pixels from the given (activity) context. */
    public static void init(Context context) {
        Point size = getScreenSize(context);
        screenWidth = size.x;
        screenHeight = size.y;
    }

    /** Same as init. */
    public static void initScreenSize(Context context) {
        init(context);
    }

    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // Width and height follow the display's rotation at the moment init runs, and are stored
        // as read then.
        wm.getDefaultDisplay().getMetrics(dm);
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    public static int getScreenWidth() {
        // A 0 width triggers a read from the application context rather than from an activity.
        if (screenWidth == 0) {
            init(PowerCamApplication.getContext());
        }
        return screenWidth;
    }

    public static int getScreenHeight() {
        if (screenHeight == 0) {
            init(PowerCamApplication.getContext());
        }
        return screenHeight;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: at density 2.75, 10 dp is 27.5 + 0.5, which gives 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dpToPx(int dp) {
        return dpToPx(PowerCamApplication.getContext(), dp);
    }

    /** Same as dpToPx(int). */
    public static int dp(int dp) {
        return dpToPx(dp);
    }

    /** Free memory in KB. */
    public static long getFreeMemory() {
        return readMemInfo("MemFree:");
    }

    /** Total memory in KB. */
    public static long getTotalMemory() {
        return readMemInfo("MemTotal:");
    }

    // /proc/meminfo lines read "MemTotal:  3875328 kB"; 0 when the line is missing.
    private static long readMemInfo(String name) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(name)) {
                    // Example: the line "MemTotal:  3875328 kB" leaves 3875328 once the name and
                    // "kB" are removed and the text is trimmed.
                    return Long.parseLong(line.substring(name.length()).replace("kB", "").trim());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return 0;
    }

    public static boolean isChineseLocale() {
        // Compares only the language, so zh_CN and zh_TW both count as Chinese.
        return Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage());
    }

    /** Suffix of the native libraries built for this CPU: "_neon" on ARMv7 and later, else "". */
    public static String getLibrarySuffix() {
        // Only the first, most preferred ABI is checked: arm64-v8a and armeabi-v7a give "_neon",
        // while armeabi or x86 give "".
        String abi = Build.SUPPORTED_ABIS[0];
        return abi.startsWith("armeabi-v7a") || abi.startsWith("arm64") ? "_neon" : "";
    }

    /** Same as getLibrarySuffix. */
    public static String getAbiSuffix() {
        return getLibrarySuffix();
    }

    /** Plays a raw sound resource once. */
    public static void playSound(int rawResId) {
        play(MediaPlayer.create(PowerCamApplication.getContext(), rawResId));
    }

    /** Plays a sound file once. */
    public static void playSound(String path) {
        play(MediaPlayer.create(PowerCamApplication.getContext(), Uri.fromFile(new File(path))));
    }

    // MediaPlayer.create gives null when the sound cannot be opened; then nothing plays.
    private static void play(MediaPlayer player) {
        if (player == null) {
            return;
        }
        // Releasing the player on completion frees it without the caller keeping a reference to
        // it.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
}
