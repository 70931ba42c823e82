/*
 * Stand-in for the AdMob SDK's custom event banner interface, which is not served by any registry:
 * AdMob mediation calls requestBannerAd on the custom event that its settings name.
 */
package com.google.ads.mediation.customevent;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;

/**
 * Lacks the SDK's inherited destroy method.
 */
public interface CustomEventBanner
{
	void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest);
}
