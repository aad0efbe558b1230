/*
 * Reads the RouteTag extra and shows that route's stored path and stops in the WebView, using only
 * what the store already holds.
 */
package com.solsavel.quebectransit;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

/* Map of a route: the stored path and stops of the RouteTag extra */
public class QuebecTransitRealTimeRouteMapActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedulewebview_layout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		QuebecTransitFeedUtilities feed = new QuebecTransitFeedUtilities(new QuebecTransitDbUtilities(this), new QuebecTransitGlobalVariables());
		// Passing null marks makes the page mark the route's stored stops in blue instead of
		// vehicles.
		String html = feed.Preparehtmlroutemap(getIntent().getStringExtra("RouteTag"), null);
		((WebView) findViewById(R.id.ScheduleWebView)).loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
	}
}
