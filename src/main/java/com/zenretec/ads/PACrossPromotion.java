package com.zenretec.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenretec.ads.implementation.PAAdManager;

/**
 * <p>
 * Implements the functionality of cross promotion between games.
 * </p>
 * 
 * <p>
 * Typically the class will be used once in a game to bootstrap it to
 * our system. Then it should never be needed again.
 * </p>
 */
public class PACrossPromotion {

	/**
	 * <p>
	 * Over here the SDK will try to track the install of the application.
	 * </p>
	 * 
	 * <p>
	 * Place this api call right before your MainScreen's setContentView() call
	 * and after your Application's onCreate() call.
	 * </p>
	 * 
	 * @param context this param is same as used in the <b>PALayout</b> constructor.
	 * @param gameId is the unique id of the game
	 */
	public static void trackInstallation(Context context, String gameId) {

		// Without a context neither the manager nor the preferences can be reached, so the call
		// does nothing.
		if (context == null) {
			return;
		}

		//gets the reference of the singleton ad manager instance
		PAAdManager paAdManager = PAAdManager.getSingletonManager(context, null, gameId);

		//reads the stored preferences and sees whether we
		//already track installation
		SharedPreferences paAdprefs = context.getSharedPreferences("ZenreTecAds", Context.MODE_PRIVATE);
		try {

			// Absent key reads as false, so a first run always attempts tracking; a
			// ClassCastException from a non-boolean value is swallowed and skips tracking.
			boolean doneTrack = paAdprefs.getBoolean("install_track", false);

			//if necessary tracks installation
			if (doneTrack == false) {

				paAdManager.trackInstallation();
			}
		}
		catch (ClassCastException e) {}
	}
}
