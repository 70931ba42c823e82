import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.ideaworks3d.marmalade.LoaderActivity;
import com.zenretec.ads.PACrossPromotion;

class ZenreTecAdsAdMobMediation {
	
	private static final int ADVIEW_NOT_INITIALIZED = 1;
	private volatile AdView adView = null;
	
	//init ads
	public int zenreTecMediation_initAds(final String mediationID, final int bannerTopLeftCoordX, final int bannerTopLeftCoordY) {
		
		//for main activity view
		LoaderActivity.m_Activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				//for banner params
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				
				//set top and left margin
				params.topMargin = bannerTopLeftCoordY;
				params.leftMargin = bannerTopLeftCoordX;
				
				//track installation
				PACrossPromotion.trackInstallation(LoaderActivity.m_Activity, "");
				
				//create new ad view
				adView = new AdView(LoaderActivity.m_Activity, AdSize.BANNER, mediationID);
				
				//ad view initialization
				adView.setLayoutParams(params);
				
				LinearLayout layout = new LinearLayout(LoaderActivity.m_Activity);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				//add content view
				LoaderActivity.m_Activity.addContentView(layout, layoutParams);
				
				//add ad view to layout
				layout.addView(adView);
				
				// Initiate a generic request to load it with an ad
				adView.loadAd(new AdRequest());
			}
		});
		
		//return
        return 0;
	}
	
	//mediation hide ads
	public int zenreTecMediation_hideAds() {

		//views not init
		if (adView == null) {
			
			return ADVIEW_NOT_INITIALIZED;
		}
		
		//on main activity
		LoaderActivity.m_Activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				//hide the ad
				adView.setVisibility(View.INVISIBLE);
			}
		});
		
		//return
		return 0;
	}
	
	//mediation show ads
	public int zenreTecMediation_showAds() {
		
		//if ad view not initialized
		if (adView == null) {
			
			return ADVIEW_NOT_INITIALIZED;
		}
		
		//on main activity view
		LoaderActivity.m_Activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				//show the ad
				adView.setVisibility(View.VISIBLE);		
			}
		});
		
		//return
		return 0;
	}
	
	//mediation terminate ads
	public int zenreTecMediation_termAds() {
		
		//do nothing
		return 0;
	}	
}
