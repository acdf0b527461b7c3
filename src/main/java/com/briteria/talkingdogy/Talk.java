/*
 * Runs a screen where a picture reacts to a shake with a looping dance animation and sound, to a
 * touch with the touch sound, and to noise by repeating what the microphone heard. Every second
 * noiseChecker, on the main-thread handler, reads NoiseDetector's level; a rise above threshold
 * starts an AudioRecord whose worker thread streams 8000 Hz 16-bit mono PCM into a file, and a
 * fall below it ends the worker, joins it and plays the file through an AudioTrack. The recording
 * flag is shared by the checker, the worker loop and stopNoiseMonitoring.
 */
package com.briteria.talkingdogy;

import android.annotation.SuppressLint;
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
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;

import com.briteria.talkingdogy.ShakeDetector.ShakeCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Talk extends Activity
{
	ImageView girlView;
	/**
	 * danceAnimation loops six 300 ms frames, one cycle every 1800 ms; touchAnimation gets no
	 * frames in onCreate.
	 */
	AnimationDrawable danceAnimation, touchAnimation;

	/**
	 * Replaced by a fresh MediaPlayer whenever a handler finds playing false, so code must read
	 * the field rather than keep an old reference.
	 */
	MediaPlayer player;
	private SensorManager sensorManager;
	private ShakeDetector shakeDetector;

	boolean playing = false, animating = false;
	/**
	 * Written on the main thread and read by the recording thread's loop; volatile makes a false
	 * value visible to that loop.
	 */
	volatile boolean recording = false;
	private AudioRecord recorder = null;
	private Thread recordThread = null;
	/**
	 * Minimum capture buffer for 8000 Hz mono 16-bit; may be a negative error code, on which
	 * startRecording records nothing.
	 */
	int bufferSize = AudioRecord.getMinBufferSize(8000,
			AudioFormat.CHANNEL_IN_MONO,
			AudioFormat.ENCODING_PCM_16BIT);

	private NoiseDetector noiseDetector;
	Runnable monitorStarter;
	/**
	 * Keeps onResume from starting a second noiseChecker chain when the activity resumes after
	 * onPause without an onStop in between.
	 */
	private boolean monitoring = false;
	/**
	 * A level exactly equal to this matches neither branch in noiseChecker.
	 */
	private int threshold = 1;
	Runnable noiseChecker;

	/**
	 * Created on the main thread with the activity, so noiseChecker and its reposts run on the
	 * main looper.
	 */
	private Handler handler = new Handler();

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_talk);
		girlView = findViewById (R.id.girl_image);

		Log.i ("BUFFER SIZE VALUE IS ", "" + bufferSize);

		noiseDetector = new NoiseDetector ();

		danceAnimation = new AnimationDrawable ();
		danceAnimation.addFrame (getResources ().getDrawable (R.drawable.dance001), 300);
		danceAnimation.addFrame (getResources ().getDrawable (R.drawable.dance002), 300);
		danceAnimation.addFrame (getResources ().getDrawable (R.drawable.dance003), 300);
		danceAnimation.addFrame (getResources ().getDrawable (R.drawable.dance002), 300);
		danceAnimation.addFrame (getResources ().getDrawable (R.drawable.dance003), 300);
		danceAnimation.addFrame (getResources ().getDrawable (R.drawable.dance001), 300);
		danceAnimation.setOneShot (false);

		touchAnimation = new AnimationDrawable ();
		player = MediaPlayer.create (getApplicationContext (), R.raw.dance);

		sensorManager = (SensorManager) getSystemService (Context.SENSOR_SERVICE);
		shakeDetector = new ShakeDetector ();

		player.setOnCompletionListener (new OnCompletionListener () {

			@Override
			public void onCompletion (MediaPlayer mediaPlayer)
			{
				// Clears playing so the next shake or touch builds a new player instead of reusing
				// this released one.
				mediaPlayer.release ();
				playing = false;
			}
		});

		monitorStarter = new Runnable () {
			public void run ()
			{
				startNoiseMonitoring ();
			}
		};

		noiseChecker = new Runnable () {
			@SuppressLint("SdCardPath")
			@Override
			public void run ()
			{
				// Worked cases with threshold 1: level 3.5 while idle starts recording, 0.4 while
				// recording stops and plays the file, and exactly 1, or a level that matches the
				// current state, changes nothing.
				double amplitude = noiseDetector.getLevel ();

				if (amplitude > threshold && !recording)
				{
					Log.i ("start recording", "ok");
					// Set before startRecording so the worker's loop sees true from its first
					// pass; startRecording clears it again for either buffer error it checks.
					recording = true;
					startRecording ();
				} else if (amplitude < threshold && recording)
				{
					Log.i ("end recording", "ok");
					try
					{
						// Clearing the flag first lets the worker leave its loop, which the join
						// in stopRecording waits for.
						recording = false;
						stopRecording ();
						playFile ("/sdcard/8k16bitMono.pcm");
					} catch (IOException e)
					{
						e.printStackTrace ();
					}
				}

				// Reposts itself, giving one check per second until stopNoiseMonitoring removes
				// the pending callback.
				handler.postDelayed (noiseChecker, 1000);
			}
		};

		girlView.setOnTouchListener (new OnTouchListener () {

			@Override
			public boolean onTouch (View v, MotionEvent event)
			{
				if (danceAnimation.isRunning ())
					danceAnimation.stop ();

				if (!animating)
				{
					girlView.setBackgroundDrawable (touchAnimation);
					touchAnimation.start ();
					animating = true;
				} else
				{
					touchAnimation.stop ();
					girlView.setBackgroundDrawable (touchAnimation);
					touchAnimation.start ();
					animating = false;
				}

				// If idle, the old player is released and a new one loads the touch sound;
				// otherwise the same player is stopped, reset and reloaded, so both branches end
				// with the touch sound playing from the start and playing set true.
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
										+ R.raw.touch));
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
					player.setLooping (false);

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
										+ R.raw.touch));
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

					player.setLooping (false);
					player.start ();
					playing = true;

				}

				return true;
			}
		});

		shakeDetector.setCallback (new ShakeCallback () {

			@Override
			public void onShake ()
			{
				if (!danceAnimation.isRunning ())
				{
					girlView.setBackgroundDrawable (danceAnimation);
					danceAnimation.start ();
				}

				// Same player handling as the touch handler, but the dance sound is set to loop,
				// so it keeps playing until stopped or reset.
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
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater ().inflate (R.menu.talk, menu);
		return true;
	}

	@Override
	public void onResume ()
	{
		super.onResume ();
		sensorManager.registerListener (shakeDetector,
				sensorManager.getDefaultSensor (Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);

		if (!monitoring)
		{
			monitoring = true;
			startNoiseMonitoring ();

		}
	}

	@Override
	protected void onStop ()
	{
		super.onStop ();
		// Monitoring ends in onStop, not onPause, so it continues while the activity is paused but
		// visible; the cleared flag lets the next onResume start it again.
		stopNoiseMonitoring ();
	}

	private void startNoiseMonitoring ()
	{
		noiseDetector.start ();
		handler.postDelayed (noiseChecker, 1000);
	}

	private void stopNoiseMonitoring ()
	{
		Log.i ("Noise", "==== Stop Noise Monitoring===");
		// Removing pending callbacks ends the once-per-second chain, since each check reposts
		// itself only when it runs.
		handler.removeCallbacks (monitorStarter);
		handler.removeCallbacks (noiseChecker);
		noiseDetector.stop ();
		monitoring = false;
		// A recording in progress is ended by clearing the flag and joining the worker; its file
		// is not played here.
		if (recording)
		{
			recording = false;
			try
			{
				stopRecording ();
			} catch (IOException e)
			{
				e.printStackTrace ();
			}
		}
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
		player.stop ();
		player.reset ();
	}

	private void startRecording ()
	{

		// Clearing recording on either error keeps noiseChecker from later taking the stop branch
		// with no recorder or worker thread.
		if (bufferSize == AudioRecord.ERROR_BAD_VALUE)
		{
			Log.e ("VoiceRecord",
					"Bad Value for \"bufferSize\", recording parameters are not supported by the hardware");
			recording = false;
			return;
		}

		if (bufferSize == AudioRecord.ERROR)
		{
			Log.e ("VoiceRecord",
					"Bad Value for \"bufferSize\", implementation was unable to query the hardware for its output properties");
			recording = false;
			return;
		}

		Log.e ("VoiceRecord", "\"bufferSize\"=" + bufferSize);
		// 8000 samples per second of 16-bit mono is 16000 bytes per second, so three seconds of
		// sound give a 48000-byte file.
		recorder = new AudioRecord (AudioSource.MIC, 8000,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize);
		try
		{
			recorder.startRecording ();
		} catch (Exception e)
		{
			Log.i ("error", "" + e);
		}

		recordThread = new Thread (new Runnable () {
			@Override
			public void run ()
			{
				writeRecording ();
			}
		}, "AudioRecorder Thread");
		recordThread.start ();

		Log.i ("recording over...", "ok");

	}

	private void writeRecording ()
	{
		// Each read fills up to bufferSize bytes; the write below writes only what read returned.
		byte[] buffer = new byte[bufferSize];

		FileOutputStream os = null;
		try
		{
			// FileOutputStream truncates any earlier recording, so the file holds only the latest
			// capture; if it cannot be opened, os stays null and the loop still reads from the
			// recorder but discards the data.
			os = new FileOutputStream ("/sdcard/8k16bitMono.pcm");
		} catch (FileNotFoundException e)
		{
			e.printStackTrace ();
		}

		while (true == recording)
		{
			// Returns the byte count or a negative error code, which the check below skips.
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

	@SuppressLint("SdCardPath")
	private void stopRecording () throws IOException
	{

		Log.i ("stop recording start...", "ok");

		// Waits for the write loop to leave its while and close the file before the recorder
		// stops.
		try
		{
			// Needs recording already false, as both callers set it first; otherwise join would
			// wait on a loop that keeps running.
			recordThread.join ();
		} catch (InterruptedException e)
		{
			e.printStackTrace ();
		}
		recorder.stop ();
		recorder.release ();
		recorder = null;
		recordThread = null;

		Log.i ("stop recording finish...", "ok");
	}

	private void playFile (String filepath) throws IOException
	{
		Log.d ("VoiceRecord", "play...");
		if (null != filepath)
		{
			File file = new File (filepath);
			// Sized from the file length, e.g. 48000 bytes for a three-second capture.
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

			// Playback uses the recorder's 8000 Hz mono 16-bit format, so the clip plays at the
			// speed it was captured.
			int minBufferSize = AudioTrack.getMinBufferSize (8000,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			Log.d ("VoiceRecord", minBufferSize + "");
			AudioTrack at = new AudioTrack (AudioManager.STREAM_MUSIC, 8000,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
					AudioTrack.MODE_STREAM);
			if (at != null)
			{
				Log.d ("VoiceRecord", "play...");
				at.play ();
				// Write the byte array to the track on its own thread, as a stream write blocks until
				// the track has played it.
				new Thread (new Runnable () {
					@Override
					public void run ()
					{
						// stop and release run on this thread only after the whole clip has been
						// written.
						at.write (byteData, 0, byteData.length);
						at.stop ();
						at.release ();
					}
				}, "AudioPlayer Thread").start ();
			} else
				Log.d ("VoiceRecord", "audio track is not initialised ");

		}
	}
}
