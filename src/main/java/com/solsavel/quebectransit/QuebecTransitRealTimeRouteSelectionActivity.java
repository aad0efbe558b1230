/*
 * Lists transit routes that match a search text, five per page, as table rows. Each row has icons
 * that open a route map or a direction list for real-time arrivals. onCreate and the Load More
 * button run the same paged query, keyed by the last row id seen. makeAgencyListTagGUI appends
 * each row and keeps three lists aligned by position, so a tapped icon maps back to its route's
 * name and tag. The icon handlers copy that name and tag into shared fields, then start an
 * AsyncTask that fetches route data through the feed utilities in the background and, on success,
 * opens the next screen. The options menu either toggles a slide-in menu fragment or, on older
 * platforms, jumps to other screens, some of them after a route list refresh.
 */
package com.solsavel.quebectransit;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**Activity to Select routes for accessing Real Time Arrivals of Buses
 * */
public class QuebecTransitRealTimeRouteSelectionActivity extends Activity{
	/**
	 * Passed to every QuebecTransitFeedUtilities built by the three background tasks.
	 */
	private QuebecTransitGlobalVariables gvref=new QuebecTransitGlobalVariables();
	/**
	 * Set together with ExistingRouteName by a row icon click just before a task starts. The
	 * task's background and post-execute steps then read both fields.
	 */
	private String ExistingRouteTag;
	private String ExistingRouteName;
	private TextView searchedittext;
	private ImageView searchimageview;
	/**
	 * Search text taken from the "RouteName" extra. It filters the route query and is sent again
	 * when the search icon restarts this screen.
	 */
	private String RouteQuery;
	private TableLayout realtimeroutetablelayout;
	private QuebecTransitDbUtilities dbnew;
	private Button LoadMorebt;
	private Cursor currouteloc;
	/**
	 * Chooses where PrepareRouteData navigates: 0 opens route schedule selection, 1 opens vehicle
	 * tracking, 2 reopens this screen.
	 */
	private int ActivityFlag=0;
	/**
	 * Shared by all three tasks; each one replaces it with a new dialog in onPreExecute.
	 */
	private ProgressDialog dialog;
	private TextView headertextview;
	/**
	 * allgetRouteMapImageViews, allgetDirectionsImageViews and allstrings grow together, one entry
	 * per row, so the same position refers to the same route in all three.
	 */
	private final ArrayList<ImageView> allgetRouteMapImageViews=new ArrayList<ImageView>();
	private final ArrayList<ImageView> allgetDirectionsImageViews=new ArrayList<ImageView>();
	private ArrayList<String[]> allstrings=new ArrayList<String[]>();
	/**
	 * Column 2 of the last row read, passed back to getroutesData as the paging key. It starts at
	 * 0 for the first page.
	 */
	private int maxpid=0;
	/**
	 * Table positions for new rows. For example, the first full page inserts rows at 0..4 and sets
	 * prevtagguiindex to 5, so the next page inserts at 5..9.
	 */
	private int tagguiindex=0;
	private int prevtagguiindex=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.realtimerouteselect_layout);
	    allstrings.clear();
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		allgetRouteMapImageViews.clear();
		allgetDirectionsImageViews.clear();
		
		Intent i=getIntent();
		RouteQuery=i.getStringExtra("RouteName");
		searchedittext=(TextView) findViewById(R.id.searchrouteeditText);
		searchedittext.setText(RouteQuery);
		searchimageview=(ImageView) findViewById(R.id.searchrouteimageView);
		headertextview=(TextView) findViewById(R.id.realtimeroutestextView);
		headertextview.setText("Real Time Arrivals : Select Route");
		realtimeroutetablelayout=(TableLayout) findViewById(R.id.realtimeroutedettablelayout);

		int l=0;
		try {
				dbnew=new QuebecTransitDbUtilities(this);
				dbnew.open();
				// Rows carry the route name in column 0, the tag in column 1 and the id in column
				// 2.
				currouteloc=dbnew.getroutesData(maxpid,RouteQuery);
				currouteloc.moveToFirst();
				
				// Always tries five rows. With fewer rows left, reading past the last row throws,
				// and the catch below ends the page.
				for(int k=0;k<5;k++){
					l=k;
					String vroutetag= currouteloc.getString(1);
					String vroutename=currouteloc.getString(0);
					maxpid=currouteloc.getInt(2);
					tagguiindex=prevtagguiindex+k;
					makeAgencyListTagGUI(vroutetag,vroutename,maxpid,tagguiindex);
					currouteloc.moveToNext();
				}
				// Reached only when all five rows were read.
				prevtagguiindex=tagguiindex+1;
				currouteloc.close();
				dbnew.close();
				} catch (Exception e) {
					if(currouteloc!=null) currouteloc.close();
					dbnew.close();
					// l holds the loop index at the moment of the exception. The toast therefore
					// shows only when no row of this page was read, for example with zero matching
					// routes, and a page cut short after three rows shows no message.
					if(l==0)			{
					Toast.makeText(getApplicationContext(), "No Routes to load", Toast.LENGTH_SHORT).show();
					}
				}	
		
		LoadMorebt=(Button) findViewById(R.id.loadmorerealtimeroutebutton);
		// Repeats the page read, continuing from the maxpid and prevtagguiindex left by the
		// previous page.
		LoadMorebt.setOnClickListener(new View.OnClickListener() {
	    	
	        public void onClick(View view) {
	        	int m=0;
	        	try{
					dbnew=new QuebecTransitDbUtilities(QuebecTransitRealTimeRouteSelectionActivity.this);
					dbnew.open();
					currouteloc=dbnew.getroutesData(maxpid,RouteQuery);
					currouteloc.moveToFirst();
					
					for(int k=0;k<5;k++){
						m=k;
						String vroutetag= currouteloc.getString(1);
						String vroutename=currouteloc.getString(0);
						maxpid=currouteloc.getInt(2);
						tagguiindex=prevtagguiindex+k;
						makeAgencyListTagGUI(vroutetag,vroutename,maxpid,tagguiindex);
						currouteloc.moveToNext();
					}
					prevtagguiindex=tagguiindex+1;
					currouteloc.close();
					dbnew.close();
				  }  catch (Exception e) {
					if(currouteloc!=null) currouteloc.close();
					dbnew.close();
					if(m==0)			{
					Toast.makeText(getApplicationContext(), "No Routes to load", Toast.LENGTH_SHORT).show();
					}
				} 
	        }
	    });
		
		searchimageview.setOnClickListener(new View.OnClickListener() {
			
	        public void onClick(View view2) {
	        	// Restarts this activity with the new text instead of querying in place, so the
	        	// table, lists and counters all start empty again.
	        	RouteQuery=searchedittext.getText().toString();
	        	Intent i=new Intent("com.solsavel.QuebecTransitRealTimeRouteSelectionActivity");
				i.putExtra("RouteName", RouteQuery);
				startActivity(i);
				finish();
	        }
	    });
	}
	
	private void makeAgencyListTagGUI(String sroutetag,String sroutename,int pkid,int index){
		final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		String paddedroutename;
		// Names shorter than 100 characters are padded with trailing spaces to 100 by the
		// left-justified format "%1$-100s"; longer names are shown unchanged. Only the displayed
		// text is padded, and allstrings keeps the raw name.
		if(sroutename.length()<100){
			StringUtils su=new StringUtils();
			paddedroutename=su.padRight(sroutename, 100);
		}
		else
			paddedroutename=sroutename;
		final View newStopLoclistView = inflater.inflate(R.layout.realtimerouteselectrow_layout, null);
	    final ImageView routeboxim=(ImageView) newStopLoclistView.findViewById(R.id.realtimerouterowimageView);
	    routeboxim.setImageResource(R.drawable.routes);
	    TextView routenametv=(TextView) newStopLoclistView.findViewById(R.id.realtimeroutenametextView);
	    routenametv.setText(paddedroutename);
	    final ImageView routemapim=(ImageView) newStopLoclistView.findViewById(R.id.realtimeroutemaprowimageView);
	    allgetRouteMapImageViews.add(routemapim);
	    ImageView getDirectionim=(ImageView) newStopLoclistView.findViewById(R.id.realtimeroutedirectionrowimageView);
	    allgetDirectionsImageViews.add(getDirectionim);
		// index is the row's position in the table, computed by the caller from prevtagguiindex.
		realtimeroutetablelayout.addView(newStopLoclistView, index);
		
		routemapim.setOnClickListener(new View.OnClickListener() {
			
	        public void onClick(View myview) {
	            // findViewById on the clicked view returns that view itself because its id
	            // matches. Its position in allgetRouteMapImageViews therefore equals the row's
	            // position in allstrings.
	            ImageView im=(ImageView) myview.findViewById(R.id.realtimeroutemaprowimageView);
	        	int k=allgetRouteMapImageViews.indexOf(im);
	        	String[] stemp=allstrings.get(k);
	        	ExistingRouteTag=stemp[1];	        	
	        	ExistingRouteName=stemp[0];
	        	
	        	PrepareRouteMapData prmd=new PrepareRouteMapData(QuebecTransitRealTimeRouteSelectionActivity.this);
	        	prmd.execute();
	        }
	    });
		
		getDirectionim.setOnClickListener(new View.OnClickListener() {
			
	        public void onClick(View myview) {
	            ImageView im=(ImageView) myview.findViewById(R.id.realtimeroutedirectionrowimageView);
	        	// Same lookup as the map icon, done through the direction icon list.
	        	int k=allgetDirectionsImageViews.indexOf(im);
	        	
	        	String[] stemp=allstrings.get(k);
	        	ExistingRouteTag=stemp[1];	        	
	        	ExistingRouteName=stemp[0];
	        	
	        	PrepareDirectionData prdd=new PrepareDirectionData(QuebecTransitRealTimeRouteSelectionActivity.this);
	        	prdd.execute();
	        	
	        }
	    });
		// Stored in the order name, tag, id; the click handlers read position 0 as the name and
		// position 1 as the tag.
		String[] tmp={sroutename,sroutetag,Integer.toString(pkid)};
		allstrings.add(tmp);
		
	}	
	
	private class StringUtils{
		
		public String padRight(String s, int n) {
		     // Builds the format string from n, so n of 100 gives "%1$-100s", which left-justifies
		     // s in a field 100 characters wide.
		     return String.format("%1$-" + n + "s", s);  
		}
	}
	
//life cycle method.	
	public void onResume() {
		super.onResume();
	}
	
	public void onPause() {
		super.onPause();
	}
	
	public void onDestroy(){
    	super.onDestroy();
    	// Called after super.onDestroy while the activity is already being destroyed.
    	finish();
    }
	
	public void onStop() {
		super.onStop();
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		
        super.onCreateOptionsMenu(menu);
        // API levels above 10 get a single action bar item; older levels get the menu defined in
        // XML.
        if(Build.VERSION.SDK_INT>10){
        	CreateMenu(menu);
        }
        else{
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.actransit_menu, menu);
        }
        return true;
    }
	
	private void CreateMenu(Menu menu) {
    	// Item id 0; on newer platforms MenuChoice does not check which item was chosen.
    	MenuItem mnu_exit = menu.add(0, 0, 0, "Item_Exit");
    	{
    		mnu_exit.setIcon(R.drawable.menuicon);
    		mnu_exit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	}
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {

		return MenuChoice(item);

	}
	
	private boolean MenuChoice(MenuItem item) {

		
    	boolean retval = false;
    	Intent i, a, b;
    	if(Build.VERSION.SDK_INT>10){
    		// Before the first open, findFragmentByTag returns null and isVisible throws a
    		// NullPointerException. The catch then adds a new fragment, which is how the first tap
    		// opens the menu, while a visible fragment is removed so later taps toggle it.
    		QuebecTransitMenuFragmentActivity  menufragment= (QuebecTransitMenuFragmentActivity ) getFragmentManager().findFragmentByTag("MENU_FRAGMENT");
        	try{
        	if(menufragment.isVisible()){
        		
        		FragmentManager fragmentManager = getFragmentManager();
    		    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            	fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            	
            	fragmentTransaction.remove(menufragment);
                fragmentTransaction.commit();
        	}
        	else{
        		FragmentManager fragmentManager = getFragmentManager();
    		    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    		    fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
    		    
        		QuebecTransitMenuFragmentActivity  menufragmt=new QuebecTransitMenuFragmentActivity(); 
        		fragmentTransaction.add(android.R.id.content, menufragmt, "MENU_FRAGMENT");
        		fragmentTransaction.commit();
        	}
        	}catch (Exception e) {
        		FragmentManager fragmentManager = getFragmentManager();
    		    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    		    fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
    		    
        		QuebecTransitMenuFragmentActivity  menufragmt=new QuebecTransitMenuFragmentActivity(); 
        		fragmentTransaction.add(android.R.id.content, menufragmt, "MENU_FRAGMENT");
        		fragmentTransaction.commit();
        	}
        	retval = true;
    	}
    	else{
        // Reached only on API level 10 and below, where the XML menu items are shown.
        switch (item.getItemId()){
        
        case R.id.rtarrivals:
        	// Each of these three cases sets ActivityFlag before refreshing the route list;
        	// onPostExecute reads the flag once the refresh succeeds.
        	ActivityFlag=2;
        	PrepareRouteData prdd=new PrepareRouteData(this);
        	prdd.execute();
        	retval = true;
    		break;
    		
        case R.id.vehicletracking:
        	ActivityFlag=1;
        	PrepareRouteData pd=new PrepareRouteData(this);
        	pd.execute();
        	retval = true;
    		break;
    		
        case R.id.routeschedule:
        	ActivityFlag=0;
        	PrepareRouteData prod=new PrepareRouteData(this);
        	prod.execute();
        	retval = true;
    		break;        	
        
        case R.id.managefavorites:
        	// Manage favorites and proximity alert finish this screen, while view favorites leaves
        	// it on the back stack.
        	i = new Intent("com.solsavel.QuebecTransitManageFavoriteLocationsActivity");
    		startActivity(i);
    		finish();
        	retval = true;
    		break;
    		
        case R.id.viewfavorites:
	        a = new Intent("com.solsavel.QuebecTransitDisplayMapActivity");
			startActivity(a);
        	retval = true;
    		break;
    		
        case R.id.setproximityalert:
        	b = new Intent("com.solsavel.QuebecTransitSelectAlertLocationActivity");
    		startActivity(b);
    		finish();
        	retval = true;
    		break;
    		
        case R.id.exit:
        	// Sends the user to the home screen, finishes this activity and then ends the process
        	// with System.exit.
        	Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        	homeIntent.addCategory( Intent.CATEGORY_HOME );
        	homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	startActivity(homeIntent);
        	finish();
        	System.exit(0);
        	retval = true;
        	break;
        }
    	}
    	return retval;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event){
    	boolean result = true;
    
    	switch (keyCode){
    	// Back always opens the main activity and finishes this one; returning true consumes the
    	// key. Other keys get default handling.
    	case KeyEvent.KEYCODE_BACK:
    		Intent i=new Intent(this,QuebecTransitMainActivity.class);
    		startActivity(i);
    		finish();
    		break;
    	default:
    		result = super.onKeyDown(keyCode, event);
    		break;
    	}
    	return result;
    }
	
	/**
	 * Loads the terse route configuration for the chosen tag, then opens the direction screen with
	 * the tag and name and finishes this screen.
	 */
	private class PrepareDirectionData extends AsyncTask<Void, Object, String> {
		
		private QuebecTransitRealTimeRouteSelectionActivity activityref;
		private String task="Success";
		public PrepareDirectionData(QuebecTransitRealTimeRouteSelectionActivity activityref){
			this.activityref=activityref;
		}
		
		@Override
		protected void onPreExecute() {
			activityref.dialog = new ProgressDialog(activityref);
			activityref.dialog.setMessage("Loading Route Details..Please Wait");
			activityref.dialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			
			// The inner catch turns any Exception into "Failure". The outer catch swallows other
			// Throwables and leaves task as "Success".
			try {
				try {
					dbnew=new QuebecTransitDbUtilities(QuebecTransitRealTimeRouteSelectionActivity.this);
					QuebecTransitFeedUtilities prealtimetrackobj=new QuebecTransitFeedUtilities(dbnew,gvref);
					prealtimetrackobj.RouteConfigWrapperTerse(ExistingRouteTag);
				} catch (Exception e) {
					task="Failure";
					e.printStackTrace();
				}
			} catch (Throwable t) {
			}
			return task;
		}

		@Override
		protected void onProgressUpdate(Object... values)     {
        	
		}

		@Override
		protected void onPostExecute(String result) {
			if(activityref.dialog.isShowing())
				activityref.dialog.dismiss();
			// On failure the user stays on this screen and only a toast is shown.
			if(result.equals("Failure")){
				Toast.makeText(getApplicationContext(), "Failed to load route details", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent i=new Intent("com.solsavel.QuebecTransitRealTimeDirectionActivity");
			i.putExtra("RouteTag", ExistingRouteTag);
			i.putExtra("RouteName", ExistingRouteName);
			startActivity(i);
			finish();
		}
	}

	/**
	 * Loads the full route configuration for the chosen tag, then opens the map screen. This
	 * screen is not finished, so back returns to the route list.
	 */
	private class PrepareRouteMapData extends AsyncTask<Void, Object, String> {
		
		private QuebecTransitRealTimeRouteSelectionActivity activityref;
		private String task="Success";
		public PrepareRouteMapData(QuebecTransitRealTimeRouteSelectionActivity activityref){
			this.activityref=activityref;
		}
		
		@Override
		protected void onPreExecute() {
			activityref.dialog = new ProgressDialog(activityref);
			activityref.dialog.setMessage("Drawing Route Map..Please Wait");
			activityref.dialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			
			try {
				try {
					dbnew=new QuebecTransitDbUtilities(QuebecTransitRealTimeRouteSelectionActivity.this);
					QuebecTransitFeedUtilities prealtimetrackobj=new QuebecTransitFeedUtilities(dbnew,gvref);
					prealtimetrackobj.RouteConfigWrapper(ExistingRouteTag);
				} catch (Exception e) {
					task="Failure";
					e.printStackTrace();
				}
			} catch (Throwable t) {
			}
			return task;
		}

		@Override
		protected void onProgressUpdate(Object... values)     {
        	
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismisses the dialog stored in the activity field, which onPreExecute set for this
			// task.
			if(activityref.dialog.isShowing())
				activityref.dialog.dismiss();
			if(result.equals("Failure")){
				Toast.makeText(getApplicationContext(), "Failed to load route map", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent i=new Intent("com.solsavel.QuebecTransitRealTimeRouteMapActivity");
			i.putExtra("RouteTag", ExistingRouteTag);
			startActivity(i);
		}
	}
	
	/**
	 * Refreshes the route list through RoutesWrapper(null), then lets ActivityFlag pick the next
	 * screen.
	 */
	private class PrepareRouteData extends AsyncTask<Void, Object, String> {
		
		private QuebecTransitRealTimeRouteSelectionActivity activityref;
		private String task="Success";
		public PrepareRouteData(QuebecTransitRealTimeRouteSelectionActivity activityref){
			this.activityref=activityref;
		}
		
		@Override
		protected void onPreExecute() {
			activityref.dialog = new ProgressDialog(activityref);
			activityref.dialog.setMessage("Loading Route List..Please Wait");
			activityref.dialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			
			try {
				try {
					dbnew=new QuebecTransitDbUtilities(QuebecTransitRealTimeRouteSelectionActivity.this);
					QuebecTransitFeedUtilities prealtimetrackobj=new QuebecTransitFeedUtilities(dbnew,gvref);
					prealtimetrackobj.RoutesWrapper(null);
				} catch (Exception e) {
					task="Failure";
					e.printStackTrace();
				}
			} catch (Throwable t) {
			}
			return task;
		}

		@Override
		protected void onProgressUpdate(Object... values)     {
       	}

		@Override
		protected void onPostExecute(String result) {
			if(activityref.dialog.isShowing())
				activityref.dialog.dismiss();
			if(result.equals("Failure")){
				Toast.makeText(getApplicationContext(), "Failed to load route list", Toast.LENGTH_SHORT).show();
				return;
			}
			// Flag 2 reopens this activity without a "RouteName" extra, so RouteQuery is null on
			// that start. Values other than 0 to 2 cause no navigation.
			if(ActivityFlag==0){
				Intent i=new Intent("com.solsavel.QuebecTransitRouteSelectionActivity");
			    startActivity(i);
			    finish();
			    return;
			}
		
			else if(ActivityFlag==1){
				Intent i=new Intent("com.solsavel.QuebecTransitVehicleTrackActivity");
			    startActivity(i);
			    finish();
			    return;
			}
			else if(ActivityFlag==2){
				Intent i=new Intent("com.solsavel.QuebecTransitRealTimeRouteSelectionActivity");
			    startActivity(i);
			    finish();
			    return;
			}
		}
	}

}
