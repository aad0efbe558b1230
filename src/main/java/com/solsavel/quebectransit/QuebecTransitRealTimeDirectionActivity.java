/*
 * Lists a route's directions from the store, one row each, and opens the stop list of the tapped
 * one; the search and load more controls of the shared layout are hidden. The store must already
 * hold the route's directions, which only a route config fetch fills; otherwise a toast says there
 * are none.
 */
package com.solsavel.quebectransit;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

/* Real time arrivals: the stored directions of a route; one opens its stop list */
public class QuebecTransitRealTimeDirectionActivity extends Activity {

	private String RouteTag;
	private String RouteName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.realtimerouteselect_layout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		RouteTag = getIntent().getStringExtra("RouteTag");
		RouteName = getIntent().getStringExtra("RouteName");
		((TextView) findViewById(R.id.realtimeroutestextView)).setText(RouteName + " : Select Direction");
		findViewById(R.id.searchrouteeditText).setVisibility(View.GONE);
		findViewById(R.id.searchrouteimageView).setVisibility(View.GONE);
		findViewById(R.id.loadmorerealtimeroutebutton).setVisibility(View.GONE);
		TableLayout directiontablelayout = (TableLayout) findViewById(R.id.realtimeroutedettablelayout);

		QuebecTransitDbUtilities dbnew = new QuebecTransitDbUtilities(this);
		dbnew.open();
		Cursor curdirections = dbnew.getRouteDirections(RouteTag);
		// An empty cursor still leaves the screen open, with no rows.
		if (curdirections.getCount() == 0) {
			Toast.makeText(getApplicationContext(), "No Directions to load", Toast.LENGTH_SHORT).show();
		}
		while (curdirections.moveToNext()) {
			final String direction = curdirections.getString(0);
			// Rows show the direction title, but the click passes the tag from column 0, which
			// getDirectionStops matches against dirtag.
			View row = QuebecTransitRouteSelectionActivity.RouteRow(this, curdirections.getString(1));
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent("com.solsavel.QuebecTransitLoadStopsActivity");
					i.putExtra("RouteTag", RouteTag);
					i.putExtra("RouteName", RouteName);
					i.putExtra("RouteDirection", direction);
					startActivity(i);
					finish();
				}
			});
			directiontablelayout.addView(row);
		}
		curdirections.close();
		dbnew.close();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to the real time route list.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Finishing after each navigation keeps only one of these screens on the stack.
			startActivity(new Intent("com.solsavel.QuebecTransitRealTimeRouteSelectionActivity"));
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
