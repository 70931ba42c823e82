/*
 * Hosts one ad banner at a time: a JSON ad response is parsed into common data and, by network
 * type, turned into an HTML view at once or into an image view after the manager fetches the
 * bitmap, which arrives through handleGetImageResponse. The child view reports back through
 * notifyAdSuccess or notifyAdFailure. Success attaches the view, animates it on the first display
 * of a cycle, and then saves the banner to cache, starts the refresh timer and tracks the
 * impression. Failure marks the statistics entry and rolls over to the next ad. jsonResponse,
 * commonData, customAdView and anim carry state between these callbacks, and any old view must go
 * through cleanCustomAdView before it is replaced.
 */
package com.zenretec.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.ParseException;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.zenretec.ads.exceptions.CouldNotDisplayAdException;
import com.zenretec.ads.implementation.PAAdManager;
import com.zenretec.ads.implementation.banner.PAAdBannerCommonData;
import com.zenretec.ads.implementation.banner.PACustomAdView;
import com.zenretec.ads.implementation.banner.PACustomAdViewListener;
import com.zenretec.ads.implementation.banner.PAHTMLBasedAdView;
import com.zenretec.ads.implementation.banner.PAImageBasedAdView;
import com.zenretec.ads.implementation.banner.animation.PAAdAnimation;
import com.zenretec.ads.implementation.browser.PAAdBrowser;
import com.zenretec.ads.implementation.network.PAAdResponse;
import com.zenretec.ads.implementation.network.PAAdResponseError;
import com.zenretec.ads.statistics.PAAdStatisticsManager;
import com.zenretec.ads.statistics.PABannerRequestInfo;
import com.zenretec.ads.utilities.PAUtil;

import java.lang.ref.WeakReference;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides the layout / view object which may be incorporated into games by the game developer,
 * to place ad banners.
*/
public class PALayout extends RelativeLayout implements PACustomAdViewListener, Animation.AnimationListener
{
	/**
	 * These listener fields are public, but only the setters forward them to the manager;
	 * assigning a field directly leaves the manager unaware of the listener.
	 */
	public PAAdListener pAAdListener = null;
	public PATargetingParamsListener pATargetingParamsListener;
	public PATestingParamsListener pATestingParamsListener;
	
	/**
	 * A value of 0 means no cap in onMeasure. Only setMaxWidth and setMaxHeight also update the
	 * manager's requested banner size.
	 */
	public int maxWidth;
	public int maxHeight;
	public String gameID = null;
	public String baseUrl;
	/**
	 * The activity is held weakly, so every use re-reads it and returns quietly once it has been
	 * collected.
	 */
	protected WeakReference<Activity> activityReference;
	
	/**
	 * Set to null by stopAdService and notifyTotalAdFailure; requestAd and rollOver fetch it again
	 * when it is null.
	 */
	private PAAdManager pAAdManager = null;
	/**
	 * Kept after parsing because displayImageBasedAd, onAnimationEnd and notifyAdSuccess read it
	 * later, after the image fetch or the animation completes.
	 */
	private JSONObject jsonResponse = null;
	private PAAdBannerCommonData commonData = null;
	private PAAdStatisticsManager pAAdStatisticsManager;
	/**
	 * The view currently being built or shown. notifyAdSuccess adds it to the layout only after
	 * the view reports success.
	 */
	private PACustomAdView customAdView = null;
	/**
	 * Non-null only while an entrance animation runs, which tells cleanCustomAdView to clear that
	 * animation.
	 */
	private Animation anim;
	
	private final String kPAAdResponseHtmlSnippet = "html_snippet";
	private final String kPAAdResponseClickUrl = "click_url";
	private final String kPAAdResponseImageUrl = "image_url";
	private final String kPAAdResponseTimeChunks = "time_chunks";
	private final String kPAAdNetworkTypeHtml = "type_html";
	private final String kPAAdNetworkTypeBanner = "type_banner";
	/**
	 * Used when the response has no readable time_chunks value.
	 */
	private final int kPAAdHtmlBasedAdViewSubBannersDefaultCount = 5;
	/**
	 * The switch in animateCustomAdView uses the literals 0 to 6, which must stay in step with
	 * these constants. The type count bounds the random pick.
	 */
	private final int kPAAdBannerAnimationTypeFlipFromLeft = 0;
	private final int kPAAdBannerAnimationTypeFlipFromRight = 1;
	private final int kPAAdBannerAnimationTypeCurlUp = 2;
	private final int kPAAdBannerAnimationTypeCurlDown = 3;
	private final int kPAAdBannerAnimationTypeSlideFromLeft = 4;
	private final int kPAAdBannerAnimationTypeSlideFromRight = 5;
	private final int kPAAdBannerAnimationTypeFadeIn = 6;
	private final int kPAAdBannerAnimationTypesCount = 7;
	
	/**
	 * Constructs a new instance of PALayout object, with the specified context.
	 * 
	 * @param context The context in which the applications resources and classes are accessed.
	 */
	public PALayout(Context context) 
	{
		// The context must be an Activity, because init casts it to one.
		super(context);
		gameID = null;
		init((Activity)context, null);
	}
	
	/**
	 * Constructs a new instance of PALayout object, with the specified context and attribute set.
	 * 
	 * @param context The context in which the applications resources and classes are accessed.
	 * @param attributeSet The attributeSet passed, when the object was constructed through XML.
	 */
	public PALayout(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		gameID = null;
		init((Activity) context, null);
	}
	
	/**
	 * Constructs a new instance of PALayout object, with the specified context, and a gameId
	 * 
	 * @param context The context in which the applications resources and classes are accessed.
	 * @param gameID The gameId generated from the developer dashboard to identify the developer/publisher when requesting ads for the app.
	 */
	public PALayout(Context context, String gameID)
	{
		super(context);
		// Stored before init so the manager singleton receives the game id on creation.
		this.gameID = gameID;
		init((Activity) context, this.gameID);
	}
	
	/**
	 * Sets the ad listener and passes it on to the ad manager.
	 */
	public void setPAAdListener(PAAdListener pAAdListener)
	{
		this.pAAdListener = pAAdListener;
		if (this.pAAdManager != null)
		{
			this.pAAdManager.setPAAdListener(pAAdListener);
		}
	}
	
	/**
	 * Sets the maximum width of the view and the requested banner width.
	 */
	public void setMaxWidth(int maxWidth) 
	{
		// The cap applies only to measurement; the child ad view itself is not resized here.
		this.maxWidth = maxWidth;
		if (this.pAAdManager != null)
		{
			this.pAAdManager.bannerWidth = maxWidth;
		}
		return;
	}

	/**
	 * Sets the maximum height of the view and the requested banner height.
	 */
	public void setMaxHeight(int maxHeight) 
	{
		this.maxHeight = maxHeight;
		if (this.pAAdManager != null)
		{
			this.pAAdManager.bannerHeight = maxHeight;
		}
		return;
	}

	/**
	 * This method overrides View's onMeasure method, and helps to ensure that the view object does not exceed the bounds.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
	    // Example: with maxWidth 320, a parent offer of 480 becomes AT_MOST 320, while an offer of
	    // 300 is passed on unchanged. When maxWidth is 0, the parent spec is always kept.
	    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	    super.onMeasure(this.maxWidth > 0 && widthSize > this.maxWidth ? MeasureSpec.makeMeasureSpec(this.maxWidth, MeasureSpec.AT_MOST) : widthMeasureSpec, this.maxHeight > 0 && heightSize > this.maxHeight ? MeasureSpec.makeMeasureSpec(this.maxHeight, MeasureSpec.AT_MOST) : heightMeasureSpec);

	}

	/**
	 * This method overrides View's onWindowFocusChanged.
	 */
	@Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
		// Both gaining and losing focus drop the current ad view. Only gaining focus rebinds the
		// manager to this layout and its activity and asks for a fresh ad.
		cleanCustomAdView();
		this.removeAllViews();
		if (hasFocus && this.pAAdManager != null && this.activityReference != null)
		{
			final Activity activity = this.activityReference.get();
			if (activity != null)
			{
				this.pAAdManager.updateReferences(activity, this, gameID);
				this.pAAdManager.adViewVisible = true;
				// As a game's own request does, this resumes a cycle that a launched activity halted.
				if (this.pAAdManager.adCycleHalted)
				{
					this.pAAdManager.adCycleHalted = false;
					this.pAAdManager.shouldResumeAdCycle = true;
				}
				this.pAAdManager.requestAd();
			}
		}
		// The superclass is called after the ad state is updated.
		super.onWindowFocusChanged(hasFocus);
    }	
	
	private void init(Activity activity, String gameID) 
	{
		this.activityReference = new WeakReference<Activity>(activity);
		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);
		this.maxWidth = 0;
		this.maxHeight = 0;
		this.customAdView = null;
		// The manager is shared through getSingletonManager and is given this layout and the game
		// id. It is marked visible straight away so requests made right after construction can
		// display.
		this.pAAdManager = PAAdManager.getSingletonManager(activity, this, gameID);
		this.pAAdManager.adViewVisible = true;
		this.pAAdStatisticsManager = PAAdStatisticsManager.getSingletonStatisticsManager();
		return;
	}
	
	/**
	 * Sets the targeting parameters listener and passes it on to the ad manager.
	 * 
	 * @param listener The targeting params listener, passed by the developer, will help uncover details that will be used for targeting purposes.
	 */
	public void setPATargetingListener(PATargetingParamsListener listener)
	{
		this.pATargetingParamsListener = listener;
		if (this.pAAdManager != null)
		{
			this.pAAdManager.setPATargetingParamListener(this.pATargetingParamsListener);
		}
	}
	
	/**
	 * Sets the testing parameters listener and passes it on to the ad manager.
	 */
	public void setPATestingListener(PATestingParamsListener listener)
	{
		this.pATestingParamsListener = listener;
		if (this.pAAdManager != null)
		{
			this.pAAdManager.setPATestingParamsListener(this.pATestingParamsListener);
		}		
	}
	
	/**
	 * Sets the base url used by the ad manager.
	 */
	public void setBaseUrl(String baseUrl)
	{
		this.baseUrl = baseUrl;
		if (this.pAAdManager != null)
		{
			this.pAAdManager.setBaseUrl(baseUrl);
		}
	}
	
	/**
	 * Sets the package id used by the ad manager.
	 */
	public void setPackageId(String pkId)
	{
		if(this.pAAdManager != null)
		{
			this.pAAdManager.setPackageID(pkId);
		}
	}

	/**
	 * A call to this method will initiate the ad requesting process in the view's (PALayout) object. 
	 * Developer may call with a parameter repeatAd, passing true to request for ads repeatedly, or false 
	 * if only a single ad has been requested.
	 * 
	 * @param repeatAd A boolean value that indicates whether a single ad is to be requested for (false) or ads are to be 
	 * requested repeatedly (true)
	 */
	public void requestAd(boolean repeatAd) 
	{
		// The manager is null after stopAdService or a total failure, so it is fetched again here.
		// If the activity is gone, the call does nothing.
		if(this.pAAdManager == null)
		{
			if (this.activityReference == null)
			{
				return;
			}
			final Activity activity = this.activityReference.get();
			if (activity == null)
			{
				return;
			}
			this.pAAdManager = PAAdManager.getSingletonManager(activity, this, gameID); 
			this.pAAdStatisticsManager = PAAdStatisticsManager.getSingletonStatisticsManager();
		}
		// Once the manager reports total failure, no request is made. notifyTotalAdFailure tears
		// the service down and reports pA_RequestAdFail.
		if(this.pAAdManager.totalAdFailure == true)
		{
			notifyTotalAdFailure();
		}
		else
		{
			this.pAAdManager.repeatRequest = repeatAd;
			// These flags are reset before requesting, so a cycle halted by haltAdService or a
			// launched activity resumes. animateCustomAdView then takes the resumeAdCycle path if
			// the cycle had already started.
			if (this.pAAdManager.adCycleHalted)
			{
				this.pAAdManager.adCycleHalted = false;
				this.pAAdManager.shouldResumeAdCycle = true;
			}
			this.pAAdManager.requestAd();
		}
		return;
	}
	
	/**
	 * Moves on to the next ad, as notifyAdFailure does after an unsuccessful banner. It uses the
	 * same lazy re-fetch of the manager and the same total-failure check as requestAd.
	 */
	public void rollOver()
	{
		if (this.pAAdManager == null)
		{
			if (this.activityReference == null)
			{
				return;
			}
			else
			{
				final Activity activity = this.activityReference.get();
				if (activity == null)
				{
					return;
				}
			}
			// The reference is read a second time here, so the activity checked above is not the
			// one passed.
			this.pAAdManager = PAAdManager.getSingletonManager(this.activityReference.get(), this, gameID); 
		}
		if (this.pAAdManager.totalAdFailure == true)
		{
			notifyTotalAdFailure();
		}
		else
		{
			this.pAAdManager.rollOver();
		}
	}
		
	public void setupAdFromJsonString(JSONObject adResponse)
	{
		try
		{
			// Cleared first so that a null response leaves no stale data. A later
			// handleGetImageResponse then finds jsonResponse null and displays nothing.
			this.jsonResponse = null;
			displayAdFromJsonString(adResponse);
		}
		catch (CouldNotDisplayAdException e)
		{
			// A decode error, a missing field or an unknown network type all end here and lead to
			// a rollover through notifyAdFailure.
			notifyAdFailure();
		}
	}
	
	private void displayAdFromJsonString(JSONObject adResponse) throws CouldNotDisplayAdException
	{
		// A null response displays nothing and reports no failure.
		if (adResponse != null)
		{
			this.jsonResponse = adResponse;
			// PAAdBannerCommonData parses the whole response and sets jsonFailure when decoding
			// fails; its adNetworkType selects the branch below.
			this.commonData = new PAAdBannerCommonData(this.jsonResponse);
			if (this.commonData.jsonFailure)
			{
				throw new CouldNotDisplayAdException("The ad couldn't be displayed as the response from server couldn't be decoded");
			}
			else
			{
				if (this.commonData.adNetworkType.equals(kPAAdNetworkTypeHtml))
				{
					createAndDisplayHtmlAd();
				}
				else if (this.commonData.adNetworkType.equals(kPAAdNetworkTypeBanner))
				{
					createImageBasedAd();
				}
				else
				{
					throw new CouldNotDisplayAdException("Unknown ad network type received from ZenreTecAd server");
				}
			}
		}
	}
	
	/**
	 * Builds the HTML view right away. The snippet is required, while time_chunks is optional.
	 */
	private void createAndDisplayHtmlAd() throws CouldNotDisplayAdException
	{
		if (this.pAAdManager != null)
		{
			String htmlSnippet;
			try 
			{
				htmlSnippet = this.jsonResponse.getString(kPAAdResponseHtmlSnippet);
			} catch (JSONException e) 
			{
				throw new CouldNotDisplayAdException("The ad couldn't be displayed as the response from server couldn't be decoded");
			}
			int timeChunks = kPAAdHtmlBasedAdViewSubBannersDefaultCount;
			try
			{
				// Records which network served this ad in the statistics entry at the manager's
				// current adIndex. If this lookup throws, the method returns without building a
				// view.
				PABannerRequestInfo bannerRequestInfo = this.pAAdStatisticsManager.getBannerRequestInfo(this.pAAdManager.adIndex);
				if(bannerRequestInfo !=null)
				{	
					bannerRequestInfo.setAdNetwork(this.commonData.networkId);
				}
			}
			catch(Exception exception)
			{
				return;
			}
			try
			{
				// Example: with no time_chunks key, getInt throws and the count stays at 5.
				timeChunks = this.jsonResponse.getInt(kPAAdResponseTimeChunks);
			} 
			catch (JSONException e) 
			{
				timeChunks = kPAAdHtmlBasedAdViewSubBannersDefaultCount;
			}
			// The old view's listener is detached before the new view is created, so it can no
			// longer call back into this layout.
			cleanCustomAdView();
			this.removeAllViews();
			// The view is created but not added here. displayAd leads to notifyAdSuccess, which
			// adds it, or to notifyAdFailure.
			this.customAdView = new PAHTMLBasedAdView(this.getContext(), this, htmlSnippet, timeChunks, this.commonData.timeout, this.commonData.closeButtonBlockTimeout, this.commonData.needsSecondaryClicks);
			this.customAdView.displayAd();
		}
		return;
	}
	
	/**
	 * Only reads image_url and asks the manager to fetch the bitmap. Display continues when a
	 * bitmap is passed to handleGetImageResponse.
	 */
	private void createImageBasedAd() throws CouldNotDisplayAdException
	{
		String imageUrl;
		try 
		{
			imageUrl = this.jsonResponse.getString(kPAAdResponseImageUrl);
		} catch (JSONException e) 
		{
			throw new CouldNotDisplayAdException("The ad couldn't be displayed as the response from server couldn't be decoded");
		}
		if (this.pAAdManager != null)
		{
			this.pAAdManager.getImageFromUrl(imageUrl);
		}
		return;
	}
	
	/**
	 * Runs after the bitmap arrives and follows the same order as the HTML path: click_url is
	 * read, the network is recorded, the old view is cleaned, and the image view is built and
	 * asked to display.
	 */
	private void displayImageBasedAd(Bitmap image) throws CouldNotDisplayAdException
	{
		if (this.pAAdManager != null)
		{
			String clickUrl;
			try 
			{
				clickUrl = this.jsonResponse.getString(kPAAdResponseClickUrl);
			} catch (JSONException e) 
			{
				throw new CouldNotDisplayAdException("The ad couldn't be displayed as the response from server couldn't be decoded");
			}
			try 
			{
				PABannerRequestInfo bannerRequestInfo = this.pAAdStatisticsManager.getBannerRequestInfo(this.pAAdManager.adIndex);
				if(bannerRequestInfo !=null)
				{
					bannerRequestInfo.setAdNetwork(this.commonData.networkId);
				}
			}
			catch(Exception exception)
			{
				return;
			}

			this.cleanCustomAdView();
			this.removeAllViews();
			this.customAdView = new PAImageBasedAdView(this.getContext(), this, clickUrl, image, this.commonData.timeout, this.commonData.closeButtonBlockTimeout, this.commonData.needsSecondaryClicks);
			this.customAdView.displayAd();
		}
		return;
	}
	
	/**
	 * -1 stands for no view. If the view itself reports -1, no timer is started.
	 */
	private void startAdRefreshTimer()
	{
		int displayTime = -1;
		if (this.customAdView != null)
		{
			displayTime = this.customAdView.getDisplayTime();
		}
		if (this.pAAdManager != null && displayTime != -1)
		{
			this.pAAdManager.startRefreshTimer(displayTime);
		}
		return;
	}
	
	/**
	 * Called only from animateCustomAdView once a cycle has started. It reads the display time
	 * from customAdView, so that view must still be set.
	 */
	private void resumeAdCycle()
	{
		if (this.pAAdManager != null)
		{
			if (this.pAAdManager.shouldResumeAdCycle)
			{
				this.pAAdManager.resumeAdCycle(this.customAdView.getDisplayTime());
			}
		}
		return;
	}
	
	/**
	 * On the first display of a cycle, a random entrance animation is chosen and onAnimationEnd
	 * finishes the display. Once the cycle has started, no animation runs and only the resume
	 * check happens.
	 */
	private void animateCustomAdView()
	{
		if (this.pAAdManager != null)
		{
			if (!this.pAAdManager.adCycleStarted)
			{
				// Created lazily and stored on the manager, so one generator serves every
				// animation pick made through it.
				if (this.pAAdManager.animationRandomGenerator == null)
				{
					this.pAAdManager.animationRandomGenerator = new Random();
				}
				// nextInt(7) gives 0 to 6, and each of those values has a case below.
				int index = this.pAAdManager.animationRandomGenerator.nextInt(kPAAdBannerAnimationTypesCount);
				switch (index) 
				{
					case 0:
					{
						anim = PAAdAnimation.getFlipLeftToRight();
						anim.setAnimationListener(this);
						this.customAdView.startAnimation(anim);
						break;
					}
					case 1:
					{
						anim = PAAdAnimation.getFlipRightToLeft();
						anim.setAnimationListener(this);
						this.customAdView.startAnimation(anim);
						break;
					}
					case 2:
					{
						anim = PAAdAnimation.getViewAnimationCurlUp();
						anim.setAnimationListener(this);
						this.customAdView.startAnimation(anim);
						break;
					}
					case 3:
					{
						anim = PAAdAnimation.getViewAnimationCurlDown();
						anim.setAnimationListener(this);
						this.customAdView.startAnimation(anim);
						break;
					}
					case 4:
					{
						anim = PAAdAnimation.getSlideLeftToRight();
						anim.setAnimationListener(this);
						this.customAdView.startAnimation(anim);
						break;
					}
					case 5:
					{
						anim = PAAdAnimation.getSlideRightToLeft();
						anim.setAnimationListener(this);
						this.customAdView.startAnimation(anim);
						break;
					}
					case 6:
					{
						anim = PAAdAnimation.getViewAnimationFadeIn();
						anim.setAnimationListener(this);
						this.customAdView.startAnimation(anim);
						break;
					}
					// Skips animation and does at once what onAnimationEnd would do: cache,
					// refresh timer and impression.
					default:
					{
						anim = null;
						if (this.pAAdManager.displayAdImmediately)
						{
							this.pAAdManager.saveBannerToCache(this.jsonResponse);
						}
						this.startAdRefreshTimer();
						this.pAAdManager.trackImpression();
						break;
					}
				}
			}
			else
			{
				this.resumeAdCycle();
			}
		}
		return;
	}
	
	public void handleTrackImpressionResponse(PAAdResponse pAAdResponse)
	{
		if (pAAdResponse != null)
		{
			if (pAAdResponse.getClass().equals(PAAdResponseError.class))
			{
			}
		}
	}

	/**
	 * A null bitmap counts as a failed ad. If jsonResponse was cleared meanwhile, the image is
	 * dropped and no failure is reported.
	 */
	public void handleGetImageResponse(Bitmap bannerImage) 
	{
		if (bannerImage == null)
		{
			this.notifyAdFailure();
		}
		else
		{
			try
			{
				if (this.jsonResponse != null)
				{
					this.displayImageBasedAd(bannerImage);
				}
			} 
			catch (CouldNotDisplayAdException couldNotDisplayAdException)
			{
				this.notifyAdFailure();
			}
		}
		return;
	}
	
	public void handleTrackClickResponse(PAAdResponse pAAdResponse, boolean primaryClick)
	{
		if (pAAdResponse != null)
		{
			if (pAAdResponse.getClass().equals(PAAdResponseError.class))
			{
			}
		}
		return;
	}

	/**
	 * Tears down both singletons. The statistics module is stopped before it is destroyed, and the
	 * ad view is cleaned before the manager stops requesting. Afterwards pAAdManager is null until
	 * requestAd fetches it again.
	 */
	public void stopAdService() 
	{
		this.removeAllViews();
		PAAdStatisticsManager.getSingletonStatisticsManager().stopStatisticsModule();
		PAAdStatisticsManager.destroySingleton();
		if (this.pAAdManager != null)
		{
			this.cleanCustomAdView();
			this.pAAdManager.stopRequesting();
			PAAdManager.destroySingleton();
			this.pAAdManager = null;
		}
		return;
	}
	
	/**
	 * Unlike stopAdService, this keeps the manager. requestAd or regaining window focus resumes
	 * the cycle.
	 */
	public void haltAdService()
	{
		this.cleanCustomAdView();
		this.removeAllViews();
		if (this.pAAdManager != null)
		{
			this.pAAdManager.haltAdCycle();
		}
	}
	
	/**
	 * Opens the ad browser with no URL, no close-button delay and browser mode off.
	 */
	public void showAdBrowser()
	{
		if (this.activityReference != null)
		{
			final Activity activity = this.activityReference.get();
			if (activity != null)
			{
				this.launchCustomAdBrowser(activity, null, 0, false, false);
			}
		}
	}
	
	/**
	 * removeListener detaches this layout from the view, so a discarded view stops delivering
	 * success, failure or tap callbacks.
	 */
	private void cleanCustomAdView()
	{
		if (this.anim != null)
		{
			this.customAdView.clearAnimation();
			this.anim = null;
		}
		if (this.customAdView != null)
		{
			this.customAdView.removeListener();
			this.customAdView = null;
		}
		return;
	}
	
	/**
	 * The cycle is halted and the listener told, with isReclick true, before the browser activity
	 * starts. The extras' keys are read by PAAdBrowser, and 100 is the request code.
	 */
	private void launchCustomAdBrowser(Activity activity, String urlString, int closeButtonBlockTimeout, boolean needsSecondaryClicks, boolean shouldMoveToHome)
	{
		notifyNewActivityLaunch(true);
        Intent intent = new Intent(activity, PAAdBrowser.class);
        intent.putExtra("Url", urlString);
        intent.putExtra("CloseButtonBlockTimeout", closeButtonBlockTimeout);
        intent.putExtra("NeedsSecondaryClicks", needsSecondaryClicks);
        intent.putExtra("BrowserMode", shouldMoveToHome);
        activity.startActivityForResult(intent, 100);
        return;
	}
	
	/**
	 * Hands mailto, tel and market URLs to system activities. notifyNewActivityLaunch runs only
	 * after startActivity succeeds, so a parse error or a missing handler returns with the ad
	 * cycle still running.
	 */
	private void launchSpecialUrl(Activity activity, String urlString)
	{
		if (urlString.startsWith("mailto:")) 
		{
			try 
			{
				MailTo mt = MailTo.parse(urlString);
			    Intent i = PAUtil.newEmailIntent(activity, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
			    activity.startActivity(i);
		    	notifyNewActivityLaunch(false);
			} 
			catch(ParseException exception)
			{
				return;
			}
			catch(ActivityNotFoundException exception)
			{
				return;
			}
			return;
		}
		else if (urlString.startsWith("tel:")) 
		{
			try 
			{
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(urlString));
				activity.startActivity(intent);
				notifyNewActivityLaunch(false);
			}
			catch(ActivityNotFoundException exception)
			{
				return;
			}
			return;
		}	
		else if (urlString.startsWith("market:")) 
		{
			try 
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
				activity.startActivity(intent);
				notifyNewActivityLaunch(false);
			}
			catch(ActivityNotFoundException exception)
			{
				return;
			}
			return;
		}
		return;
	}
	
	/**
	 * gameID and baseUrl are copied from the manager before stopAdService destroys it, so a later
	 * requestAd can recreate the manager with the same game id.
	 */
	public void notifyTotalAdFailure()
	{
		if(this.pAAdManager != null)
		{
			if (this.gameID == null)
				this.gameID = this.pAAdManager.gameID_PA;
			if(this.baseUrl == null)
				this.baseUrl = this.pAAdManager.getBaseUrl();
		}
		this.stopAdService();
		this.pAAdManager = null;
		if (this.pAAdListener!=null)
		{
			this.pAAdListener.pA_RequestAdFail();
		}
	}
	
	/**
	 * Halts the ad cycle while another activity is in front. onWindowFocusChanged resumes it when
	 * focus returns.
	 */
	private void notifyNewActivityLaunch(boolean isReclick)
	{
		if (this.pAAdManager != null)
		{
			this.pAAdManager.haltAdCycle();
		}
		if (this.pAAdListener != null)
		{
			this.pAAdListener.pA_WillLeaveActivity(isReclick);
		}
		return;
	}

	/**
	 * Two paths: if the cycle was halted while this ad loaded, the view is not attached and only
	 * the cache, timer and impression steps run. Otherwise the view is attached, brought to front,
	 * reported to the listener and animated.
	 */
	@Override
	public void notifyAdSuccess() 
	{
		if (this.pAAdManager != null)
		{
			this.pAAdStatisticsManager.setTextInAdDisplayState("Ad shown", Color.GREEN);
			if (this.pAAdManager.adCycleHalted)
			{
				if (this.pAAdManager.displayAdImmediately)
				{
					this.pAAdManager.saveBannerToCache(this.jsonResponse);
				}
				this.startAdRefreshTimer();
				this.pAAdManager.trackImpression();
			}
			else
			{
				this.removeAllViews();
				this.addView(this.customAdView);
				this.customAdView.bringToFront();
				if (this.pAAdListener != null)
				{
					this.pAAdListener.pA_RequestAdSuccess();
				}
				this.animateCustomAdView();
			}
		}
		return;
	}

	/**
	 * Clears the failed view. It rolls over to the next ad only when the manager has not yet
	 * tracked this ad, after marking its statistics entry as failed.
	 */
	@Override
	public void notifyAdFailure() 
	{
		if (this.pAAdManager != null)
		{
			this.pAAdStatisticsManager.setTextInAdDisplayState("Ad failed", Color.RED);
			this.cleanCustomAdView();
			this.removeAllViews();
			if (!this.pAAdManager.adTracked)
			{
				try
				{
					PABannerRequestInfo bannerRequestInfo = this.pAAdStatisticsManager.getBannerRequestInfo(this.pAAdManager.adIndex);
					if (bannerRequestInfo !=null)
					{
						bannerRequestInfo.setBannerFailed();
					}
				}
				catch(Exception exception)
				{
					return;
				}
				this.rollOver();
			}
		}
		return;
	}

	@Override
	public void notifyAdTapped() 
	{
		if (this.pAAdManager != null)
		{
			// true marks a primary click, the flag also passed to handleTrackClickResponse.
			this.pAAdManager.trackClick(true);
		}
		return;
	}

	/**
	 * Called by the ad view with a click target. Phone, mail and store URLs go to system apps, and
	 * anything else opens the ad browser with browser mode on.
	 */
	@Override
	public void loadAdUrl(String urlString, int closeButtonBlockTimeout, boolean needsSecondaryClicks) 
	{
		if (this.pAAdManager != null && this.activityReference != null)
		{
			final Activity activity = this.activityReference.get();
			if (activity != null)
			{
				if (urlString.startsWith("tel:") || urlString.startsWith("mailto:") || urlString.startsWith("market:"))
				{
					this.launchSpecialUrl(activity, urlString);
				}
				else
				{
					this.launchCustomAdBrowser(activity, urlString, closeButtonBlockTimeout, needsSecondaryClicks, true);
				}
			}
		}
		return;
	}

	/**
	 * Finishes the first display of a cycle. anim is cleared so cleanCustomAdView does not clear a
	 * finished animation, then the banner is cached if displayAdImmediately is set, the refresh
	 * timer starts and the impression is tracked.
	 */
	@Override
	public void onAnimationEnd(Animation animation) 
	{
		this.anim = null;
		if (this.pAAdManager != null)
		{
			if (this.pAAdManager.displayAdImmediately)
			{
				this.pAAdManager.saveBannerToCache(this.jsonResponse);
			}
			this.startAdRefreshTimer();
			this.pAAdManager.trackImpression();
		}
		return;
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) 
	{
		return;
	}

	@Override
	public void onAnimationStart(Animation animation) 
	{
		return;
	}
}
