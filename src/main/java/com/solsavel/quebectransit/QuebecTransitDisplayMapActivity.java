/*
 * Reads every favorite from the store and hands the list to the feed utilities' map builder as
 * marks with no path, then shows the resulting page in the WebView.
 */
package com.solsavel.quebectransit;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.ArrayList;

/* Every saved favorite location on a map, labelled by name */
public class QuebecTransitDisplayMapActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedulewebview_layout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		QuebecTransitDbUtilities dbnew = new QuebecTransitDbUtilities(this);
		ArrayList<String[]> favorites = new ArrayList<String[]>();
		dbnew.open();
		Cursor curfavloc = dbnew.getFavoriteLocation(0);
		while (curfavloc.moveToNext()) {
			// Columns 1 to 3 are name, latitude and longitude, which is the label, latitude,
			// longitude shape Preparehtmlmap expects of a mark.
			favorites.add(new String[] {curfavloc.getString(1), curfavloc.getString(2), curfavloc.getString(3)});
		}
		curfavloc.close();
		// The store is closed before the page is built, since Preparehtmlmap only formats the list
		// it is given.
		dbnew.close();
		String html = new QuebecTransitFeedUtilities(dbnew, new QuebecTransitGlobalVariables())
				.Preparehtmlmap("Favorite Locations", new ArrayList<String[]>(), favorites, "#2E7D32");
		((WebView) findViewById(R.id.ScheduleWebView)).loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
	}
}
