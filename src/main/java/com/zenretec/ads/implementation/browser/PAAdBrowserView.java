/*
 * Lays out the ad browser vertically: a page area on top, holding a centered progress bar, and a
 * dark grey toolbar below. Fixed weights split the height between the two. addButton places the
 * four toolbar buttons either against a parent edge or beside another button by id.
 */
package com.zenretec.ads.implementation.browser;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * The ad browser's layout: the page area (id 1) over the toolbar (id 2) with the Done, Back,
 * Forward and Reload buttons, and a progress bar (id 11) in the middle of the page area.
 */
public class PAAdBrowserView extends LinearLayout {

	public PAAdBrowserView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		// The weight sum is 725, so the page area gets 640/725, about 88 percent of the height,
		// and the toolbar gets 85/725, about 12 percent.
		setWeightSum(640 + 85);

		RelativeLayout webviewLayout = new RelativeLayout(context);
		webviewLayout.setId(1);
		// Height 0 with weight 640 lets the weight alone set the page area's height.
		addView(webviewLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 640));

		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setId(11);
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		webviewLayout.addView(progressBar, progressParams);

		RelativeLayout toolBar = new RelativeLayout(context);
		toolBar.setId(2);
		toolBar.setBackgroundColor(Color.DKGRAY);
		addView(toolBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 85));

		addButton(toolBar, 2111, "Done", RelativeLayout.ALIGN_PARENT_LEFT, 0);
		addButton(toolBar, 2141, "Reload", RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		// Forward sits left of Reload (2141), and Back sits left of Forward (2131), so the three
		// line up from the right while Done stays at the left.
		addButton(toolBar, 2131, "Forward", RelativeLayout.LEFT_OF, 2141);
		addButton(toolBar, 2121, "Back", RelativeLayout.LEFT_OF, 2131);
	}

	private void addButton(RelativeLayout toolBar, int id, String text, int rule, int anchor) {
		Button button = new Button(getContext());
		button.setId(id);
		button.setText(text);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// An anchor of 0 means a parent-relative rule such as ALIGN_PARENT_LEFT, which takes TRUE;
		// any other anchor is the id of the sibling to align against.
		params.addRule(rule, anchor == 0 ? RelativeLayout.TRUE : anchor);
		toolBar.addView(button, params);
	}
}
