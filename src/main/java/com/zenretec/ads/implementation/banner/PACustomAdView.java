package com.zenretec.ads.implementation.banner;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Base of the banner views. A tap anywhere on the banner is told to the listener, which tracks it
 * as the primary click.
 */
public abstract class PACustomAdView extends RelativeLayout {

	protected PACustomAdViewListener pACustomAdViewListener;
	/**
	 * Kept for subclasses; PAImageBasedAdView passes both to loadAdUrl when tapped.
	 */
	protected int closeButtonBlockTimeout;
	protected boolean needsSecondaryClicks;

	public PACustomAdView(Context context, PACustomAdViewListener pACustomAdViewListener, int closeButtonBlockTimeout, boolean needsSecondaryClicks) {
		super(context);
		this.pACustomAdViewListener = pACustomAdViewListener;
		this.closeButtonBlockTimeout = closeButtonBlockTimeout;
		this.needsSecondaryClicks = needsSecondaryClicks;
	}

	public abstract void displayAd();

	/**
	 * The time in seconds the banner stays before the next one rolls in.
	 */
	public abstract int getDisplayTime();

	/**
	 * After this, the view reports nothing more; every use here checks for null first.
	 */
	public void removeListener() {
		pACustomAdViewListener = null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && pACustomAdViewListener != null)
			pACustomAdViewListener.notifyAdTapped();
		return super.dispatchTouchEvent(event);
	}
}
