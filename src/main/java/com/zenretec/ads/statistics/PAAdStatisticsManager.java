package com.zenretec.ads.statistics;

import android.graphics.Color;
import android.widget.TextView;

import java.util.ArrayList;

/**
 *  Keeps track of the information to be displayed in the statistics screen
 *
 */
public class PAAdStatisticsManager
{
    //------Properties------
    //Variables for the clicks/impressions counts fields
    private int clickSuccesses;
    /**
     * The counters are plain ints with no synchronization, so increments from several threads can
     * be lost.
     */
    private int clickFailures;
    private int impressionSuccesses;
    private int impressionFailures;

    //Objects of TextView class shared among the classes
    public TextView cacheSize;
    /**
     * These views are assigned from outside; every setter keeps its text and color and paints
     * the view only while it is not null.
     */
    public TextView pageState;
    public TextView landingTemplateState;
    public TextView adDisplayState;
    public TextView locationState;

    //Variable to hold the singleton instance
    private static PAAdStatisticsManager singletonStatisticsManager = null;

    //Text UI elements to show cache size and status information
    private String cache_size;
    /**
     * Last text and color per field, kept so setAvailableStatus can repaint fields after the
     * layout is rebuilt.
     */
    private String page_state;
    private String location_state;
    private String ad_display_state;
    private String landing_template_state;

    //Color UI elements for the above text elements
    private int ad_display_statecolor;
    private int location_statecolor;
    private int landing_template_statecolor;
    private int page_statecolor;
    private int cache_sizecolor;

    //List that holds banner Requests made to the Server.
    private ArrayList<PABannerRequestInfo> requests;

    //------Methods------
    private PAAdStatisticsManager()
    {
        init();
    }

    /**
     * Initializes the class' variables, creates an array list of requests
     */
    private void init()
    {
        clickSuccesses = 0;
        clickFailures = 0;

        impressionSuccesses = 0;
        impressionFailures = 0;

        cacheSize = null;
        pageState = null;
        landingTemplateState = null;
        adDisplayState = null;
        locationState = null;
        requests = new ArrayList<PABannerRequestInfo>();

        cache_size = "Cache size";
        page_state = "Landing page load status";
        landing_template_state = "Landing template status";
        ad_display_state = "Ad status";
        location_state = "Location status";

        // White is the color used until a setter supplies another one.
        location_statecolor = Color.WHITE;
        ad_display_statecolor = Color.WHITE;
        landing_template_statecolor = Color.WHITE;
        page_statecolor = Color.WHITE;
        cache_sizecolor = Color.WHITE;
    }

    /**
     * Gets the singleton instance for this class
     *
     * @return reference to the singleton instance of this class
     */
    public static PAAdStatisticsManager getSingletonStatisticsManager()
    {
        // Lazy creation is unsynchronized, so two threads calling this at the same moment can each
        // build an instance.
        if ( null == singletonStatisticsManager )
        {
            singletonStatisticsManager = new PAAdStatisticsManager();
        }
        return singletonStatisticsManager;
    }

    /**
     * Returns a copy of the array list of requests made.
     *
     * @return returns the array list of requests made.
     */
    public ArrayList<PABannerRequestInfo > getRequests()
    {
        // A shallow copy: the list can be changed freely by callers, but the request objects are
        // shared. After stopStatisticsModule has set the list to null, the copy is empty.
        if ( null == this.requests)
        {
            return new ArrayList<PABannerRequestInfo>();
        }
        ArrayList<PABannerRequestInfo> adRequests = new ArrayList<PABannerRequestInfo>( this.requests);
        return adRequests;
    }

    /**
     * Returns the number of successful click events
     *
     * @return the number of successful click events
     */
    public int getClickSuccesses()
    {
        return clickSuccesses;
    }

    /**
     * Returns the number of failed click events
     *
     * @return the number of failed click events
     */
    public int getClickFailures()
    {
        return clickFailures;
    }

    /**
     * Returns the number of successful impression events
     *
     * @return the number of successful impression events
     */
    public int getImpressionSuccesses()
    {
        return impressionSuccesses;
    }

    /**
     * Returns the number of failed impression events
     *
     * @return the number of failed impression events
     */
    public int getImpressionFailures()
    {
        return impressionFailures;
    }

    /**
     * Sets the cache size text in cacheSizeLabelContainer text field (TextView class object)
     */
    public void setTextInCacheSize(String newText, int textColor)
    {
        //Check if cacheSize TextView object is not null before it is used
        cache_size = newText;
        cache_sizecolor = textColor;
        if(cacheSize != null)
        {
            cacheSize.setText(newText);
            cacheSize.setTextColor(textColor);
        }
    }

    /**
     * Sets a new text in the Landing Page Loaded Successfully? text field (TextView class object)
     */
    public void setTextInPageState(String newText, int textColor)
    {
        //Check if pageState TextView object is not null before it is used
        page_state = newText;
        page_statecolor = textColor;
        if(pageState != null)
        {
            pageState.setText(newText);
            pageState.setTextColor(textColor);
        }
    }

    /**
     * Sets a new text in the Landing Page Template Name field (TextView class object)
     */
    public void setTextInLandingTemplateState(String newText, int textColor)
    {
        //Check if landingTemplateState TextView object is not null before it is used
        landing_template_state = newText;
        landing_template_statecolor = textColor;
        if(landingTemplateState != null)
        {
            landingTemplateState.setText(newText);
            landingTemplateState.setTextColor(textColor);
        }
    }

    /**
     * Sets a new text in the Was the add visible? field (TextView class object)
     */
    public void setTextInAdDisplayState(String newText, int textColor)
    {
        //Check if adDisplayState TextView object is not null before it is used
        ad_display_state = newText;
        ad_display_statecolor = textColor;
        if(adDisplayState != null)
        {
            adDisplayState.setText(newText);
            adDisplayState.setTextColor(textColor);
        }
    }

    /**
     *  Sets a new text for the field that holds the location-related information
     */
    public void setTextInLocationState(String newText, int textColor)
    {
        //Check if locationState TextView object is not null before it is used
        location_state = newText;
        location_statecolor = textColor;
        if(locationState != null)
        {
            locationState.setText(newText);
            locationState.setTextColor(textColor);
        }
    }

    /**
     * Restores the text labels and their colors after the screen layout has changed
     */
    public void setAvailableStatus()
    {
        // Replays the stored values through the setters; a field whose view is still null keeps
        // its old stored value.
        setTextInCacheSize(cache_size,cache_sizecolor);
        setTextInAdDisplayState(ad_display_state, ad_display_statecolor);
        setTextInLandingTemplateState(landing_template_state, landing_template_statecolor);
        setTextInLocationState(location_state, location_statecolor);
        setTextInPageState(page_state, page_statecolor);
    }

    /**
     * Creates a new banner request object and adds it to the list of requests
     */
    public void createBannerRequestInfo()
    {
        PABannerRequestInfo bannerRequestInfo = new PABannerRequestInfo();
        // The list is null after stopStatisticsModule, so requests made afterwards are dropped
        // silently.
        if( null != this.requests)
        {
            this.requests.add(bannerRequestInfo);
        }
    }

    /**
     * Returns the banner request object at the given position of the requests list
     *
     * @param requestIndex the index of the element from the requests array list that we want to obtain
     *
     * @return the PABannerRequestInfo object at the requestIndex array position, null if there is nothing at that position
     */
    public PABannerRequestInfo getBannerRequestInfo(int requestIndex)
    {
        PABannerRequestInfo bannerRequestInfo;
        // Returns null for an out-of-range index instead of throwing.
        if(null != this.requests && this.requests.size() > 0 && requestIndex >= 0 && requestIndex < this.requests.size())
        {
            bannerRequestInfo = this.requests.get(requestIndex);
        }
        else
        {
            bannerRequestInfo = null;
        }
        return bannerRequestInfo;
    }

    /**
     * Retrieves the object from the last element in the requests array list
     *
     * @return the object from the latest element of the requests array list / null if array list is null or its the size is 0
     */
    public PABannerRequestInfo getLatestBannerRequestInfo()
    {
        PABannerRequestInfo bannerRequestInfo;
        if(null == this.requests)
        {
            bannerRequestInfo = null;
        }
        else
        {
            // An empty list gives -1 here, which selects the null result.
            int requestIndex = this.requests.size() - 1;
            if(requestIndex >= 0)
            {
                bannerRequestInfo = this.requests.get(this.requests.size() - 1);
            }
            else
            {
                bannerRequestInfo = null;
            }
        }
        return bannerRequestInfo;
    }

    /**
     * Increases the number of successful click events by one
     */
    public void addClickSuccess()
    {
        this.clickSuccesses++;
        return;
    }

    /**
     * Increases the number of failed click events by one
     */
    public void addClickFailed()
    {
        this.clickFailures++;
        return;
    }

    /**
     * Increases the number of successful impression events by one
     */
    public void addImpressionSuccess()
    {
        this.impressionSuccesses++;
        return;
    }

    /**
     * Increases the number of failed impression events by one
     */
    public void addImpressionFailed()
    {
        this.impressionFailures++;
    }

    /**
     * Stops the statistics module.
     */
    public synchronized void stopStatisticsModule()
    {
        // Clears counters, views and the request list, but the instance stays the singleton until
        // destroySingleton is called. The list stays null, so no more requests are recorded on it.
        this.clickSuccesses = 0;
        this.clickFailures = 0;
        this.impressionSuccesses = 0;
        this.impressionFailures = 0;

        this.adDisplayState = null;
        this.landingTemplateState = null;
        this.cacheSize = null;
        this.pageState = null;
        this.locationState = null;
        if ( null != this.requests)
        {
            this.requests.clear();
            this.requests = null;
        }
        return;
    }

    /**
     * Destroys the singleton i.e.sets it to null when it is no longer needed.
     */
    public static synchronized void destroySingleton()
    {
        // The next getSingletonStatisticsManager call builds a fresh instance with zeroed counters
        // and a new list.
        singletonStatisticsManager = null;
        return;
    }
}
