package com.briteria.talkingdogy;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Accelerometer listener that calls its callback once per shake: a reading above 2.7 g, at least
 * 500 ms (by the events' own timestamps) after the last call.
 */
public class ShakeDetector implements SensorEventListener
{
	private static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;
	private static final long SHAKE_QUIET_NANOS = 500000000L;

	private ShakeCallback callback;
	/**
	 * Starting at minus 500 ms lets a shake with timestamp 0 count.
	 */
	private long lastShakeTime = -SHAKE_QUIET_NANOS;

	public interface ShakeCallback
	{
		void onShake ();
	}

	public void setCallback (ShakeCallback callback)
	{
		this.callback = callback;
	}

	@Override
	public void onSensorChanged (SensorEvent event)
	{
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// This is the length of the acceleration vector in g, about 1 at rest.
		double gForce = Math.sqrt (x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;

		// For example, after a call at 200 ms a reading at 699 ms is ignored and one at 700 ms
		// calls again.
		if (gForce > SHAKE_THRESHOLD_GRAVITY
				&& event.timestamp - lastShakeTime >= SHAKE_QUIET_NANOS)
		{
			lastShakeTime = event.timestamp;
			// The callback is not checked, so setCallback must come before strong readings arrive.
			callback.onShake ();
		}
	}

	@Override
	public void onAccuracyChanged (Sensor sensor, int accuracy)
	{
	}
}
