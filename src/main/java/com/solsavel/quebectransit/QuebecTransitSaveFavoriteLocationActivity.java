/*
 * Saves a named favorite location whose coordinates arrive as float extras in the launching
 * intent. The save button checks three things before inserting: the name is not empty, the
 * coordinates are not both zero, and no stored favorite already uses that name. Above API level 10
 * the options menu is a single action-bar icon that toggles a sliding menu fragment tagged
 * "MENU_FRAGMENT"; at level 10 or lower an inflated menu opens other screens directly. Three of
 * those choices set ActivityFlag and run PrepareRouteData, which loads route data in the
 * background behind a progress dialog and then opens the screen the flag selects.
 */
package com.solsavel.quebectransit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class QuebecTransitSaveFavoriteLocationActivity extends Activity {

	// Screen opened after the route list is loaded: 0 route schedule, 1 vehicle tracking, 2 real-time arrivals
	private int ActivityFlag = 0;
	private TextView FavName;
	private String FavNameValue;
	/**
	 * Read once in onCreate and then only compared or stored; the pair (0,0) stands for "no
	 * location".
	 */
	private float latitude;
	private float longitude;
	/**
	 * Assigned only by PrepareRouteData's background work; the save handler declares its own local
	 * of the same name instead.
	 */
	private QuebecTransitDbUtilities dbnew;
	/**
	 * Created in PrepareRouteData.onPreExecute and dismissed in its onPostExecute, reached through
	 * the task's activityref.
	 */
	private ProgressDialog dialog;
	private QuebecTransitGlobalVariables gvref = new QuebecTransitGlobalVariables();
	private Button Savebt;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.savefavorite_location);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Both extras default to 0 when absent, so an intent without coordinates fails the (0,0)
		// check in the save handler.
		latitude = getIntent().getFloatExtra("FavoriteLatitude", 0);
		longitude = getIntent().getFloatExtra("FavoriteLongitude", 0);

		FavName = (TextView) findViewById(R.id.FavNameedittext);

		Savebt = (Button) findViewById(R.id.favsavebutton);

		Savebt.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// If the count query throws, that exception is only printed and stopcount stays 0,
				// so the save goes ahead as if the name were unused.
				int stopcount = 0;

				FavNameValue = FavName.getText().toString();
				// Only the exact empty string is rejected; a name made only of spaces passes this
				// test.
				if (FavNameValue != null && !FavNameValue.equalsIgnoreCase("")) {
					// Only the pair (0,0) is rejected, e.g. latitude 0 with longitude -71.2 still
					// passes.
					if (latitude != 0 || longitude != 0) {
						try {
							QuebecTransitDbUtilities dbnew = new QuebecTransitDbUtilities(QuebecTransitSaveFavoriteLocationActivity.this);
							try {
								dbnew.open();
								// The first column of the first row is read as the number of
								// favorites already stored under this name.
								Cursor curstopexistscount = dbnew.getCountFavoriteLocationByName(FavNameValue);
								curstopexistscount.moveToFirst();

								stopcount = curstopexistscount.getInt(0);
								curstopexistscount.close();
								dbnew.close();
							} catch (Exception ex) {
								ex.printStackTrace();
							}

							// Any count above zero blocks the insert and leaves the screen open so
							// another name can be typed.
							if (stopcount > 0) {
								Toast.makeText(getApplicationContext(), "Stopname already exists.Please enter a new name", Toast.LENGTH_SHORT).show();
							} else {
								// Runs on the UI thread; an exception here or while building the
								// dialog reaches the outer catch, which shows "Failed to save".
								dbnew.insertFavoriteLocation(FavNameValue, latitude, longitude);
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(QuebecTransitSaveFavoriteLocationActivity.this);
								alertDialog.setTitle("Favorite Location");
								alertDialog.setMessage("Favorite Location saved successfully.");
								// OK only closes the dialog; the activity stays open, so pressing
								// save again with the same name hits the duplicate check.
								alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});
								AlertDialog alert11 = alertDialog.create();
								alert11.show();
							}
						} catch (Exception ex) {
							Toast.makeText(getApplicationContext(), "Failed to save", Toast.LENGTH_LONG).show();
							ex.printStackTrace();
						}
					} else {
						Toast.makeText(getApplicationContext(), "Not a valid location.Cannot save with latitude: " + latitude + " and longitude: " + longitude, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "Please enter a name for the favorite location", Toast.LENGTH_LONG).show();
				}
			}
		});

	}

	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}

	public void onDestroy() {
		super.onDestroy();
		finish();
	}

	public void onStop() {
		super.onStop();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		// Uses the same API-level test as MenuChoice, so each menu layout is paired with the
		// matching selection handling.
		if (Build.VERSION.SDK_INT > 10) {
			this.CreateMenu(menu);
		} else {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.actransit_menu, menu);
		}

		return true;
	}

	@SuppressLint("NewApi")
	private void CreateMenu(Menu menu) {
		// The item id is never checked on newer platforms; MenuChoice treats any selection there
		// as a menu-fragment toggle.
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

			// When no fragment carries the tag this is null, isVisible throws, and the catch adds
			// a fresh menu fragment, so the first tap opens the menu.
			QuebecTransitMenuFragmentActivity menufragment = (QuebecTransitMenuFragmentActivity) this.getFragmentManager().findFragmentByTag("MENU_FRAGMENT");
			try {
				// A visible menu is removed with the slide animation; one that is present but not
				// visible gets a second instance added under the same tag.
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

			flag = true;
		} else {
			switch (item.getItemId()) {
			case R.id.exit: {
				// Opens the home screen, finishes, then System.exit(0) ends the process, so the
				// lines after it never run.
				Intent homeIntent = new Intent(Intent.ACTION_MAIN);
				homeIntent.addCategory(Intent.CATEGORY_HOME);
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(homeIntent);
				finish();
				System.exit(0);
				flag = true;
				break;
			}
			case R.id.routeschedule: {
				// Set before execute because onPostExecute reads it to pick the next screen.
				ActivityFlag = 0;
				PrepareRouteData prod = new PrepareRouteData(QuebecTransitSaveFavoriteLocationActivity.this);
				prod.execute();

				flag = true;
				break;

			}
			case R.id.vehicletracking: {
				ActivityFlag = 1;
				PrepareRouteData pd = new PrepareRouteData(QuebecTransitSaveFavoriteLocationActivity.this);
				pd.execute();
				flag = true;
				break;

			}
			case R.id.viewfavorites: {
				// The map screen is started without finish, so this screen stays on the back
				// stack, unlike the proximity-alert and manage-favorites choices.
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
				PrepareRouteData prdd = new PrepareRouteData(QuebecTransitSaveFavoriteLocationActivity.this);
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

			// Back always opens the main activity and finishes this one; returning true consumes
			// the key so the default back handling does not also run.
			Intent i = new Intent(this, QuebecTransitMainActivity.class);
			startActivity(i);
			finish();
			returnvalue = true;

		} else {
			returnvalue = super.onKeyDown(keyCode, event);
		}

		return returnvalue;
	}

	/**
	 * onPreExecute shows the shared dialog on the UI thread, doInBackground fills route data
	 * through RoutesWrapper(null) off that thread, and onPostExecute dismisses the dialog and then
	 * either shows a toast or navigates.
	 */
	private class PrepareRouteData extends AsyncTask<Void, Object, String> {

		/**
		 * Only the exact value "Failure" stops navigation in onPostExecute.
		 */
		private String task = "Success";

		private QuebecTransitSaveFavoriteLocationActivity activityref;

		public PrepareRouteData(QuebecTransitSaveFavoriteLocationActivity activityref) {
			this.activityref = activityref;
		}

		protected void onPreExecute() {
			activityref.dialog = new ProgressDialog(activityref);
			activityref.dialog.setMessage("Loading Route List..Please Wait");
			activityref.dialog.show();
		}

		protected String doInBackground(Void... arg0) {
			try {
				try {
					// A failure sets task to "Failure", so onPostExecute reports it and stays here.
					dbnew = new QuebecTransitDbUtilities(QuebecTransitSaveFavoriteLocationActivity.this);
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
			// An Error, as opposed to an Exception, is caught by the outer Throwable handler
			// without touching task, so "Success" is returned and navigation proceeds.
			return task;

		}

		@Override
		protected void onProgressUpdate(Object... values) {
		}

		protected void onPostExecute(final String result) {

			if (activityref.dialog.isShowing())
				activityref.dialog.dismiss();
			if (result.equals("Failure")) {
				Toast.makeText(getApplicationContext(), "Failed to load route list", Toast.LENGTH_SHORT).show();
				return;
			}

			// Each branch finishes this activity after starting its target; a flag outside 0 to 2
			// opens nothing and leaves this screen showing.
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
