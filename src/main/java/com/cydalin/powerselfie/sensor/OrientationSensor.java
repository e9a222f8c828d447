/*
 * The wrapped OrientationEventListener snaps each reading to the nearest quarter and passes it to
 * update. update compares it with the stored quarter and notifies listeners only on a change.
 * addListener enables the system listener, and removeListener disables it once no listener is
 * left. orientation is 0 until a reading arrives.
 */
package com.cydalin.powerselfie.sensor;

import android.content.Context;
import android.view.OrientationEventListener;

import java.util.ArrayList;

/**
 * The device orientation, in quarters (0, 90, 180, 270 degrees clockwise), from the system
 * orientation sensor. The sensor runs while at least one listener is registered.
 */
public class OrientationSensor {
    private final ArrayList<OrientationListener> listeners = new ArrayList<OrientationListener>();
    private final OrientationEventListener eventListener;
    private int orientation;

    public OrientationSensor(Context context) {
        eventListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees != ORIENTATION_UNKNOWN) {
                    // Rounds to the nearest 90 degrees: 44 gives 0, 46 gives 90, and 316 gives
                    // 360, which % 360 turns into 0.
                    update(((degrees + 45) / 90 * 90) % 360);
                }
            }
        };
    }

    // Reports a change of quarter to every listener, taking the shorter way round.
    void update(int newOrientation) {
        if (newOrientation == orientation) {
            return;
        }
        // Example: going from 270 to 0, the raw turn is -270. It becomes +90, so listeners get
        // (90, 360).
        int turn = newOrientation - orientation;
        if (turn > 180) {
            turn -= 360;
        } else if (turn < -180) {
            turn += 360;
        }
        int previous = orientation;
        orientation = newOrientation;
        // Iterates a copy so that a listener may add or remove listeners while it is being
        // notified.
        for (OrientationListener listener : new ArrayList<OrientationListener>(listeners)) {
            listener.onOrientationChanged(turn, previous + turn);
        }
    }

    public void addListener(OrientationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        eventListener.enable();
    }

    public void removeListener(OrientationListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            eventListener.disable();
        }
    }

    public int getOrientation() {
        return orientation;
    }
}
