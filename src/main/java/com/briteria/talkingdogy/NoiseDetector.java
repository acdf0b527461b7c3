package com.briteria.talkingdogy;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

/**
 * Reads the microphone at 8000 Hz and gives the peak of the samples waiting, scaled so that 1
 * separates a quiet room from speech.
 */
public class NoiseDetector
{
	/**
	 * A peak of 2700 reads as exactly 1. A peak of 5400 reads as 2.0.
	 */
	private static final double PEAK_SCALE = 2700.0;

	private AudioRecord recorder = null;
	private short[] buffer = new short[800];

	public void start ()
	{
		int bufferSize = AudioRecord.getMinBufferSize (8000,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		recorder = new AudioRecord (AudioSource.MIC, 8000,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				Math.max (bufferSize, buffer.length * 2));
		recorder.startRecording ();
	}

	public void stop ()
	{
		if (recorder != null)
		{
			recorder.stop ();
			recorder.release ();
			recorder = null;
		}
	}

	public double getLevel ()
	{
		if (recorder == null)
			return 0;

		// A negative error code from read skips the loop, so the level is 0.
		int read = recorder.read (buffer, 0, buffer.length);
		int peak = 0;
		for (int i = 0; i < read; i++)
			peak = Math.max (peak, Math.abs (buffer[i]));
		return peak / PEAK_SCALE;
	}
}
