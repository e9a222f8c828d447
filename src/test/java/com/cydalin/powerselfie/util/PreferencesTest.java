package com.cydalin.powerselfie.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydalin.powerselfie.phototaker.capturemodule.EffectConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void effectChosenThroughOneConfigIsTheStoredEffectOfTheNext() {
        new EffectConfig().setEffectTypeId(1041);
        assertEquals(1041, new EffectConfig().getEffectTypeId());
    }

    @Test
    public void setterNamesWriteTheSameStoreThatRemoveClears() {
        // FramePanel and FrameAdapter write with setInt/setBoolean; BaseCaptureFragment reads with getInt.
        Preferences.setInt("frame_size", 70);
        Preferences.setBoolean("heart", false);
        assertEquals(70, Preferences.getInt("frame_size", 100));
        assertFalse(Preferences.getBoolean("heart", true));
        Preferences.remove("heart");
        assertTrue(Preferences.getBoolean("heart", true));
    }
}
