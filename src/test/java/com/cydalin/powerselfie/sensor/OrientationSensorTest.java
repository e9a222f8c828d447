/*
 * Checks OrientationSensor through the application's shared instance: a listener hears one event
 * per change, with each rotation step taken the short way round, and hears nothing once removed.
 */
package com.cydalin.powerselfie.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cydalin.powerselfie.PowerCamApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class OrientationSensorTest {

    @Test
    public void listenersHearEachQuarterTurnTheShortWayRound() {
        OrientationSensor sensor = PowerCamApplication.getInstance().getOrientationSensor();
        final ArrayList<int[]> heard = new ArrayList<int[]>();
        OrientationListener listener = new OrientationListener() {
            @Override
            public void onOrientationChanged(int rotationDegrees, int orientation) {
                heard.add(new int[] { rotationDegrees, orientation });
            }
        };
        sensor.addListener(listener);
        // From the sensor's starting value the move to 270 is heard as a -90 step, the short way;
        // the repeated 270 is no change and gives no event.
        sensor.update(270);
        sensor.update(270);
        // Back to 0 is a +90 step; the second number it carries is 360, not 0.
        sensor.update(0);
        sensor.removeListener(listener);
        // The removed listener hears nothing, but getOrientation still follows this update to 90.
        sensor.update(90);

        assertEquals(2, heard.size());
        assertArrayEquals(new int[] { -90, -90 }, heard.get(0));
        assertArrayEquals(new int[] { 90, 360 }, heard.get(1));
        assertEquals(90, sensor.getOrientation());
    }
}
