/*
 * Shows a route schedule, passed as HTML in the launching intent's "HTMLCalendar" extra, in a
 * zoomable WebView locked to landscape with the screen kept on. RouteName and RouteTag from the
 * same intent are kept only so Back can reopen the route detail screen for that route. Above API
 * level 10 the options menu toggles a menu fragment tagged "MENU_FRAGMENT"; below that an inflated
 * menu opens screens directly. Three of those choices set ActivityFlag and run PrepareRouteData,
 * which loads route data behind a progress dialog before opening the chosen screen.
 */
package com.solsavel.quebectransit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

public class QuebecTransitScheduleWebViewActivity extends Activity {

	private String RouteName;
	private String RouteTag;
	private String htmlcontent;
	/**
	 * Passed with Encoding to loadDataWithBaseURL to tell the WebView how to read htmlcontent.
	 */
	final String MimeType = "text/html";
	final String Encoding = "UTF-8";
	// Screen opened after the route list is loaded: 0 route schedule, 1 vehicle tracking, 2 real-time arrivals
	private int ActivityFlag = 0;
	private QuebecTransitDbUtilities dbnew;
	private QuebecTransitGlobalVariables gvref = new QuebecTransitGlobalVariables();
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.schedulewebview_layout);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// These may be null if the extras are absent; they are passed back unchanged when Back is
		// pressed.
		RouteName = getIntent().getStringExtra("RouteName");
		RouteTag = getIntent().getStringExtra("RouteTag");
		htmlcontent = getIntent().getStringExtra("HTMLCalendar");

		WebView wv = (WebView) findViewById(R.id.ScheduleWebView);
		wv.getSettings().setBuiltInZoomControls(true);
		// loadDataWithBaseURL takes the markup as is, so characters such as '#' or '%' in the
		// schedule need no percent-encoding.
		wv.loadDataWithBaseURL("", htmlcontent, MimeType, Encoding, "");
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		finish();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		// Uses the same API-level test as MenuChoice, so the single action-bar icon is paired with
		// the fragment toggle.
		if (Build.VERSION.SDK_INT > 10) {
			CreateMenu(menu);
		} else {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.actransit_menu, menu);
		}
		return true;
	}

	@SuppressLint("NewApi")
	private void CreateMenu(Menu menu) {
		MenuItem mnu_exit = menu.add(0, 0, 0, "Item_Exit");
		{
			mnu_exit.setIcon(R.drawable.menuicon);
			mnu_exit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return MenuChoice(item);
	}

	private boolean MenuChoice(MenuItem item) {
		boolean flag = false;
		if (Build.VERSION.SDK_INT > 10) {

			// Null when no menu fragment has been added; isVisible then throws, and the catch adds
			// a new fragment, so the first tap opens the menu.
			QuebecTransitMenuFragmentActivity menufragment = (QuebecTransitMenuFragmentActivity) this.getFragmentManager().findFragmentByTag("MENU_FRAGMENT");
			try {
				// A visible menu is removed with the slide animation; one that is present but
				// hidden gets another instance added under the same tag.
				if (menufragment.isVisible()) {
					android.app.FragmentManager morefragmentmgr1 = this.getFragmentManager();
					android.app.FragmentTransaction morefragmenttransaction1 = morefragmentmgr1.beginTransaction();
					morefragmenttransaction1.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
					morefragmenttransaction1.remove(menufragment);
					morefragmenttransaction1.commit();
				} else {
					android.app.FragmentManager morefragmentmgr1 = this.getFragmentManager();
					android.app.FragmentTransaction morefragmenttransaction1 = morefragmentmgr1.beginTransaction();
					morefragmenttransaction1.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
					QuebecTransitMenuFragmentActivity menufragmt = new QuebecTransitMenuFragmentActivity();
					morefragmenttransaction1.add(android.R.id.content, menufragmt, "MENU_FRAGMENT");
					morefragmenttransaction1.commit();
				}
			} catch (Exception e) {
				android.app.FragmentManager morefragmentmgr1 = this.getFragmentManager();
				android.app.FragmentTransaction morefragmenttransaction1 = morefragmentmgr1.beginTransaction();
				morefragmenttransaction1.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
				QuebecTransitMenuFragmentActivity menufragmt = new QuebecTransitMenuFragmentActivity();
				morefragmenttransaction1.add(android.R.id.content, menufragmt, "MENU_FRAGMENT");
				morefragmenttransaction1.commit();
			}
			// On newer platforms every selection counts as handled, whichever item it was.
			flag = true;
		} else {
			switch (item.getItemId()) {
			case R.id.exit: {
				Intent homeIntent = new Intent(Intent.ACTION_MAIN);
				homeIntent.addCategory(Intent.CATEGORY_HOME);
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(homeIntent);
				finish();
				// Ends the process right after the home screen is started, so the flag assignment
				// below never runs.
				System.exit(0);
				flag = true;
				break;
			}
			case R.id.routeschedule: {
				// Must be set before execute, since onPostExecute reads it to choose the
				// destination.
				ActivityFlag = 0;
				PrepareRouteData prod = new PrepareRouteData(QuebecTransitScheduleWebViewActivity.this);
				prod.execute();
				flag = true;
				break;

			}
			case R.id.vehicletracking: {
				ActivityFlag = 1;
				PrepareRouteData pd = new PrepareRouteData(QuebecTransitScheduleWebViewActivity.this);
				pd.execute();
				flag = true;
				break;

			}
			case R.id.viewfavorites: {
				// Started without finish, so this schedule stays on the back stack; the next two
				// choices finish it.
				Intent a = new Intent("com.solsavel.QuebecTransitDisplayMapActivity");
				startActivity(a);
				flag = true;
				break;
			}
			case R.id.setproximityalert: {
				Intent b = new Intent("com.solsavel.QuebecTransitSelectAlertLocationActivity");
				startActivity(b);
				finish();
				flag = true;
				break;
			}			
			case R.id.managefavorites: {
				Intent i = new Intent("com.solsavel.QuebecTransitManageFavoriteLocationsActivity");
				startActivity(i);
				finish();
				flag = true;
				break;
			}
			case R.id.rtarrivals: {
				ActivityFlag = 2;
				PrepareRouteData prdd = new PrepareRouteData(QuebecTransitScheduleWebViewActivity.this);
				prdd.execute();
				flag = true;
				break;
			}
			}
		}
		return flag;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnvalue = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Rebuilds the route detail screen from the kept name and tag instead of relying on
			// the back stack, then finishes this screen.
			Intent i = new Intent("com.solsavel.QuebecTransitRouteDetailSelectionActivity");
			i.putExtra("RouteName", RouteName);
			i.putExtra("RouteTag", RouteTag);
			startActivity(i);
			finish();
			returnvalue = true;

		} else {
			returnvalue = super.onKeyDown(keyCode, event);
		}

		return returnvalue;
	}

	/**
	 * Shows the shared dialog before the background work, fills route data through
	 * RoutesWrapper(null) off the UI thread, then dismisses the dialog and reports failure or
	 * navigates by ActivityFlag.
	 */
	private class PrepareRouteData extends AsyncTask<Void, Object, String> {

		/**
		 * Becomes "Failure" only when an Exception is caught, and only that exact value stops
		 * navigation.
		 */
		private String task = "Success";

		private QuebecTransitScheduleWebViewActivity activityref;

		public PrepareRouteData(QuebecTransitScheduleWebViewActivity activityref) {
			this.activityref = activityref;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
		}

		@Override
		protected void onPreExecute() {
			activityref.dialog = new ProgressDialog(activityref);
			activityref.dialog.setMessage("Loading Route List..Please Wait");
			activityref.dialog.show();
		}

		protected String doInBackground(Void... arg0) {
			try {
				try {
					// A failure sets task to "Failure", so onPostExecute reports it and stays here.
					dbnew = new QuebecTransitDbUtilities(QuebecTransitScheduleWebViewActivity.this);
					QuebecTransitFeedUtilities feedutils = new QuebecTransitFeedUtilities(dbnew, gvref);

					// Call the RoutesWrapper to populate all the route info into
					// the database
					feedutils.RoutesWrapper(null);

				} catch (Exception ex) {
					task = "Failure";
					ex.printStackTrace();
				}

			} catch (Throwable t) {

			}
			// An Error is swallowed by the outer Throwable handler with task still "Success", so
			// navigation still happens.
			return task;
		}

		protected void onPostExecute(final String result) {

			if (activityref.dialog.isShowing())
				activityref.dialog.dismiss();
			if (result.equals("Failure")) {
				Toast.makeText(getApplicationContext(), "Failed to load route list", Toast.LENGTH_SHORT).show();
				return;
			}
			// Each branch finishes this activity after starting its target; any other flag value
			// leaves the schedule showing.
			if (ActivityFlag == 0) {
				Intent i = new Intent("com.solsavel.QuebecTransitRouteSelectionActivity");
				startActivity(i);
				finish();
			} else if (ActivityFlag == 1) {
				Intent i = new Intent("com.solsavel.QuebecTransitVehicleTrackActivity");
				startActivity(i);
				finish();
			} else if (ActivityFlag == 2) {
				Intent i = new Intent("com.solsavel.QuebecTransitRealTimeRouteSelectionActivity");
				startActivity(i);
				finish();
			}
		}
	}
}
