/*
 * Stand-in for the Airpush ad SDK, which is not served by any registry. It shows no ads: each call
 * is logged, so a run shows that the extension reached it.
 */
package com.IrHZL.sXrXy111373;

import android.content.Context;
import android.util.Log;

public class Airpush
{
	private static final String TAG = "Airpush";

	public Airpush(Context context)
	{
		Log.i(TAG, "Airpush started for " + context.getPackageName());
	}

	public void startAppWall()
	{
		Log.i(TAG, "startAppWall");
	}

	public void startPushNotification(boolean test)
	{
		Log.i(TAG, "startPushNotification test=" + test);
	}

	public void startIconAd()
	{
		Log.i(TAG, "startIconAd");
	}

	public void startDialogAd()
	{
		Log.i(TAG, "startDialogAd");
	}

	public void startLandingPageAd()
	{
		Log.i(TAG, "startLandingPageAd");
	}

	public void startSmartWallAd()
	{
		Log.i(TAG, "startSmartWallAd");
	}
}
