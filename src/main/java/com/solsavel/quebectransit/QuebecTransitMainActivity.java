/*
 * Runs the app's landing screen. It locks portrait, keeps the screen on, loads route data in a
 * background task and then cycles bulletin messages route by route on a worker thread, which
 * signals a main-thread Handler to show each finished text. The shared field
 * gvref.InitializeMessage orders this work: 0 while routes load, 1 once PrepareMessageRoutes
 * finishes and the worker may read routes, 2 to end the worker loop from onStop or onDestroy. One
 * image button opens a rating prompt and another starts a one-shot location request, which
 * MyLocationListener passes to a save screen. Menu choices either toggle a menu fragment or run
 * PrepareRouteData and launch the screen picked by ActivityFlag.
 */
package com.solsavel.quebectransit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

/* Initial Activity which sets up sort of default conditions before landing into the menu screen.Also uses a seperate thread to display any messages thru the feed.*/

public class QuebecTransitMainActivity extends Activity{
	/* Class Member Declarations */
	
	private LocationManager lm;
	LocationListener locationListener;
	private Criteria criteria;
	private String ServiceProvider;
	private ImageView RateApp;
	private ImageView SaveCurrentLoc;
	private float favlatitude;
	private float favlongitude;
	/**
	 * Set to 1 only after the user accepts the disclaimer; onLocationChanged ignores every fix
	 * while it is 0.
	 */
	private int savefavlocationflag=0;
	private boolean alarmDReminderEvents;
	private ProgressDialog dialog;
	private QuebecTransitDbUtilities dbnew;
	private ProgressDialog prgdialog;
	/**
	 * Chosen by the menu before PrepareRouteData runs: 0 opens route selection, 1 vehicle tracking
	 * and 2 real-time route selection once the task finishes.
	 */
	private int ActivityFlag=0;
	private TextView tvfiller;
	private TextView tvfiller1;
	/**
	 * RouteTag, RouteName and BulletinBody are written on the worker thread, and BulletinBody is
	 * read on the main thread by SetMessageBody.
	 */
	private String RouteTag;
	private String RouteName;
	private String BulletinBody;
	/**
	 * Replaced by onRestart with a new Thread around the same runnable, so updateUIRunnable is
	 * kept for reuse.
	 */
	private Thread updateUIThread;
	private Runnable updateUIRunnable;
	private QuebecTransitGlobalVariables gvref=new QuebecTransitGlobalVariables();
	
	/* Initial settings are done here before diverging into other modes of execution */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actransit_main_layout);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Because it is reset to 0 just above, the check below passes on every creation, and the
		// worker idles until the route task's onPostExecute sets it to 1.
		gvref.InitializeMessage=0;
		/* Prepare the routes list for the message thread if not done yet */
		if(gvref.InitializeMessage==0){
			PrepareMessageRoutes pmr = new PrepareMessageRoutes(this);
			pmr.execute();
		}
		tvfiller1=(TextView) findViewById(R.id.textViewfiller1);
		tvfiller1.setText(Html.fromHtml("<u>Message Board</u>"));
		tvfiller=(TextView) findViewById(R.id.textViewfiller2);
		/* Setup parameters for using location services of phone */
		lm=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
		locationListener = new MyLocationListener();
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE); 
		criteria.setPowerRequirement(Criteria.POWER_LOW); 
		criteria.setAltitudeRequired(false); 
		criteria.setBearingRequired(false); 
		criteria.setSpeedRequired(false); 
		criteria.setCostAllowed(true);
		// With enabledOnly true this returns null when no enabled provider matches, and the save
		// button tests for that null.
		ServiceProvider=lm.getBestProvider(criteria, true);
		/* Prepare Message parser handler */
		Handler handler = new Handler() {
			@SuppressLint("HandlerLeak")
			@Override
			public void handleMessage(Message message) {
				try{
					// Shows the bulletin only when the shared message text is non-empty; an
					// exception is printed and the previous text stays on screen.
					if (!gvref.MessageText.equalsIgnoreCase("") && gvref.MessageText!=null){
						SetMessageBody(tvfiller);
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		};
		/* Fire up message parser seperate thread */	
		updateUIThread = new Thread(updateUIRunnable = new Runnable() {
			public void run() {
				// Checks the flag over and over while it is 0 and waits for the route task; the
				// loop ends once the flag reaches 2 or the thread is interrupted.
				while (gvref.InitializeMessage<2 && !Thread.currentThread().isInterrupted()) {
					if(gvref.InitializeMessage==1 && !Thread.currentThread().isInterrupted()){
						QuebecTransitDbUtilities dbobj = new QuebecTransitDbUtilities(QuebecTransitMainActivity.this);
						dbobj.open();
						// Column 0 holds the route name and column 1 the route tag, as read below.
						Cursor curroutes= dbobj.getroutesData(0, null);
						curroutes.moveToFirst();
						// Each route waits 8 s, builds its bulletin and signals the handler. With
						// 10 routes one pass takes at least 80 s, and while the flag stays 1 the
						// outer loop starts again from the first route.
						for(int i=0;i<curroutes.getCount();i++){
							try{
								TimeUnit.SECONDS.sleep(8);
								RouteTag=curroutes.getString(1);
								RouteName=curroutes.getString(0);
								PrepareMessageBody();
								if (!Thread.currentThread().isInterrupted()){
									handler.sendEmptyMessage(0);
								}
								curroutes.moveToNext();
							}
							catch(InterruptedException e){
								dbobj.close();
								e.printStackTrace();
								Thread.currentThread().interrupt();
							}
						}
						curroutes.close();
						dbobj.close();
					}
				}
				// Drops any queued signals so no bulletin is shown after the worker ends.
				handler.removeCallbacksAndMessages(null);
			}
		});

		updateUIThread.start();
		RateApp=(ImageView) findViewById(R.id.rateimageView);
		RateApp.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				String RatingText="Thank you for rating the app.\nDo you want to continue ?";
				AlertDialog.Builder alertDialog=new AlertDialog.Builder(QuebecTransitMainActivity.this);
				alertDialog.setTitle("Rate App");
				alertDialog.setMessage(RatingText);
				alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {                       
						// Yes opens the app's store page through an ACTION_VIEW intent.
						Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.solsavel.quebectransit&hl=en"));
						startActivity(i);
					} 
				}); 	              
				alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {  
						dialog.dismiss();   	
					} 
				});  
				alertDialog.create().show(); 
			}
		});	
		SaveCurrentLoc=(ImageView) findViewById(R.id.savecurrentlocationView);
		SaveCurrentLoc.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {

				String DisclaimerText="Application user will have full privileges for saving and managing geo locations of his or her favorite places.Therefore, user will be solely accountable for the confidentiality and maintenance of such data.Under no circumstances, can any third party or the developer, be held responsible for any damage arising out of theft or loss of such geo location data.";
				// The provider was resolved once in onCreate, so a provider enabled later is not
				// picked up here.
				if(ServiceProvider!=null){
					AlertDialog.Builder alertDialog=new AlertDialog.Builder(QuebecTransitMainActivity.this);
					alertDialog.setTitle("DISCLAIMER:Save Current Location");
					alertDialog.setMessage(DisclaimerText);
					alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							prgdialog = new ProgressDialog(QuebecTransitMainActivity.this);
							prgdialog.setMessage("Acquiring Geo Location..Please Wait");
							prgdialog.show();
							// The flag must be set before the request, otherwise the listener
							// would drop the fix; a null Looper delivers the callback on the
							// calling thread, here the main thread.
							savefavlocationflag=1;
							lm.requestSingleUpdate(ServiceProvider,locationListener,null);
						} 
					}); 	              
					alertDialog.create().show();  
				}
				else{
					Toast.makeText(getApplicationContext(), "No services active to acquire geo location", Toast.LENGTH_SHORT).show();
				}
			}
		});
		/* Fire Alarm event every 30 seconds to display any pending reminders */
		alarmDReminderEvents = (PendingIntent.getBroadcast(this, 0, new Intent("com.solsavel.QuebecTransitDReminderNotificationReceiver"), PendingIntent.FLAG_NO_CREATE) != null);	
		if(!alarmDReminderEvents){
			AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
			Intent intentToFire = new Intent("com.solsavel.QuebecTransitDReminderNotificationReceiver");
			PendingIntent alarmIntent =PendingIntent.getBroadcast(getBaseContext(), 0, intentToFire, 0);
			/* Repeating on every 30 seconds interval */
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 30000,30000, alarmIntent);
		}

	}
	/* Calle when user returns to original activity window */
	public void onResume() {
		super.onResume();
	}
	/* Called when user expands window to view other activities */
	public void onPause() {
		super.onPause();
		// Cancels any pending single location request while the screen is not in the foreground.
		lm.removeUpdates(locationListener); 
	}
	/* Object ready for destruction. Housekeeping is done here before exiting */
	public void onDestroy(){
		super.onDestroy();
		lm.removeUpdates(locationListener);
		// Setting 2 ends the worker loop at its next check, and the interrupt wakes it from its 8
		// s sleep.
		gvref.InitializeMessage=2;
		try{
			if(updateUIThread!=null){
				updateUIThread.interrupt();
			}
		}
		catch(Exception e){

		}
		finish();
	}
	/* Called when user navigates out of application and application activity out of the window */
	public void onStop(){
		super.onStop();
		lm.removeUpdates(locationListener);
		// Setting 2 ends the worker loop; onRestart starts a new one.
		gvref.InitializeMessage=2;
		try{
			if(updateUIThread!=null){
				updateUIThread.interrupt();
			}
		}
		catch(Exception e){
			
		}
	}  
	/* Called when user returns after onStop: the bulletin thread that onStop ended starts again */
	public void onRestart(){
		super.onRestart();
		// Set straight to 1 because routes were loaded before, and a new Thread is made because a
		// finished Thread cannot be started again.
		gvref.InitializeMessage=1;
		updateUIThread = new Thread(updateUIRunnable);
		updateUIThread.start();
	}
	/* Called when orientation of screen changes */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/* Function where menu is created */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Above API level 10 one icon is always shown in the action bar, while older versions
		// inflate the XML menu whose item IDs MenuChoice switches on.
		if (android.os.Build.VERSION.SDK_INT > 10) {
			CreateMenu(menu);
		}
		else{
			MenuInflater inflater=getMenuInflater();
			inflater.inflate(R.menu.actransit_menu, menu);
		}	
		return true;
	}
	/* Function creates menu actions */
	@SuppressWarnings("deprecation")
	private void CreateMenu(Menu menu){
		MenuItem mnu_icon=menu.add(0,0,0,"Menu_Icon");
		mnu_icon.setIcon(R.drawable.menuicon);
		mnu_icon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	/* Function is triggered when a menu option is selected */
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuChoice(item);
	}
	/* Function handles menu options as a result of user input if any */
	@SuppressWarnings("unused")
	private boolean MenuChoice(MenuItem item){
		// On these API levels every menu item only toggles the menu fragment, whatever its ID.
		if (android.os.Build.VERSION.SDK_INT > 10) {
			/* Toggles the menu fragment; a missing fragment ends up in the catch block and is added there */
			QuebecTransitMenuFragmentActivity menufragment = (QuebecTransitMenuFragmentActivity) getFragmentManager().findFragmentByTag("MENU_FRAGMENT");
			try{
				// findFragmentByTag returns null when no fragment is added, so this call throws
				// and the catch block adds the fragment.
				if (menufragment.isVisible()){
					FragmentManager fm = getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
					ft.remove(menufragment);
					ft.commit();
				}
				else{
					FragmentManager fm = getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
					QuebecTransitMenuFragmentActivity menufragment1 = new QuebecTransitMenuFragmentActivity();
					ft.add(android.R.id.content, menufragment1,"MENU_FRAGMENT");
					ft.commit(); 
				}
			}
			catch(Exception e){
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
				QuebecTransitMenuFragmentActivity menufragment1 = new QuebecTransitMenuFragmentActivity();
				ft.add(android.R.id.content, menufragment1,"MENU_FRAGMENT");
				ft.commit();
			}
			return true;
		}
		else {
			// These IDs come only from the XML menu inflated on API level 10 and below.
			switch(item.getItemId())    
			{
			case R.id.routeschedule:
				ActivityFlag=0;
				PrepareRouteData prod = new PrepareRouteData(this);
				prod.execute();
				return true;
			case R.id.vehicletracking:
				ActivityFlag=1;
				PrepareRouteData pd = new PrepareRouteData(this);
				pd.execute();
				return true;
			case R.id.rtarrivals:
				ActivityFlag=2;
				PrepareRouteData prdd = new PrepareRouteData(this);
				prdd.execute();
				return true;
			case R.id.setproximityalert:
				// Screens launched with finish remove this screen from the back stack, but
				// viewfavorites keeps it.
				Intent b=new Intent("com.solsavel.QuebecTransitSelectAlertLocationActivity");
				startActivity(b);
				finish();
				return true;			
			case R.id.viewfavorites:
				Intent a=new Intent("com.solsavel.QuebecTransitDisplayMapActivity");
				startActivity(a);
				return true;
			case R.id.managefavorites:
				Intent i=new Intent("com.solsavel.QuebecTransitManageFavoriteLocationsActivity");
				startActivity(i);
				finish();
				return true;       
			case R.id.exit:
				// Sends the user to the home screen, finishes and then ends the whole process with
				// System.exit.
				Intent homeIntent = new Intent(Intent.ACTION_MAIN);
				homeIntent.addCategory( Intent.CATEGORY_HOME );
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(homeIntent);
				finish();
				System.exit(0);
				return true;
			default:
				return false;    
			}
		}	
	}
	/* Function to define behavior when back key is pressed */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Consuming the back key means pressing back does nothing on this screen.
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{

			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}
	/* Location Listener to identify position and fire up calls to save position */
	private class MyLocationListener implements LocationListener 
	{
		@Override
		public void onLocationChanged(Location loc) 
		{
			try{
				// Fixes that arrive before the user accepts the disclaimer are ignored.
				if(loc!=null && savefavlocationflag!=0)
				{ 
					// prgdialog is created in the OK handler before the request, so it is set
					// whenever the flag is 1.
					if(prgdialog.isShowing()){
						prgdialog.dismiss();
					}
					favlatitude=(float) loc.getLatitude();
					favlongitude=(float) loc.getLongitude();
					// A fix of exactly 0,0 is treated as failure and nothing is saved.
					if(favlatitude==0 && favlongitude==0){
						Toast.makeText(getApplicationContext(), "Could not acquire geo location.Position cannot be saved.", Toast.LENGTH_LONG).show(); 
					}
					else{
						Intent i=new Intent("com.solsavel.QuebecTransitSaveFavoriteLocationActivity");
						// Both values travel as float extras under these keys.
						i.putExtra("FavoriteLatitude",favlatitude);
						i.putExtra("FavoriteLongitude",favlongitude);
						startActivity(i);
					}
				} 
			}
			catch(Exception e){
				e.printStackTrace();
			} 
		} 
		@Override
		public void onProviderDisabled(String provider) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	} 
	/* Asynch task class to prepare routes for message prosumer */
	private class PrepareMessageRoutes extends AsyncTask<Void,Object,String>{
		private QuebecTransitMainActivity activityref;		
		private String task;		
		public PrepareMessageRoutes(QuebecTransitMainActivity activityref){
			task="Success";
			this.activityref=activityref;
		}

		@Override
		protected void onPreExecute() {
		}
		@Override
		protected String doInBackground(Void... params) {
			try 
			{
				try{					
					// Runs off the main thread; any error is printed and the task still returns
					// Success, so onPostExecute always releases the worker.
					dbnew = new QuebecTransitDbUtilities(QuebecTransitMainActivity.this);
					QuebecTransitFeedUtilities proutefeedobj= new QuebecTransitFeedUtilities(dbnew,gvref);
					proutefeedobj.RoutesWrapper(null);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			catch (Throwable t){	
			}
			return task;
		}
		@Override
		protected void onProgressUpdate(Object... params) {
		}
		@SuppressWarnings("static-access")
		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread after the background load and lets the worker start reading
			// routes.
			gvref.InitializeMessage=1;
		}
	} 
	/* Asynch task code when user heads out to activities involving route choice */
	private class PrepareRouteData extends AsyncTask<Void,Object,String>{
		private QuebecTransitMainActivity activityref;		
		private String task;		
		public PrepareRouteData(QuebecTransitMainActivity activityref){
			task="Success";
			this.activityref=activityref;
		}
		@Override
		protected void onPreExecute() {
			// Stored in the shared dialog field so onPostExecute can dismiss it.
			dialog = new ProgressDialog(activityref);
			dialog.setMessage("Loading Route List..Please Wait");
			dialog.show();
		}
		@Override
		protected String doInBackground(Void... params) {
			try 
			{
				try{
					dbnew = new QuebecTransitDbUtilities(QuebecTransitMainActivity.this);
					QuebecTransitFeedUtilities proutefeedobj= new QuebecTransitFeedUtilities(dbnew,gvref);
					proutefeedobj.RoutesWrapper(null);
				}
				catch(Exception e){
					// Only an Exception sets Failure; any other Throwable is swallowed by the
					// outer catch and the result stays Success.
					task="Failure";
					e.printStackTrace();
				}
			}
			catch (Throwable t){	
			}
			return task;
		}
		@Override
		protected void onProgressUpdate(Object... params) {
		}
		@Override
		protected void onPostExecute(String result) {
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			// After a failure the user stays on this screen with a toast.
			if(result.equals("Failure")){
				Toast.makeText(getApplicationContext(), "Failed to load route list", Toast.LENGTH_SHORT).show();
				return;
			}
			// The target screen depends on the ActivityFlag set by the menu choice, and finish
			// removes this screen once the target is started.
			if(ActivityFlag==0){
				Intent i = new Intent("com.solsavel.QuebecTransitRouteSelectionActivity");
				startActivity(i);
				finish();
			}
			else if(ActivityFlag==1){
				Intent i = new Intent("com.solsavel.QuebecTransitVehicleTrackActivity");
				startActivity(i);
				finish();
			}
			else if(ActivityFlag==2){
				Intent i = new Intent("com.solsavel.QuebecTransitRealTimeRouteSelectionActivity");
				startActivity(i);
				finish();
			}
		}
	} 


	/* Function is used by producer to store received messages and the affected stop list */
	public void PrepareMessageBody(){
		try{
			// Called on the worker thread. After MessagesRoutesWrapper runs for the current
			// RouteTag, the text and stop list are read from gvref.
			String StopsList="";
			dbnew = new QuebecTransitDbUtilities(this);
			QuebecTransitFeedUtilities proutefeedobj= new QuebecTransitFeedUtilities(dbnew,gvref);
			proutefeedobj.MessagesRoutesWrapper(RouteTag);
			// Every stop ends with a newline, so stops A and B give "A\nB\n".
			for(int i=0;i<gvref.messagestopslist.size();i++){
				StopsList=StopsList+gvref.messagestopslist.get(i)+"\n";
			}
			// For route name 800 this gives "Route Name : 800", a blank line and the message text,
			// and the stop section is added only when the stop count is above 0.
			BulletinBody="Route Name : "+RouteName+"\n\n"+gvref.MessageText;
			if(gvref.MessagesStopsListCount>0){
				BulletinBody=BulletinBody+"\n\n"+"Affected Stops : "+"\n\n"+StopsList;
			}		
		}
		catch(Exception e){
			e.printStackTrace();
		}	
	}
	/* Function is used by consumer to display received messages */
	public void SetMessageBody(TextView tv){
		try{
			// Runs on the UI thread through the handler and shows whatever BulletinBody held last.
			tv.setText(BulletinBody);
		}
		catch(Exception e){
			e.printStackTrace();
		}	
	} 
}
