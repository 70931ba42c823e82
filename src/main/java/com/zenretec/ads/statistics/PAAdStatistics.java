package com.zenretec.ads.statistics;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretec.ads.implementation.PAAdManager;

import java.util.ArrayList;

/**
 *  This class is the main activity for the statistics screen.
 *
 */
public class PAAdStatistics extends Activity
{
    //------Properties------
    private PAAdStatisticsView paAdStatisticsView;

    //------Overriden Methods------

    @Override
    public void onCreate(Bundle savedInstanceState) //called on activity creation
    {
        super.onCreate(savedInstanceState);

        // The view builds the widgets that are looked up below by fixed numeric ids, so it must be
        // set as content before any findViewById call.
        paAdStatisticsView = new PAAdStatisticsView(this); //Creates the view for the statistics screen
        setContentView(paAdStatisticsView);

        //Sets the UI elements for the statistics screen view
        PAAdStatisticsManager pAAdStatisticsManager = PAAdStatisticsManager.getSingletonStatisticsManager();

        //Initializing the Manager singleton and accessing its public adViewVisible property
        PAAdManager paAdManager = PAAdManager.getSingletonManager(this, null, null);
        // Marks the ad view as not visible while this screen is shown; the manager is fetched with
        // null arguments, so it must already exist or accept them.
        paAdManager.adViewVisible = false;

        TextView textClicks = (TextView) paAdStatisticsView.findViewById(112);
        // Shown as successes/failures, e.g. 7 successes and 2 failures display as "7/2".
        textClicks.setText(pAAdStatisticsManager.getClickSuccesses() + "/" + pAAdStatisticsManager.getClickFailures());

        TextView textImpressions = (TextView) paAdStatisticsView.findViewById(122);
        textImpressions.setText(pAAdStatisticsManager.getImpressionSuccesses() + "/" + pAAdStatisticsManager.getImpressionFailures());

        TextView textAppIDValue = (TextView) paAdStatisticsView.findViewById(132);
        // Null when the launching intent carries no APP_ID extra, which leaves the field blank.
        String appID = getIntent().getStringExtra("APP_ID");
        textAppIDValue.setText(appID);

        ListView requestsListView = (ListView)paAdStatisticsView.findViewById(2);
        // The adapter gets a snapshot copy, so requests added later do not appear until the screen
        // is recreated.
        ArrayList<PABannerRequestInfo> requests =  pAAdStatisticsManager.getRequests();
        PAAdStatisticsListAdapter requestsListAdapter = new PAAdStatisticsListAdapter(this,requests);
        requestsListView.setAdapter(requestsListAdapter);
        return;
    }
}
