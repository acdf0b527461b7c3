/*
 * Checks NoiseDetector's level against the simulated microphone, which must exist before start so
 * that it feeds the new AudioRecord.
 */
package com.briteria.talkingdogy;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith (RobolectricTestRunner.class)
public class NoiseDetectorTest
{
	@Test
	public void quietRoomReadsBelowOneAndSpeechAbove ()
	{
		Device.Microphone mic = new Device.Microphone ((short) 500);
		NoiseDetector detector = new NoiseDetector ();
		assertEquals (0, detector.getLevel (), 0);

		detector.start ();
		// Level 500 peaks at 500/2700, about 0.19; level 6000 gives about 2.22.
		assertTrue (detector.getLevel () < 1);
		mic.level = 6000;
		assertTrue (detector.getLevel () > 1);

		detector.stop ();
		assertEquals (0, detector.getLevel (), 0);
	}
}
