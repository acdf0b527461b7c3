/*
 * Tests VoiceActivity with a loud simulated microphone. Holding the image records, and releasing
 * it plays the whole recording back at a higher sample rate while an animation runs. A second
 * quick press locks the image for three seconds, and a shake dances for fifteen seconds. The
 * AudioTrack listener fills played and playedRate, which the tests read after waitForPlayback.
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

@RunWith (RobolectricTestRunner.class)
public class VoiceActivityTest
{
	private Sensor accelerometer;
	private Device.Microphone mic;
	// Written by the AudioTrack listener, possibly off the test thread, so writes are synchronized
	// and playedRate is volatile.
	private final ByteArrayOutputStream played = new ByteArrayOutputStream ();
	private volatile int playedRate;
	private VoiceActivity activity;
	private ImageView girl;

	@Before
	public void setUp ()
	{
		accelerometer = Device.setUp ();
		mic = new Device.Microphone ((short) 9000);
		ShadowAudioTrack.addAudioDataListener ((track, data, format) ->
		{
			synchronized (played)
			{
				played.write (data, 0, data.length);
			}
			playedRate = format.getSampleRate ();
		});
		activity = Robolectric.setupActivity (VoiceActivity.class);
		girl = activity.findViewById (R.id.girl_image);
	}

	private void touch (int action)
	{
		girl.dispatchTouchEvent (MotionEvent.obtain (0, 0, action, 0, 0, 0));
	}

	// Polls up to 250 × 20 ms, that is 5 s of real time, for the first audio, sleeps 100 ms more
	// for the rest, then runs the main-looper tasks due now.
	private void waitForPlayback () throws InterruptedException
	{
		for (int i = 0; i < 250 && playedRate == 0; i++)
			Thread.sleep (20);
		Thread.sleep (100);
		shadowOf (Looper.getMainLooper ()).idle ();
	}

	@Test
	public void holdingRecordsAndReleasingPlaysAllOfItBackHigher () throws Exception
	{
		touch (MotionEvent.ACTION_DOWN);
		assertEquals (R.drawable.listen, shadowOf (girl.getBackground ()).getCreatedFromResId ());
		// Gives the recording real time to fill, as the microphone hands out samples at the pace
		// of its sample rate.
		Thread.sleep (700);
		touch (MotionEvent.ACTION_UP);
		assertSame (activity.recordingAnimation, girl.getBackground ());
		assertTrue (activity.recordingAnimation.isRunning ());
		waitForPlayback ();

		assertEquals (11025, mic.sampleRate);
		// Playing 11025 Hz samples at 18000 Hz raises them by a factor of about 1.63.
		assertEquals (18000, playedRate);
		assertTrue (mic.recorded.size () > 0);
		// Byte-for-byte equality: nothing recorded is dropped and nothing is added.
		assertArrayEquals (mic.recorded.toByteArray (), played.toByteArray ());
		assertFalse (activity.recordingAnimation.isRunning ());
	}

	/** A microphone that supports no recording format. */
	@Implements (AudioRecord.class)
	public static class MicrophoneWithoutSupport
	{
		// Makes getMinBufferSize report ERROR_BAD_VALUE for every rate and format; @Config
		// installs it for one test only.
		@Implementation
		protected static int native_get_min_buff_size (int sampleRate, int channels, int format)
		{
			return AudioRecord.ERROR_BAD_VALUE;
		}
	}

	@Test
	@Config (shadows = MicrophoneWithoutSupport.class)
	public void withoutSupportForItsFormatAPressRecordsNothing () throws Exception
	{
		touch (MotionEvent.ACTION_DOWN);
		touch (MotionEvent.ACTION_UP);
		// Real time and a looper idle give any recording a chance to start and play before the
		// test checks that none did.
		Thread.sleep (300);
		shadowOf (Looper.getMainLooper ()).idle ();
		assertFalse (activity.recordingAnimation.isRunning ());
		assertEquals (0, played.size ());
	}

	@Test
	public void twoQuickPressesLockTheImageForThreeSeconds () throws Exception
	{
		touch (MotionEvent.ACTION_DOWN);
		touch (MotionEvent.ACTION_UP);
		waitForPlayback ();
		// Pressing again right after playback locks the image instead of recording.
		touch (MotionEvent.ACTION_DOWN);
		touch (MotionEvent.ACTION_UP);

		assertEquals ("Wait for a While...", ShadowToast.getTextOfLatestToast ());
		assertFalse (girl.isEnabled ());
		assertSame (activity.recordingAnimation, girl.getBackground ());

		// Three seconds of looper time re-enable the image.
		shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofSeconds (3));
		assertTrue (girl.isEnabled ());
		assertEquals ("Now Touch For Recording...", ShadowToast.getTextOfLatestToast ());
	}

	@Test
	public void aShakeDancesWithLoopingSoundForFifteenSeconds ()
	{
		Device.shake (accelerometer, 4, 1000000000L);
		assertSame (activity.danceAnimation, girl.getBackground ());
		assertTrue (activity.danceAnimation.isRunning ());
		assertEquals (DataSource.toDataSource (activity, Uri.parse (
				"android.resource://com.briteria.talkingdogy/" + R.raw.dance)),
				shadowOf (activity.player).getDataSource ());
		assertTrue (activity.player.isLooping () && activity.player.isPlaying ());

		shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofSeconds (15));
		// After fifteen seconds the image rests on the dance002 frame and the sound has stopped.
		assertEquals (R.drawable.dance002, shadowOf (girl.getBackground ()).getCreatedFromResId ());
		assertFalse (activity.danceAnimation.isRunning ());
		assertFalse (activity.player.isPlaying ());
	}
}
