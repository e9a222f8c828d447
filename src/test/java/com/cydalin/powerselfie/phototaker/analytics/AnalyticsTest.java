/*
 * Checks the log line that Analytics.logEvent writes under the FlurryAgent tag when it is given an
 * event id and a value.
 */
package com.cydalin.powerselfie.phototaker.analytics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void eventWithAValueIsLoggedWithTheEventIdAsItsKey() {
        Analytics.logEvent("Direct Share", "wechat");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FlurryAgent");
        // Only the last FlurryAgent entry is checked, so entries logged before this call do not
        // matter.
        assertEquals("event Direct Share {Direct Share=wechat}", logs.get(logs.size() - 1).msg);
    }
}
