/*
 * Checks that Splash shows a coloured screen, opens VoiceActivity after at least two seconds of
 * real time and finishes itself, and opens VoiceActivity within one second of a touch.
 */
package com.briteria.talkingdogy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith (RobolectricTestRunner.class)
public class SplashTest
{
	@Test
	public void opensVoiceActivityAfterTwoSecondsOrAtOnceOnATouch () throws Exception
	{
		// Taken before the screen is built, so the two-second bound counts from creation.
		long start = Calendar.getInstance ().getTimeInMillis ();
		Splash waiting = Robolectric.setupActivity (Splash.class);
		ViewGroup content = waiting.findViewById (android.R.id.content);
		assertEquals (0xFF3F51B5, ((ColorDrawable) content.getChildAt (0).getBackground ()).getColor ());
		Intent next = Device.waitForNext (waiting, 5000);
		assertTrue (Calendar.getInstance ().getTimeInMillis () - start >= 2000);
		assertEquals (VoiceActivity.class.getName (), next.getComponent ().getClassName ());
		assertTrue (waiting.isFinishing ());

		Splash touched = Robolectric.setupActivity (Splash.class);
		// Taken after setup, so only the reaction to the touch is timed.
		start = Calendar.getInstance ().getTimeInMillis ();
		// A bare ACTION_DOWN at 0,0, sent straight to the activity rather than to a view.
		touched.onTouchEvent (MotionEvent.obtain (0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		next = Device.waitForNext (touched, 1000);
		assertEquals (VoiceActivity.class.getName (), next.getComponent ().getClassName ());
		assertTrue (Calendar.getInstance ().getTimeInMillis () - start < 1000);
	}
}
