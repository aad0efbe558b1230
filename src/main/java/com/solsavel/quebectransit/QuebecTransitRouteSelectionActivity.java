/*
 * Lists the stored routes that match the "RouteName" extra, adding five rows each time the
 * load-more button is tapped. Paging continues from maxpid, the id of the last row read. Tapping a
 * row stores its name and tag in ExistingRouteName and ExistingRouteTag, then starts
 * PrepareRouteSelectionData. That task runs LoadRoute on a background thread behind a progress
 * dialog and passes the result to ShowRoute on the UI thread. Header, LoadRoute and ShowRoute are
 * the hooks a subclass overrides to reuse the list, paging and search for another purpose. Back
 * always returns to the main screen.
 */
package com.solsavel.quebectransit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

/* Activity to select a route for its schedules: the stored routes, five a page. A route loads its
 * timetable in the background and opens the route detail screen. */
public class QuebecTransitRouteSelectionActivity extends Activity {

	/**
	 * Handed to every QuebecTransitFeedUtilities that the background task builds.
	 */
	private QuebecTransitGlobalVariables gvref = new QuebecTransitGlobalVariables();
	/**
	 * Set by a row's click just before its task starts, then read by LoadRoute on the background
	 * thread and by ShowRoute. A second tap while a task runs overwrites both.
	 */
	protected String ExistingRouteTag;
	protected String ExistingRouteName;
	/**
	 * Null when the extra is absent. It is passed unchanged to every getroutesData call, so all
	 * pages use the same filter.
	 */
	private String RouteQuery;
	private TableLayout routetablelayout;
	/**
	 * Held as a field so that onPostExecute can dismiss the dialog that onPreExecute created.
	 */
	private ProgressDialog dialog;
	/* Id of the last route shown; the next page starts after it */
	private int maxpid = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.realtimerouteselect_layout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		RouteQuery = getIntent().getStringExtra("RouteName");
		final TextView searchedittext = (TextView) findViewById(R.id.searchrouteeditText);
		searchedittext.setText(RouteQuery);
		((TextView) findViewById(R.id.realtimeroutestextView)).setText(Header());
		routetablelayout = (TableLayout) findViewById(R.id.realtimeroutedettablelayout);
		// Loads the first page straight away with maxpid still 0.
		LoadRoutes();

		findViewById(R.id.loadmorerealtimeroutebutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LoadRoutes();
			}
		});
		// Reopens this screen with the typed text as the route query.
		findViewById(R.id.searchrouteimageView).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Uses getClass() so that a subclass, such as vehicle tracking, reopens itself
				// rather than this base screen. Finishing leaves only one copy of the screen on
				// the back stack.
				Intent i = new Intent(QuebecTransitRouteSelectionActivity.this, QuebecTransitRouteSelectionActivity.this.getClass());
				i.putExtra("RouteName", searchedittext.getText().toString());
				startActivity(i);
				finish();
			}
		});
	}

	/* Appends the next five routes after maxpid */
	private void LoadRoutes() {
		QuebecTransitDbUtilities dbnew = new QuebecTransitDbUtilities(this);
		dbnew.open();
		// The cursor columns used below are 0 for the name, 1 for the tag and 2 for the id that
		// paging continues from.
		Cursor currouteloc = dbnew.getroutesData(maxpid, RouteQuery);
		// An empty cursor only shows the toast; the loop then adds nothing and maxpid stays
		// unchanged.
		if (currouteloc.getCount() == 0) {
			Toast.makeText(getApplicationContext(), "No Routes to load", Toast.LENGTH_SHORT).show();
		}
		// Reads at most five rows, and maxpid keeps the id of the last row read. For example, with
		// route ids 1 to 7, the first call shows 1 to 5 and sets maxpid to 5, and the next tap
		// shows 6 and 7.
		for (int k = 0; k < 5 && currouteloc.moveToNext(); k++) {
			// Final copies, so that each row's listener keeps its own route rather than the
			// cursor's current row.
			final String routename = currouteloc.getString(0);
			final String routetag = currouteloc.getString(1);
			maxpid = currouteloc.getInt(2);
			View row = RouteRow(this, routename);
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ExistingRouteName = routename;
					ExistingRouteTag = routetag;
					// Creates a new task on every tap, because an AsyncTask instance can be
					// executed only once.
					new PrepareRouteSelectionData().execute();
				}
			});
			routetablelayout.addView(row);
		}
		// Each call opens its own database and cursor and closes both before returning.
		currouteloc.close();
		dbnew.close();
	}

	/* A row of the route list layout with just the name, for a list whose rows are chosen whole */
	static View RouteRow(Activity activity, String name) {
		View row = activity.getLayoutInflater().inflate(R.layout.realtimerouteselectrow_layout, null);
		((ImageView) row.findViewById(R.id.realtimerouterowimageView)).setImageResource(R.drawable.routes);
		((TextView) row.findViewById(R.id.realtimeroutenametextView)).setText(name);
		row.findViewById(R.id.realtimeroutemaprowimageView).setVisibility(View.GONE);
		row.findViewById(R.id.realtimeroutedirectionrowimageView).setVisibility(View.GONE);
		return row;
	}

	/**
	 * The title shown at the top of the screen, and the hook that subclasses replace.
	 */
	protected String Header() {
		return "Route Schedules : Select Route";
	}

	/* Runs in the background: loads what the chosen route's next screen needs */
	protected String LoadRoute(QuebecTransitFeedUtilities feed) throws Exception {
		feed.RoutesScheduleWrapper(ExistingRouteTag, null, null, null);
		return null;
	}

	/* Opens the chosen route's next screen */
	protected void ShowRoute(String result) {
		// Opens the detail screen by action string, passing the route name and tag. Finishing
		// means Back from the detail screen cannot return to this list.
		Intent i = new Intent("com.solsavel.QuebecTransitRouteDetailSelectionActivity");
		i.putExtra("RouteName", ExistingRouteName);
		i.putExtra("RouteTag", ExistingRouteTag);
		startActivity(i);
		finish();
	}

	/**
	 * Consumes Back, so the main screen is recreated rather than resumed from the back stack.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the main screen and finishes this one.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, QuebecTransitMainActivity.class));
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/* Loads the chosen route behind a progress dialog, then shows it */
	private class PrepareRouteSelectionData extends AsyncTask<Void, Object, String> {
		/**
		 * Set in doInBackground and read in onPostExecute to choose between the error toast and
		 * ShowRoute.
		 */
		private boolean failed;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(QuebecTransitRouteSelectionActivity.this);
			dialog.setMessage("Loading Route Details..Please Wait");
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// Builds new feed and database helpers on every run, from the activity's context.
				return LoadRoute(new QuebecTransitFeedUtilities(new QuebecTransitDbUtilities(QuebecTransitRouteSelectionActivity.this), gvref));
			} catch (Exception e) {
				// Any exception becomes failed = true with a null result, so the UI thread shows a
				// toast instead of crashing.
				e.printStackTrace();
				failed = true;
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismisses the dialog only if it is still showing.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (failed) {
				Toast.makeText(getApplicationContext(), "Failed to load route details", Toast.LENGTH_SHORT).show();
				// Returning here keeps the list open, so the user can tap a route again.
				return;
			}
			// Passes LoadRoute's result on, and in this base class that result is always null.
			ShowRoute(result);
		}
	}
}
