/*
 * Sends timed accelerometer readings to a registered ShakeDetector and counts its callbacks.
 */
package com.briteria.talkingdogy;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith (RobolectricTestRunner.class)
public class ShakeDetectorTest
{
	private static final long MS = 1000000L;

	@Test
	public void callsOncePerShakeAndNeverAtRest ()
	{
		Sensor accelerometer = Device.setUp ();
		int[] shakes = { 0 };
		ShakeDetector detector = new ShakeDetector ();
		detector.setCallback (() -> shakes[0]++);
		Device.sensorManager ().registerListener (detector, accelerometer,
				SensorManager.SENSOR_DELAY_UI);

		// Readings of 1 g and 2 g stay below the 2.7 g threshold.
		Device.shake (accelerometer, 1, 0);
		Device.shake (accelerometer, 2, 100 * MS);
		assertEquals (0, shakes[0]);

		// The 3 g reading at 200 ms fires; the readings at 400 ms and 699 ms fall within 500 ms of
		// it.
		Device.shake (accelerometer, 3, 200 * MS);
		Device.shake (accelerometer, 4, 400 * MS);
		Device.shake (accelerometer, 3, 699 * MS);
		assertEquals (1, shakes[0]);

		// Exactly 500 ms after the last call meets the bound, since the check is greater than or
		// equal.
		Device.shake (accelerometer, 3, 700 * MS);
		assertEquals (2, shakes[0]);
	}
}
