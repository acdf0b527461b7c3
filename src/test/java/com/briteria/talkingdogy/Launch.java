/*
 * Each launcher activity found for this package is built and shown. The test then waits up to five
 * seconds of real time for that screen to start another, and if one starts, builds and shows it
 * too; only one such step is followed. show builds a screen from its intent's class name and
 * prints either the drawable behind girl_image or the background colour of the content root.
 */
package com.briteria.talkingdogy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the launcher's part on Robolectric's device: starts each MAIN/LAUNCHER activity of the
 * manifest, follows Splash to the screen it opens, and prints what each screen shows.
 * Run by itself with mvn -q test -Dtest=Launch.
 */
@RunWith (RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void launch () throws Exception
	{
		Device.setUp ();
		// setPackage keeps the query to this app's own activities.
		Intent launcher = new Intent (Intent.ACTION_MAIN).addCategory (Intent.CATEGORY_LAUNCHER)
				.setPackage (RuntimeEnvironment.getApplication ().getPackageName ());
		for (ResolveInfo info : RuntimeEnvironment.getApplication ().getPackageManager ()
				.queryIntentActivities (launcher, 0))
		{
			Intent intent = new Intent (launcher).setClassName (info.activityInfo.packageName,
					info.activityInfo.name);
			System.out.println ("Launcher starts " + info.activityInfo.name);
			// A null result means the screen opened nothing within 5000 ms, so only that screen is
			// printed.
			Intent next = Device.waitForNext (show (intent), 5000);
			if (next != null)
				show (next);
		}
	}

	private static Activity show (Intent intent) throws Exception
	{
		Activity screen = Robolectric.buildActivity (
				Class.forName (intent.getComponent ().getClassName ()).asSubclass (Activity.class),
				intent).setup ().get ();
		ImageView girl = screen.findViewById (R.id.girl_image);
		// Without girl_image, the content view's first child must have a ColorDrawable background
		// or the cast throws; a colour of 0xFF3F51B5 prints as ff3f51b5.
		String shows = girl != null
				? "the image girl_image, drawn as " + screen.getResources ().getResourceEntryName (
						shadowOf (girl.getBackground ()).getCreatedFromResId ())
				: "a plain screen in colour #" + Integer.toHexString (((ColorDrawable) ((ViewGroup)
						screen.findViewById (android.R.id.content)).getChildAt (0).getBackground ()).getColor ());
		System.out.println ("  " + screen.getClass ().getSimpleName () + " is showing " + shows
				+ (screen.getActionBar () != null ? ", under an action bar titled " + screen.getTitle () : ""));
		return screen;
	}
}
