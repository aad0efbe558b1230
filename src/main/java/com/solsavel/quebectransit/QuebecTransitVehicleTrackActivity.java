/*
 * Reuses the route list, paging, search and background task, and replaces only the title, what is
 * loaded and how it is shown. It loads the route's configuration, then its vehicle locations, and
 * turns them into an HTML map.
 */
package com.solsavel.quebectransit;

import android.webkit.WebView;

/* Vehicle tracking: the stored routes; a route's vehicles, placed from the feed, on the route's map */
public class QuebecTransitVehicleTrackActivity extends QuebecTransitRouteSelectionActivity {

	@Override
	protected String Header() {
		return "Vehicle Tracking : Select Route";
	}

	@Override
	protected String LoadRoute(QuebecTransitFeedUtilities feed) throws Exception {
		feed.RouteConfigWrapper(ExistingRouteTag);
		return feed.Preparehtmlroutemap(ExistingRouteTag, feed.VehicleLocationsWrapper(ExistingRouteTag));
	}

	@Override
	protected void ShowRoute(String html) {
		// Swaps the layout of this same activity for a WebView and does not finish, unlike the
		// base ShowRoute, so Back still leads to the main screen.
		setContentView(R.layout.schedulewebview_layout);
		((WebView) findViewById(R.id.ScheduleWebView)).loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
	}
}
