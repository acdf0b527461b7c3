/*
 * Drives Talk on a simulated device: a touch plays the touch sound once, a shake starts a looping
 * dance, and loud microphone input is recorded and played back when it turns quiet. idle advances
 * the main looper's clock without real time passing, so the tests also sleep where work runs on
 * other threads.
 */
package com.briteria.talkingdogy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

@RunWith (RobolectricTestRunner.class)
public class TalkTest
{
	private Sensor accelerometer;
	private Device.Microphone mic;
	private ActivityController<Talk> controller;
	private Talk activity;
	private ImageView girl;

	@Before
	public void setUp ()
	{
		// The accelerometer and the microphone's source provider are set up before the activity is
		// built, so the sensor exists and every AudioRecord opened reads from mic.
		accelerometer = Device.setUp ();
		mic = new Device.Microphone ((short) 0);
		controller = Robolectric.buildActivity (Talk.class).setup ();
		activity = controller.get ();
		girl = activity.findViewById (R.id.girl_image);
	}

	private DataSource sound (int id)
	{
		return DataSource.toDataSource (activity,
				Uri.parse ("android.resource://com.briteria.talkingdogy/" + id));
	}

	// Runs the main-looper tasks that fall due within millis of simulated time.
	private void idle (long millis)
	{
		shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofMillis (millis));
	}

	@Test
	public void aTouchPlaysTheTouchSoundOnceAndRestartsIt ()
	{
		girl.dispatchTouchEvent (MotionEvent.obtain (0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals (sound (R.raw.touch), shadowOf (activity.player).getDataSource ());
		assertTrue (activity.player.isPlaying ());
		assertFalse (activity.player.isLooping ());
		idle (200);
		// Device.setUp gives the touch sound 300 ms, so at 200 ms it is still playing.
		assertEquals (200, activity.player.getCurrentPosition ());

		girl.dispatchTouchEvent (MotionEvent.obtain (0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue (activity.player.isPlaying ());
		assertEquals (0, activity.player.getCurrentPosition ());
	}

	@Test
	public void aShakeDancesWithLoopingSoundAndAnotherRestartsIt ()
	{
		// 4 g at one second passes both the threshold and the quiet period.
		Device.shake (accelerometer, 4, 1000000000L);
		assertSame (activity.danceAnimation, girl.getBackground ());
		assertTrue (activity.danceAnimation.isRunning ());
		assertEquals (sound (R.raw.dance), shadowOf (activity.player).getDataSource ());
		assertTrue (activity.player.isLooping () && activity.player.isPlaying ());
		idle (400);
		assertEquals (400, activity.player.getCurrentPosition ());

		Device.shake (accelerometer, 4, 2000000000L);
		assertTrue (activity.player.isLooping () && activity.player.isPlaying ());
		// A second shake one second later restarts the loop from zero.
		assertEquals (0, activity.player.getCurrentPosition ());
	}

	@Test
	public void loudInputIsRecordedAndPlayedBackWhenItTurnsQuiet () throws Exception
	{
		ByteArrayOutputStream played = new ByteArrayOutputStream ();
		int[] playedRate = { 0 };
		boolean[] playedOnMainThread = { false };
		ShadowAudioTrack.addAudioDataListener ((track, data, format) ->
		{
			playedRate[0] = format.getSampleRate ();
			playedOnMainThread[0] |= Looper.myLooper () == Looper.getMainLooper ();
			played.write (data, 0, data.length);
		});

		mic.level = 9000;
		idle (1000);
		Thread.sleep (600);
		// One second of loud input, plus real time for work off the main thread, leads to a second
		// AudioRecord being opened.
		assertEquals (2, mic.opened.size ());
		mic.level = 0;
		idle (1000);
		// Polls up to 100 × 20 ms, that is 2 s of real time, for playback to reach AudioTrack.
		for (int i = 0; i < 100 && played.size () == 0; i++)
			Thread.sleep (20);
		assertFalse (playedOnMainThread[0]);
		assertEquals (8000, playedRate[0]);
		assertTrue (played.size () > 0);
		assertArrayEquals (mic.recorded.toByteArray (), played.toByteArray ());
		// The first sample is decoded little-endian: 9000 is 0x2328, stored as 0x28 then 0x23.
		assertEquals (9000, (played.toByteArray ()[0] & 0xff) | (played.toByteArray ()[1] << 8));

		controller.pause ().stop ();
		// Duration.ZERO here means nothing is left queued on the main looper after stopping.
		assertEquals (Duration.ZERO, shadowOf (Looper.getMainLooper ()).getNextScheduledTaskTime ());
		controller.restart ().resume ();
		idle (1000);
		assertEquals (3, mic.opened.size ());

		mic.level = 9000;
		idle (1000);
		Thread.sleep (300);
		assertEquals (4, mic.opened.size ());
		controller.pause ().stop ();
		// Every record opened in the test, across the restart, must be released by the final stop.
		for (AudioRecord record : mic.opened)
			assertEquals (AudioRecord.STATE_UNINITIALIZED, record.getState ());
	}

	@Test
	public void withoutSupportForItsFormatLoudInputRecordsNothing ()
	{
		// ERROR_BAD_VALUE is what AudioRecord.getMinBufferSize returns for an unsupported format;
		// with it, only the first record is ever opened.
		activity.bufferSize = AudioRecord.ERROR_BAD_VALUE;
		mic.level = 9000;
		idle (1000);
		mic.level = 0;
		idle (1000);
		assertEquals (1, mic.opened.size ());
	}
}
