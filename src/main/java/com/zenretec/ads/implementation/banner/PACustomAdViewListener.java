package com.zenretec.ads.implementation.banner;

/**
 * Told by a banner view what happens to its ad.
 */
public interface PACustomAdViewListener {

	public void notifyAdSuccess();

	public void notifyAdFailure();

	/**
	 * Called on each finger lift over a banner, before its click handling.
	 */
	public void notifyAdTapped();

	public void loadAdUrl(String url, int closeButtonBlockTimeout, boolean needsSecondaryClicks);
}
