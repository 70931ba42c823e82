/*
 * Stand-in for the AdMob SDK's banner view, which is not served by any registry. It is a real view
 * of the banner's size that can be placed, shown and hidden; loadAd keeps the request and serves
 * nothing, as no AdMob server can be reached here.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

/**
 * Unlike the SDK, adUnitId goes unused here.
 */
public class AdView extends View
{
	private final AdSize adSize;
	private AdRequest adRequest;

	public AdView(Activity activity, AdSize adSize, String adUnitId)
	{
		super(activity);
		this.adSize = adSize;
	}

	public void loadAd(AdRequest adRequest)
	{
		this.adRequest = adRequest;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(adSize.getWidthInPixels(getContext()), adSize.getHeightInPixels(getContext()));
	}
}
