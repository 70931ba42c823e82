/*
 * Fills each row of the statistics list with a one-line summary of one PABannerRequestInfo. The
 * summary gives the row's 1-based number, the network, the state, and three durations in seconds;
 * unmeasured durations show as "-".
 */
package com.zenretec.ads.statistics;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 *  Gives the statistics screen a row for each banner request.
 *
 */
public class PAAdStatisticsListAdapter extends ArrayAdapter<PABannerRequestInfo>
{
    //------Methods------
    public PAAdStatisticsListAdapter(Context context, ArrayList<PABannerRequestInfo> requests)
    {
        // Resource 0 is passed because getView builds its own TextView rows and never inflates a
        // layout.
        super(context, 0, requests);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is reused as it is, and only new rows get white text.
        TextView row = (TextView) convertView;
        if (row == null)
        {
            row = new TextView(getContext());
            row.setTextColor(Color.WHITE);
        }
        PABannerRequestInfo requestInfo = getItem(position);
        // e.g. "1. net-html: success, banner 0.2 s, page 1.5 s, closed 4.0 s"
        row.setText((position + 1) + ". " + requestInfo.getAdNetwork() + ": " + requestInfo.getBannerState()
                + ", banner " + seconds(requestInfo.getBannerRequestDuration())
                + ", page " + seconds(requestInfo.getPageLoadDuration())
                + ", closed " + seconds(requestInfo.getPageCloseDuration()));
        // Rows are 1-based, so position 0 is shown as "1.".
        return row;
    }

    //-1 marks a duration not measured
    private String seconds(double duration)
    {
        // -1 gives "-", while 1.5 gives "1.5 s".
        return duration == -1 ? "-" : duration + " s";
    }
}
