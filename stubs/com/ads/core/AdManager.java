/*
 * Stand-in for the ad service's AdManager, which is not rebuilt here: it has the one member the
 * app calls and shows no ad.
 */
package com.ads.core;

import android.app.Activity;

public class AdManager
{
	public static void showAd (Activity activity, boolean flag)
	{
	}
}
