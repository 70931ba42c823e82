/*
 * Stand-in for the AdMob SDK's custom event banner listener, which is not served by any registry:
 * AdMob mediation hands one in, and the custom event tells it what its banner did.
 */
package com.google.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener
{
	void onReceivedAd(View view);

	void onFailedToReceiveAd();

	void onClick();

	void onPresentScreen();

	void onLeaveApplication();

	void onDismissScreen();
}
