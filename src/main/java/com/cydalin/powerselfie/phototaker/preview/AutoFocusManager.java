/*
 * Turns accelerometer readings into movement events. start registers for readings, each reading is
 * compared with the previous one, and stop unregisters and forgets the baseline.
 */
package com.cydalin.powerselfie.phototaker.preview;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the accelerometer while started and tells the listener each time the acceleration
 * changes by more than MOVE_THRESHOLD (m/s²) since the last reading, so focus can be renewed.
 */
public class AutoFocusManager implements SensorEventListener {
	private static final float MOVE_THRESHOLD = 1.0f;

	private final SensorManager sensorManager;
	private FocusMoveListener listener;
	private float[] lastValues;

	public AutoFocusManager(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setListener(FocusMoveListener listener) {
		this.listener = listener;
	}

	public void start() {
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer nothing is registered and the listener is never told.
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void stop() {
		sensorManager.unregisterListener(this);
		// Clearing the baseline makes the first reading after the next start only a new reference.
		lastValues = null;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] values = event.values;
		if (lastValues != null) {
			float dx = values[0] - lastValues[0];
			float dy = values[1] - lastValues[1];
			float dz = values[2] - lastValues[2];
			// Euclidean distance between readings: from (0, 0, 9.8) to (0.6, 0.8, 9.8) it is
			// exactly 1.0, which does not pass the strict > test.
			float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
			if (dist > MOVE_THRESHOLD && listener != null) {
				listener.onFocusMoving(dist, true);
			}
		}
		// Copies the values so the baseline stays fixed even if the event array is reused.
		lastValues = new float[] { values[0], values[1], values[2] };
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
