package com.cydalin.powerselfie.phototaker.analytics;

import static org.junit.Assert.assertEquals;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void eventWithAValueIsLoggedWithTheEventIdAsItsKey() {
        Analytics.logEvent("Direct Share", "wechat");
        int last = FlurryAgent.events.size() - 1;
        assertEquals("Direct Share", FlurryAgent.events.get(last));
        assertEquals("{Direct Share=wechat}", String.valueOf(FlurryAgent.eventParameters.get(last)));
    }
}
