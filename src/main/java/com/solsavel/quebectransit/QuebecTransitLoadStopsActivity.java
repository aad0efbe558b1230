/*
 * Builds one row per stop of the direction named by the extras, filtered by the stop query, from
 * the store. A row's arrivals button starts a PreparePredictionsData task, which calls the feed on
 * a background thread and shows the result in a dialog. Its alert button passes the stop's title,
 * position and store id on to the alert screen. Search and back both start another screen with the
 * current route extras and then finish this one, so these screens do not pile up on the stack.
 */
package com.solsavel.quebectransit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/* Real time arrivals: the stops of one direction in order, searchable by title. A stop shows its
 * arrival predictions from the feed, or opens the proximity alert screen for it. */
public class QuebecTransitLoadStopsActivity extends Activity {

	/**
	 * Handed to the feed utilities for predictions; PredictionsWrapper does not touch it.
	 */
	private QuebecTransitGlobalVariables gvref = new QuebecTransitGlobalVariables();
	private String RouteTag;
	private String RouteName;
	private String RouteDirection;
	private String StopQuery;
	/**
	 * Set in onPreExecute and dismissed in onPostExecute of the prediction task.
	 */
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.realtimerouteselect_layout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		RouteTag = getIntent().getStringExtra("RouteTag");
		RouteName = getIntent().getStringExtra("RouteName");
		RouteDirection = getIntent().getStringExtra("RouteDirection");
		// BrowseStopQuery is null on the first visit, and getDirectionStops then matches every
		// titled stop.
		StopQuery = getIntent().getStringExtra("BrowseStopQuery");
		((TextView) findViewById(R.id.realtimeroutestextView)).setText(RouteName + " : Select Stop");
		findViewById(R.id.loadmorerealtimeroutebutton).setVisibility(View.GONE);
		final TextView searchedittext = (TextView) findViewById(R.id.searchrouteeditText);
		searchedittext.setText(StopQuery);
		// Reopens this screen with the typed text as the stop query.
		findViewById(R.id.searchrouteimageView).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// finish() after starting means the reopened screen replaces this one instead of
				// stacking on top of it.
				startActivity(StopsIntent("com.solsavel.QuebecTransitLoadStopsActivity", searchedittext.getText().toString()));
				finish();
			}
		});
		TableLayout stoptablelayout = (TableLayout) findViewById(R.id.realtimeroutedettablelayout);

		QuebecTransitDbUtilities dbnew = new QuebecTransitDbUtilities(this);
		dbnew.open();
		Cursor curstops = dbnew.getDirectionStops(RouteTag, RouteDirection, StopQuery);
		if (curstops.getCount() == 0) {
			Toast.makeText(getApplicationContext(), "No Stops to load", Toast.LENGTH_SHORT).show();
		}
		while (curstops.moveToNext()) {
			final String stoptag = curstops.getString(0);
			final String stoptitle = curstops.getString(1);
			// The position and the stops._id go to the alert screen as float and int extras.
			final float latitude = curstops.getFloat(2);
			final float longitude = curstops.getFloat(3);
			final int pkid = curstops.getInt(4);
			View row = getLayoutInflater().inflate(R.layout.loadstopsrow_layout, null);
			((TextView) row.findViewById(R.id.stopnametextView)).setText(stoptitle);
			row.findViewById(R.id.stoparrivalsbutton).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new PreparePredictionsData(stoptag, stoptitle).execute();
				}
			});
			row.findViewById(R.id.stopalertbutton).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = StopsIntent("com.solsavel.QuebecTransitProximityAlertActivity", StopQuery);
					i.putExtra("StopName", stoptitle);
					i.putExtra("Latitude", latitude);
					i.putExtra("Longitude", longitude);
					i.putExtra("PKID", pkid);
					i.putExtra("ActivityFlag", 1);
					startActivity(i);
					finish();
				}
			});
			stoptablelayout.addView(row);
		}
		curstops.close();
		dbnew.close();
	}

	/* An intent carrying this stop list's route, direction and the given stop query */
	private Intent StopsIntent(String action, String stopQuery) {
		Intent i = new Intent(action);
		i.putExtra("BrowseStopQuery", stopQuery);
		i.putExtra("RouteTag", RouteTag);
		i.putExtra("RouteName", RouteName);
		i.putExtra("RouteDirection", RouteDirection);
		return i;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to the route's directions.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only the tag and name are passed, so the direction screen lists all of the route's
			// directions again.
			Intent i = new Intent("com.solsavel.QuebecTransitRealTimeDirectionActivity");
			i.putExtra("RouteTag", RouteTag);
			i.putExtra("RouteName", RouteName);
			startActivity(i);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/* Fetches a stop's arrival predictions behind a progress dialog and shows them in minutes */
	private class PreparePredictionsData extends AsyncTask<Void, Object, ArrayList<String>> {
		private final String stoptag;
		private final String stoptitle;

		PreparePredictionsData(String stoptag, String stoptitle) {
			this.stoptag = stoptag;
			this.stoptitle = stoptitle;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(QuebecTransitLoadStopsActivity.this);
			dialog.setMessage("Loading Arrival Times..Please Wait");
			dialog.show();
		}

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			try {
				// The store is built only for its Context, which the feed utilities need for the
				// feed address. Any failure, whether network or a feed Error, is logged and turned
				// into null.
				return new QuebecTransitFeedUtilities(new QuebecTransitDbUtilities(QuebecTransitLoadStopsActivity.this), gvref).PredictionsWrapper(RouteTag, stoptag);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<String> predictions) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			new AlertDialog.Builder(QuebecTransitLoadStopsActivity.this).setTitle("Arrivals : " + stoptitle)
					.setMessage(predictions == null ? "Failed to load arrival times" : predictions.isEmpty() ? "No arrival predictions for this stop now." : TextUtils.join("\n", predictions))
					.setPositiveButton("OK", null).create().show();
		}
	}
}
