package com.briteria.talkingdogy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's part that a phone would give: each sound's length, an accelerometer, and a
 * microphone that hands out samples at the pace of its sample rate.
 */
public class Device
{
	public static SensorManager sensorManager ()
	{
		return (SensorManager) RuntimeEnvironment.getApplication ()
				.getSystemService (Context.SENSOR_SERVICE);
	}

	public static Sensor setUp ()
	{
		// The touch sound lasts 300 ms and every other source 1000 ms. The second argument 0 means
		// preparation completes without delay.
		ShadowMediaPlayer.setMediaInfoProvider (source -> new ShadowMediaPlayer.MediaInfo (
				source.toString ().endsWith ("" + R.raw.touch) ? 300 : 1000, 0));
		// Registering the sensor lets getDefaultSensor find an accelerometer.
		Sensor accelerometer = ShadowSensor.newInstance (Sensor.TYPE_ACCELEROMETER);
		shadowOf (sensorManager ()).addSensor (accelerometer);
		return accelerometer;
	}

	/** Sends one accelerometer reading of the given strength in g to every registered listener. */
	public static void shake (Sensor accelerometer, float g, long timeNanos)
	{
		shadowOf (sensorManager ()).sendSensorEventToListeners (
				SensorEventBuilder.newBuilder ().setSensor (accelerometer)
						.setTimestamp (timeNanos)
						.setValues (new float[] { g * SensorManager.GRAVITY_EARTH, 0, 0 }).build ());
	}

	/**
	 * Waits, in real time (Robolectric's System.currentTimeMillis is its own clock), for the screen
	 * to start another; null if none has started within maxMillis.
	 */
	public static Intent waitForNext (Activity screen, long maxMillis) throws InterruptedException
	{
		long end = Calendar.getInstance ().getTimeInMillis () + maxMillis;
		Intent next;
		while ((next = shadowOf (screen).getNextStartedActivity ()) == null
				&& Calendar.getInstance ().getTimeInMillis () < end)
			Thread.sleep (20);
		return next;
	}

	/**
	 * Microphone fed to every AudioRecord at the record's own sample rate; byte reads (recordings)
	 * are kept in {@link #recorded}.
	 */
	public static class Microphone implements ShadowAudioRecord.AudioRecordSource
	{
		public volatile short level;
		public volatile int sampleRate;
		public final Set<AudioRecord> opened = ConcurrentHashMap.newKeySet ();
		public final ByteArrayOutputStream recorded = new ByteArrayOutputStream ();
		private int counter = 0;

		public Microphone (short level)
		{
			this.level = level;
			// Every AudioRecord gets this same source. sampleRate keeps the rate of the most
			// recently opened record.
			ShadowAudioRecord.setSourceProvider (record ->
			{
				sampleRate = record.getSampleRate ();
				opened.add (record);
				return this;
			});
		}

		private void pace (int samples)
		{
			try
			{
				// Sleeps as long as the samples take at the record's rate: 800 samples at 8000 Hz
				// is 100 ms.
				Thread.sleep (samples * 1000L / sampleRate);
			} catch (InterruptedException e)
			{
				// Keeps the interrupt flag set for the caller.
				Thread.currentThread ().interrupt ();
			}
		}

		@Override
		public int readInByteArray (byte[] data, int offset, int size, boolean blocking)
		{
			pace (size / 2);
			for (int i = 0; i < size; i += 2)
			{
				// The first sample of a new Microphone is +level. Odd samples get a shifting
				// counter % 7 offset, so the recorded bytes are not one repeated pair.
				short sample = (short) (counter++ % 2 == 0 ? level : -level + counter % 7);
				// Little-endian 16-bit PCM: low byte first.
				data[offset + i] = (byte) sample;
				data[offset + i + 1] = (byte) (sample >> 8);
			}
			// The test thread reads recorded while the recording thread writes it.
			synchronized (recorded)
			{
				recorded.write (data, offset, size);
			}
			return size;
		}

		@Override
		public int readInShortArray (short[] data, int offset, int size, boolean blocking)
		{
			pace (size);
			for (int i = 0; i < size; i++)
				data[offset + i] = (short) (i % 2 == 0 ? level : -level);
			return size;
		}
	}
}
