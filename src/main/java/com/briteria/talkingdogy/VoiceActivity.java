/*
 * Runs a push-to-talk screen: pressing the picture starts an 11025 Hz AudioRecord capture into a
 * PCM file on a worker thread, and lifting the finger starts an AsyncTask that ends the capture,
 * waits for the worker and plays the file at 18000 Hz while a looping animation runs. A shake
 * starts a dance animation with a looping dance sound, and a runnable posted 15 seconds later
 * stops both. Two presses less than a second apart block touches for 3 seconds. The recording flag
 * is shared by the main thread, the worker loop and the task's background thread.
 */
package com.briteria.talkingdogy;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder.AudioSource;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.ads.core.AdManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class VoiceActivity extends Activity
{

	ImageView girlView;

	/**
	 * recordingAnimation loops five 300 ms frames, a 1500 ms cycle, and is started and stopped by
	 * StopRecordingTask.
	 */
	AnimationDrawable recordingAnimation, danceAnimation;

	MediaPlayer player;

	private SensorManager sensorManager;

	private ShakeDetector shakeDetector;

	/**
	 * Minimum capture buffer in bytes for 11025 Hz mono 16-bit, or a negative error code that
	 * makes startRecording return without recording.
	 */
	private int bufferSize = AudioRecord.getMinBufferSize (11025,
			AudioFormat.CHANNEL_IN_MONO,
			AudioFormat.ENCODING_PCM_16BIT);

	private AudioRecord recorder = null;

	private Thread recordThread = null;

	/**
	 * Set true on the main thread in startRecording and false on the task's background thread in
	 * stopRecording; volatile makes both writes visible to the worker's loop.
	 */
	private volatile boolean recording = false;

	boolean active = false, playing = false;
	/**
	 * Alternates 1, 2, 1 on each press; state 1 stamps both times and state 2 only lastTouchTime,
	 * so the gap is measured between the first and second press of each pair.
	 */
	int touchState = 1;
	boolean touchAllowed = true;
	public long firstTouchTime = 0, lastTouchTime = 0;

	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		requestWindowFeature (Window.FEATURE_NO_TITLE);
		setContentView (R.layout.activity_talk);

		AdManager.showAd (this, false);

		girlView = findViewById (R.id.girl_image);

		// Only this first player gets the completion listener; players built later in the shake
		// handler do not.
		player = MediaPlayer.create (getApplicationContext (), R.raw.dance);

		sensorManager = (SensorManager) getSystemService (Context.SENSOR_SERVICE);
		shakeDetector = new ShakeDetector ();

		danceAnimation = new AnimationDrawable ();
		danceAnimation.addFrame (getResources ().getDrawable (R.drawable.dance001), 300);
		danceAnimation.addFrame (getResources ().getDrawable (R.drawable.dance002), 300);
		danceAnimation.addFrame (getResources ().getDrawable (R.drawable.dance003), 300);
		danceAnimation.addFrame (getResources ().getDrawable (R.drawable.dance001), 300);
		danceAnimation.addFrame (getResources ().getDrawable (R.drawable.dance002), 300);
		danceAnimation.addFrame (getResources ().getDrawable (R.drawable.dance003), 300);
		danceAnimation.setOneShot (false);

		recordingAnimation = new AnimationDrawable ();

		recordingAnimation.addFrame (getResources ().getDrawable (R.drawable.dance001), 300);
		recordingAnimation.addFrame (getResources ().getDrawable (R.drawable.dance002), 300);
		recordingAnimation.addFrame (getResources ().getDrawable (R.drawable.dance003), 300);
		recordingAnimation.addFrame (getResources ().getDrawable (R.drawable.dance001), 300);
		recordingAnimation.addFrame (getResources ().getDrawable (R.drawable.dance002), 300);
		recordingAnimation.setOneShot (false);

		player.setOnCompletionListener (new OnCompletionListener () {

			@Override
			public void onCompletion (MediaPlayer mediaPlayer)
			{

				mediaPlayer.release ();
				playing = false;

			}
		});

		shakeDetector.setCallback (new ShakeDetector.ShakeCallback () {
			@Override
			public void onShake ()
			{
				if (!danceAnimation.isRunning ())
				{
					girlView.setBackgroundDrawable (danceAnimation);
					danceAnimation.start ();

					Handler handler = new Handler ();
					handler.postDelayed (new Runnable () {
						public void run ()
						{
							// After 15000 ms the picture returns to a still frame and the player
							// is stopped and reset, but playing keeps its value, so a later shake
							// takes the branch that reloads this same player.
							girlView.setBackgroundResource (R.drawable.dance002);
							danceAnimation.stop ();
							player.stop ();
							player.reset ();
						}
					}, 15000);

				}

				// If idle, a new player replaces the old; otherwise the current one is stopped,
				// reset and reloaded; both end with the dance sound looping from the start and
				// playing true.
				if (!playing)
				{
					player.release ();
					player = new MediaPlayer ();
					try
					{
						player.setDataSource (
								getApplicationContext (),
								Uri.parse ("android.resource://"
										+ "com.briteria.talkingdogy/"
										+ R.raw.dance));
					} catch (IllegalArgumentException e)
					{
						e.printStackTrace ();
					} catch (SecurityException e)
					{
						e.printStackTrace ();
					} catch (IllegalStateException e)
					{
						e.printStackTrace ();
					} catch (IOException e)
					{
						e.printStackTrace ();
					}

					try
					{
						player.prepare ();
					} catch (IllegalStateException e)
					{
						e.printStackTrace ();
					} catch (IOException e)
					{
						e.printStackTrace ();
					}
					player.start ();
					player.setLooping (true);
					playing = true;

				} else
				{
					playing = false;
					player.stop ();
					player.reset ();

					try
					{
						player.setDataSource (
								getApplicationContext (),
								Uri.parse ("android.resource://"
										+ "com.briteria.talkingdogy/"
										+ R.raw.dance));
					} catch (IllegalArgumentException e)
					{
						e.printStackTrace ();
					} catch (SecurityException e)
					{
						e.printStackTrace ();
					} catch (IllegalStateException e)
					{
						e.printStackTrace ();
					} catch (IOException e)
					{
						e.printStackTrace ();
					}

					try
					{
						player.prepare ();
					} catch (IllegalStateException e)
					{
						e.printStackTrace ();
					} catch (IOException e)
					{
						e.printStackTrace ();
					}

					player.setLooping (true);
					player.start ();
					playing = true;

				}

			}
		});

		girlView.setOnTouchListener (new OnTouchListener () {

			@Override
			public boolean onTouch (View v, MotionEvent event)
			{
				switch (event.getAction ())
				{
					case MotionEvent.ACTION_DOWN:

						Calendar calendar;
						long elapsedMillis;

						// Worked case: presses at 10000 and 10600 ms give 600, which blocks
						// touches for 3000 ms; presses at 10000 and 12500 give 2500, which records
						// normally. The first press of a pair gives 0, which the != 0 test lets
						// through.
						if (touchState == 1)
						{
							calendar = Calendar.getInstance ();
							firstTouchTime = calendar.getTimeInMillis ();
							lastTouchTime = calendar.getTimeInMillis ();
							touchState = 2;
							Log.i ("i", "1");
						}
						else if (touchState == 2)
						{
							calendar = Calendar.getInstance ();
							lastTouchTime = calendar.getTimeInMillis ();
							touchState = 1;
							Log.i ("i", "2");
						}
						elapsedMillis = lastTouchTime - firstTouchTime;

						Log.i ("1", "" + firstTouchTime);
						Log.i ("2", "" + lastTouchTime);
						Log.i ("diffrence", "" + elapsedMillis);

						// A blocked press also skips startRecording below, because touchAllowed is
						// cleared before that check.
						if (elapsedMillis < 1000 && elapsedMillis != 0)
						{

							Toast.makeText (
									getApplicationContext (),
									"Wait for a While...",
									Toast.LENGTH_SHORT).show ();
							girlView.setEnabled (false);
							touchAllowed = false;

							Handler handler = new Handler ();
							handler.postDelayed (new Runnable () {
								public void run ()
								{
									girlView.setEnabled (true);
									touchAllowed = true;
									Toast.makeText (
											getApplicationContext (),
											"Now Touch For Recording...",
											Toast.LENGTH_SHORT).show ();
									// Resetting to 1 makes the next press start a new pair instead
									// of being measured against the blocked one.
									touchState = 1;
								}
							}, 3000);

						}

						if (touchAllowed)
						{
							danceAnimation.stop ();
							player.stop ();
							player.reset ();

							girlView.setBackgroundResource (R.drawable.listen);
							startRecording ();
						}

						break;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:

						// touchAllowed also guards the release, so a press blocked on the way down
						// starts no stop task.
						if (touchAllowed)
							new StopRecordingTask ().execute ();
						break;
				}
				return true;
			}
		});

	}

	@Override
	public void onResume ()
	{
		super.onResume ();
		sensorManager.registerListener (shakeDetector,
				sensorManager.getDefaultSensor (Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);

	}

	@Override
	public void onPause ()
	{
		super.onPause ();
		sensorManager.unregisterListener (shakeDetector);
	}

	@Override
	public void onBackPressed ()
	{
		super.onBackPressed ();
		AdManager.showAd (this, false);
		player.stop ();
		player.reset ();

	}

	private void startRecording ()
	{

		if (bufferSize == AudioRecord.ERROR_BAD_VALUE)
		{
			Log.e ("VoiceRecord",
					"Bad Value for \"bufferSize\", recording parameters are not supported by the hardware");
			// Returning here leaves recording false and creates no recorder, so stopRecording's
			// null check skips the stop when the finger lifts.
			return;
		}

		if (bufferSize == AudioRecord.ERROR)
		{
			Log.e ("VoiceRecord",
					"Bad Value for \"bufferSize\", implementation was unable to query the hardware for its output properties");
			return;
		}

		Log.e ("VoiceRecord", "\"bufferSize\"=" + bufferSize);
		recorder = new AudioRecord (AudioSource.MIC, 11025,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize);
		recorder.startRecording ();
		// Set before the worker starts so its loop condition holds on the first pass.
		recording = true;

		recordThread = new Thread (new Runnable () {
			@Override
			public void run ()
			{
				recordLoop ();
			}
		}, "AudioRecorder Thread");
		recordThread.start ();

	}

	private void recordLoop ()
	{
		byte[] buffer = new byte[bufferSize];

		FileOutputStream os = null;
		try
		{
			// Truncates the previous recording; if opening fails, os stays null and the loop reads
			// but discards audio until recording is cleared.
			os = new FileOutputStream ("/sdcard/8k16bitMono.pcm");
		} catch (FileNotFoundException e)
		{
			e.printStackTrace ();
		}

		while (true == recording)
		{
			// At 11025 two-byte samples per second the recorder produces 22050 bytes per second;
			// each read returns at most bufferSize of them.
			int read = recorder.read (buffer, 0, bufferSize);

			try
			{
				if (os != null && read > 0)
				{
					os.write (buffer, 0, read);
				}
			} catch (IOException e)
			{
				e.printStackTrace ();
			}
		}

		try
		{
			if (os != null)
			{
				os.close ();
			}
		} catch (IOException e)
		{
			e.printStackTrace ();
		}

	}

	private void stopRecording () throws IOException
	{
		if (recorder != null)
		{
			// Clearing recording before join is what lets the worker leave its loop and close the
			// file.
			recording = false;
			try
			{
				recordThread.join ();
			} catch (InterruptedException e)
			{
				e.printStackTrace ();
			}

			recorder.stop ();
			recorder.release ();
			recorder = null;
			recordThread = null;
			// Runs on the task's background thread, so the blocking playback keeps doInBackground
			// busy until the clip has been written.
			playFile ("/sdcard/8k16bitMono.pcm");
		}
	}

	private void playFile (String filepath) throws IOException
	{

		if (null != filepath)
		{
			File file = new File (filepath);
			byte[] byteData = new byte[(int) file.length ()];

			Log.d ("VoiceRecord", (int) file.length () + "");
			FileInputStream in;
			try
			{
				in = new FileInputStream (file);
				in.read (byteData);
				in.close ();
			} catch (FileNotFoundException e)
			{
				e.printStackTrace ();
			}

			// Plays at 18000 Hz data captured at 11025 Hz, so each sample lasts about 0.61 of its
			// recorded time: a 2-second clip of 44100 bytes plays in about 1.23 s at a higher
			// pitch.
			int minBufferSize = AudioTrack.getMinBufferSize (18000,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			Log.d ("VoiceRecord", minBufferSize + "");
			AudioTrack at = new AudioTrack (AudioManager.STREAM_MUSIC, 18000,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
					AudioTrack.MODE_STREAM);
			if (at != null)
			{
				at.play ();
				// Write the byte array to the track
				at.write (byteData, 0, byteData.length);
				// A stream-mode write blocks until every byte is queued, so stop and release
				// follow the whole clip on the calling thread.
				at.stop ();
				at.release ();
			} else
				Log.d ("VoiceRecord", "audio track is not initialised ");

		}
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{

		return super.onKeyDown (keyCode, event);
	}

	/**
	 * Ends a recording off the main thread: the animation starts on the UI thread, the join and
	 * playback run in the background, and onPostExecute stops the animation once playFile returns.
	 */
	class StopRecordingTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected void onPreExecute ()
		{
			super.onPreExecute ();
			girlView.setBackgroundDrawable (recordingAnimation);
			recordingAnimation.start ();

		}

		@Override
		protected Void doInBackground (Void... params)
		{

			try
			{
				stopRecording ();
			} catch (IOException e)
			{
				e.printStackTrace ();
			}
			return null;
		}

		@Override
		protected void onPostExecute (Void result)
		{
			super.onPostExecute (result);
			recordingAnimation.stop ();
		}

	}

}
