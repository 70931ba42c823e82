package com.zenretec.ads.statistics;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 *  The view of the statistics screen: the click and impression counts (ids 112, 122), the app id
 *  (id 132), the status fields and the list of banner requests (id 2).
 *
 */
public class PAAdStatisticsView extends LinearLayout
{
    //------Methods------
    public PAAdStatisticsView(Context context)
    {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.BLACK);

        // The value fields are looked up by these ids, so they must stay unique within the view.
        addValueRow("Clicks (success/failure):", 112);
        addValueRow("Impressions (success/failure):", 122);
        addValueRow("App ID:", 132);

        //The status fields are painted by the statistics manager
        PAAdStatisticsManager pAAdStatisticsManager = PAAdStatisticsManager.getSingletonStatisticsManager();
        // The fields are written into the singleton, so a newer view replaces them and only that
        // view's fields are painted. Fields appear top to bottom in this order.
        pAAdStatisticsManager.cacheSize = addStatusField();
        pAAdStatisticsManager.pageState = addStatusField();
        pAAdStatisticsManager.landingTemplateState = addStatusField();
        pAAdStatisticsManager.adDisplayState = addStatusField();
        pAAdStatisticsManager.locationState = addStatusField();
        // Called after all five fields are set, so none of them is null here.
        pAAdStatisticsManager.setAvailableStatus();

        ListView requestsListView = new ListView(context);
        requestsListView.setId(2);
        // Height 0 with weight 1 gives the list all the height left below the rows.
        addView(requestsListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Adds a row holding a label and, beside it, the value field with the given id
     */
    private void addValueRow(String label, int valueId)
    {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(newTextView(label));
        TextView value = newTextView(null);
        value.setId(valueId);
        // 10 pixels to the left keep the value apart from its label.
        value.setPadding(10, 0, 0, 0);
        row.addView(value);
        addView(row);
    }

    private TextView addStatusField()
    {
        TextView statusField = newTextView(null);
        addView(statusField);
        return statusField;
    }

    private TextView newTextView(String text)
    {
        TextView textView = new TextView(getContext());
        textView.setTextColor(Color.WHITE);
        // A null text shows as empty.
        textView.setText(text);
        return textView;
    }
}
