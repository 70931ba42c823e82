package com.zenretec.ads;

/**
 * Implemented by the game to hear what happens to the ads of a PALayout.
 */
public interface PAAdListener
{
	/**
	 * A banner has been received and shown.
	 */
	public void pA_RequestAdSuccess();
	
	/**
	 * No ad could be shown, and the ad service has been stopped.
	 */
	public void pA_RequestAdFail();
	
	/**
	 * A tap on the banner is about to leave the game's activity.
	 * 
	 * @param isLP true when the ad browser (landing page) opens, false when a system activity is started.
	 */
	public void pA_WillLeaveActivity(boolean isLP);
	
	/**
	 * The ad browser is about to close.
	 */
	public void pA_WillDismissAdBrowser();
}
