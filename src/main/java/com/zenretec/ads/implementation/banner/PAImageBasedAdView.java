/*
 * Turns a downloaded bitmap into a banner. displayAd fills the view with a FIT_XY ImageView and
 * routes a tap on the banner to the listener's loadAdUrl with clickUrl. It reports success only
 * after the image has been added. getDisplayTime returns the timeout given at construction.
 */
package com.zenretec.ads.implementation.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Shows a banner image; a tap opens the click url.
 */
public class PAImageBasedAdView extends PACustomAdView {

	private String clickUrl;
	private Bitmap image;
	/**
	 * Display time in seconds, returned by getDisplayTime.
	 */
	private int timeOut;

	public PAImageBasedAdView(Context context, PACustomAdViewListener pACustomAdViewListener, String clickUrl, Bitmap image,
			int timeout, int closeButtonBlockTimeout, boolean needsSecondaryClicks) {
		super(context, pACustomAdViewListener, closeButtonBlockTimeout, needsSecondaryClicks);
		this.clickUrl = clickUrl;
		this.image = image;
		this.timeOut = timeout;
	}

	@Override
	public void displayAd() {
		ImageView imageView = new ImageView(getContext());
		imageView.setImageBitmap(image);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(imageView, imageParams);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener is checked on each click because removeListener may have cleared it
				// after the ad was shown.
				if(pACustomAdViewListener != null)
					pACustomAdViewListener.loadAdUrl(clickUrl, closeButtonBlockTimeout, needsSecondaryClicks);
			}
		});
		// Success is reported only after the image view is attached.
		if(pACustomAdViewListener != null)
			pACustomAdViewListener.notifyAdSuccess();
	}

	@Override
	public int getDisplayTime() {
		return timeOut;
	}
}
