/*
 * Shows the saved favorite locations in batches of up to five table rows and lets the user pick
 * exactly one to send, with its name, coordinates and id, to the proximity-alert screen. onCreate
 * and the Load More button run the same loop. Each cursor row becomes an inflated table row
 * through makeAgencyListTagGUI, which appends to three index-aligned lists (row data, check boxes,
 * delete buttons) used for later lookups. maxpid and prevtagguiindex carry the paging state
 * between loads. Menu choices and row deletes run in AsyncTasks that read flags the activity sets
 * before calling execute().
 */
package com.solsavel.quebectransit;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class QuebecTransitSelectAlertLocationActivity extends Activity {
	
	/**
	 * Table that receives one inflated row per favorite location, inserted at the position held in
	 * tagguiindex.
	 */
	private TableLayout favtablelayout;
	/**
	 * Cursor for the current batch; it is reassigned on every load and closed on both the success
	 * path and the exception path.
	 */
	private Cursor curfavloc;
	/**
	 * Hidden delete buttons, one per row in insertion order; a button's position here is the index
	 * into allstrings for its row.
	 */
	private final ArrayList<Button> allgetDeleteButtons = new ArrayList<Button>();
	/**
	 * Row check boxes in the same order as allstrings, so a box's index gives that row's data.
	 */
	private final ArrayList<CheckBox> allgetSelectcb = new ArrayList<CheckBox>();
	/**
	 * Database helper; each load and both background tasks replace it with a new instance.
	 */
	private QuebecTransitDbUtilities dbnew;
	/**
	 * Search text from the launching intent; a null or empty value selects the unfiltered query,
	 * and the value is forwarded whenever this screen relaunches itself.
	 */
	private String FavQuery;
	private TextView searchedittext;
	private ImageView searchimageview;
	private CheckBox cbselectall;
	private TextView headertextview;
	private Button nextSelBT;
	private Button LoadMorebt;
	private ProgressDialog dialog;
	/**
	 * One entry per row holding name, latitude, longitude and primary key as strings, in that
	 * order; index 3 is parsed back to the int id.
	 */
	private ArrayList<String[]> allstrings = new ArrayList<String[]>();
	/**
	 * Id of the row whose delete button was pressed; PrepareTaskData reads it when tasktypeflag is
	 * 2.
	 */
	private int SelId;
	/**
	 * Set to 1 at the end of PrepareTaskData.doInBackground; the delete handler loops while it is
	 * still 0.
	 */
	private int preptaskflag = 0;
	/**
	 * Id from column 0 of the last row read, passed as the argument of the next query call; it is
	 * 0 for the first load.
	 */
	private int maxpid = 0;
	/**
	 * Table position of the row being inserted, computed as prevtagguiindex + k.
	 */
	private int tagguiindex = 0;
	/**
	 * Table position where the next batch starts; after each full batch it becomes the last index
	 * plus one, for example 0, then 5, then 10.
	 */
	private int prevtagguiindex = 0;
	/**
	 * Chooses PrepareTaskData's action: 1 does nothing, 2 deletes SelId, and 3 deletes every
	 * checked row.
	 */
	private int tasktypeflag = 1;
	/**
	 * Destination that PrepareRouteData opens after routes load: 0 is route selection, 1 is
	 * vehicle tracking and 2 is real-time route selection.
	 */
	private int ActivityFlag = 0;
	// declare instance of Global Variables Class
	private QuebecTransitGlobalVariables gvref = new QuebecTransitGlobalVariables();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.managefavlocations_layout);
		//clear any previous data
		allstrings.clear();
		//lock to portrait mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Keep the Window Turned on always
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		//get the query from prev activity
		Intent i = getIntent();
	    // getStringExtra returns null when the extra is absent, and the load code treats null like
	    // an empty query.
	    FavQuery = i.getStringExtra("BrowseFavQuery");	
	    //initialize the buttons and compoents
	    allgetDeleteButtons.clear();   
	    allgetSelectcb.clear();
	    View barline = findViewById(R.id.ChannelsDetLinLayoutmarginbar3);
	    barline.setVisibility(View.INVISIBLE);
		searchedittext = (TextView) findViewById(R.id.searchfavloceditText);
		searchedittext.setText(FavQuery);
		searchimageview = (ImageView) findViewById(R.id.searchimageView);
		cbselectall = (CheckBox) findViewById(R.id.favlocselectallcheckBox);
		// The select-all box and its label are hidden on this screen, although the listener below
		// is still attached.
		cbselectall.setVisibility(View.INVISIBLE);
		TextView cbselectalltv = (TextView) findViewById(R.id.favlocationsselectalltextView);
		cbselectalltv.setVisibility(View.INVISIBLE);
		headertextview = (TextView) findViewById(R.id.favlocationstextView);
		headertextview.setText("Select a Favorite Location");
		favtablelayout = (TableLayout) findViewById(R.id.favlocdettablelayout);
		// Records the loop index reached; it is still 0 only if the very first read fails, and
		// only that case shows the empty message.
		int l = 0;		//flag to trigger messages
		//try opening the dbconnection and populate rows
		try
		{
			dbnew = new QuebecTransitDbUtilities(this);
			dbnew.open();
			// A non-empty query filters by name; both queries take maxpid, which is 0 on this
			// first load.
			if(FavQuery != null && !FavQuery.equalsIgnoreCase("")){
				curfavloc = dbnew.getFavoriteLocationByName(FavQuery,maxpid);				
			}
			else
			{
				curfavloc = dbnew.getFavoriteLocation(maxpid);
			}
			curfavloc.moveToFirst();
			// Reads at most five rows, with column 0 as id, 1 as name, 2 as latitude and 3 as
			// longitude. When the cursor holds fewer rows, reading past the last one throws and
			// the catch below ends the batch.
			for(int k=0;k<5;k++){
				l =k;
				String vfavname = curfavloc.getString(1); 
				float vlatitude = curfavloc.getFloat(2);
				float vlongitude = curfavloc.getFloat(3);
				maxpid = curfavloc.getInt(0);
				//tagguiindex is used to begin inserting the row at the end of the table and keep track of
				//the previously inserted row					
				tagguiindex = prevtagguiindex + k;	
				makeAgencyListTagGUI(vfavname,vlatitude,vlongitude,maxpid,tagguiindex);
				curfavloc.moveToNext();						
			}
			//prevtagguiindex used to insert the rows below the inserted previously
			prevtagguiindex = tagguiindex+1;
			curfavloc.close();
			dbnew.close();
		}catch (Exception ex ){
			// curfavloc can still be null here if the query call itself threw.
			if(curfavloc!=null) curfavloc.close();
			dbnew.close();
			// Example: with three favorites, k reaches 3 before getString throws, so l is 3 and no
			// message appears; with none, the first read throws while l is 0.
			if(l == 0){
				Toast.makeText(getApplicationContext(), "No Favorite Locations to load", Toast.LENGTH_SHORT).show();
			}
		}
	    //click listener to search intent
	    searchimageview.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View v) {
				// Reads the current search text and reopens this screen with it as the query.
				FavQuery = searchedittext.getText().toString();
				// Starts a fresh instance by action name and finishes this one, so paging state
				// and the row lists start over with the new query.
				Intent i = new Intent("com.solsavel.QuebecTransitSelectAlertLocationActivity");	
				i.putExtra("BrowseFavQuery", FavQuery);
				startActivity(i);	
				finish();
			}
		});
	    // click listener to select all checking checkbox
	    cbselectall.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Copies the select-all state onto every row check box loaded so far.
				if(cbselectall.isChecked()){
					for (CheckBox cb: allgetSelectcb) {
						cb.setChecked(true);
					}
				}
				else{
					for (CheckBox cb: allgetSelectcb) {
						cb.setChecked(false);
					}
					
				}
				
			}
		});
	    
	    // button to set a proximity alert for the selected location
	    nextSelBT = (Button) findViewById(R.id.deleteselectbutton);
	    nextSelBT.setText("Set Alert");
	    nextSelBT.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// counter counts the checked rows. The loop keeps the data of the last checked
				// row, which is used only when exactly one row is checked.
				int counter = 0;
				int flag = 0;
				String lstopname = null;
				float llatitude = 0;
				float llongitude = 0;
				int lid = 0;
				for (CheckBox cb: allgetSelectcb) {
					if(cb.isChecked())
					{
						flag = 1;
						counter ++;
						//get the data of the selected record
						int k = allgetSelectcb.indexOf(cb);
						String[] tmp = allstrings.get(k);
						lstopname = tmp[0];
						llatitude = Float.parseFloat(tmp[1]);
						llongitude = Float.parseFloat(tmp[2]);
						lid = Integer.parseInt(tmp[3]);
					}			
				}
				if(flag == 0)
				{
					Toast.makeText(getApplicationContext(), "Please select a favorite location to set proximity alert",  Toast.LENGTH_SHORT).show();
				}
				else if(flag == 1 && counter > 1)
				{
					Toast.makeText(getApplicationContext(),"Please select one favorite location",  Toast.LENGTH_SHORT).show();
				}
				else if(flag == 1 && counter == 1)
				{
					// Passes the row's name, float coordinates and int id, plus the current query,
					// to the proximity-alert screen.
					Intent i = new Intent("com.solsavel.QuebecTransitProximityAlertActivity");
					i.putExtra("StopName", lstopname);
					i.putExtra("Latitude", llatitude);			
					i.putExtra("Longitude", llongitude);
					i.putExtra("PKID", lid);
					i.putExtra("BrowseFavQuery", FavQuery);
					startActivity(i);	
					finish();
				}
			}
		});
	   // load more Favs
	   LoadMorebt =(Button) findViewById(R.id.loadmorefavbutton);
	   LoadMorebt.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
			// Same paging as onCreate, continuing from the maxpid and prevtagguiindex left by the
			// previous load; m stays 0 only when no further row exists.
			int m =0;	//flag to trigger messages
			//try opening the dbconnection and populate rows
			try
			{
				dbnew = new QuebecTransitDbUtilities(QuebecTransitSelectAlertLocationActivity.this);
				dbnew.open();
				if(FavQuery != null && !FavQuery.equalsIgnoreCase("")){
					curfavloc = dbnew.getFavoriteLocationByName(FavQuery,maxpid);				
				}
				else
				{
					curfavloc = dbnew.getFavoriteLocation(maxpid);
				}
				curfavloc.moveToFirst();
				for(int k=0;k<5;k++){
					m=k;
					String vfavname = curfavloc.getString(1); 
					float vlatitude = curfavloc.getFloat(2);
					float vlongitude = curfavloc.getFloat(3);
					maxpid = curfavloc.getInt(0);
					//tagguiindex is used to begin inserting the row at the end of the table and keep track of
					//the previously inserted row					
					tagguiindex = prevtagguiindex + k;
					makeAgencyListTagGUI(vfavname,vlatitude,vlongitude,maxpid,tagguiindex);
					curfavloc.moveToNext();						
				}
				//prevtagguiindex used to insert the rows below the inserted previously
				prevtagguiindex = tagguiindex+1;		
				curfavloc.close();
				dbnew.close();
			}catch (Exception ex ){
				if(curfavloc!=null) curfavloc.close();
				dbnew.close();
				if(m == 0){
					Toast.makeText(getApplicationContext(), "No Favorite Locations to load", Toast.LENGTH_SHORT).show();
				}
			}
			}
		});
	}
	
	/**
	 * Builds one table row for a favorite and appends exactly one entry each to
	 * allgetDeleteButtons, allgetSelectcb and allstrings, keeping their indexes aligned with load
	 * order; index is the table position for the new row.
	 */
	private void makeAgencyListTagGUI(String stopname,float latitude,float longitude,int pkid, int index)
	{
		String jlatitude ="Latitude : " +  Float.toString(latitude);
		String jlongitude ="Longitude : " + Float.toString(longitude);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//check if stopname length is greater than 100 to avoid padding function
		String paddedstopname =null;
		// padRight formats to width 100, so "Gare" becomes "Gare" followed by 96 spaces; names of
		// 100 characters or more pass through unchanged.
		if(stopname.length()<100)
		{
			//pad the string with white spaces
			StringUtils ptobject = new StringUtils();
			paddedstopname = ptobject.padRight(stopname, 100);
		}
		else
		{
			paddedstopname = stopname;
		}			
		View newFavLoclistView = inflater.inflate(R.layout.favlocationsrow_layout,null);
		// populate the row with the favorite location details
		TextView favlocnametv = (TextView) newFavLoclistView.findViewById(R.id.favlocnametextView);
		favlocnametv.setText(paddedstopname);
		TextView favlocdesctv = (TextView) newFavLoclistView.findViewById(R.id.favlocdesctextView);
		favlocdesctv.setText(jlatitude + "\n" + jlongitude);
		// set the visibility of delete button to invisible
	    Button getDeletebt = (Button) newFavLoclistView.findViewById(R.id.favlocdelete);
	    // The delete button is hidden but still gets a listener and a slot in allgetDeleteButtons,
	    // which keeps the indexes aligned.
	    getDeletebt.setVisibility(View.INVISIBLE);
	    allgetDeleteButtons.add(getDeletebt);
	    //add check box to the list
	    CheckBox getcbselect = (CheckBox) newFavLoclistView.findViewById(R.id.getfavloc);
	    allgetSelectcb.add(getcbselect);
		// addView with an index inserts at that position and needs the index to be no larger than
		// the table's current child count.
		favtablelayout.addView(newFavLoclistView, index);
		// click listener to delete a particular favorite location
		getDeletebt.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
			int m = 0;
			dialog = new ProgressDialog(QuebecTransitSelectAlertLocationActivity.this);
   		 	dialog.setMessage("Deleting Favorites..Please Wait");
   		 	dialog.show();
			//get the button and the id of the record
			Button bt = (Button) v.findViewById(R.id.favlocdelete);
			int k = allgetDeleteButtons.indexOf(bt);	
			String[] stemp = allstrings.get(k);
			SelId = Integer.parseInt(stemp[3]);
			// SelId and tasktypeflag must be set before execute(), because doInBackground reads
			// them from the activity fields.
			tasktypeflag = 2;
			//call delete function
			PrepareTaskData ptd = new PrepareTaskData(QuebecTransitSelectAlertLocationActivity.this);
			ptd.execute();
			// Loops on the calling thread until doInBackground sets preptaskflag to 1, so the
			// relaunch below happens after the delete has run; m only counts iterations.
			while(preptaskflag == 0)
			{
				m++;
				//busy wait until the task has finished
			}
			// Reopens the screen with the same query so the list is rebuilt without the deleted
			// row.
			Intent i = new Intent("com.solsavel.QuebecTransitSelectAlertLocationActivity");
			i.putExtra("BrowseFavQuery", FavQuery);
			startActivity(i);
			finish();
			}
		});
		// Appended after the view is added, with coordinates stored as Float strings that the Set
		// Alert handler parses back.
		String[] tmp = {stopname,Float.toString(latitude),Float.toString(longitude),Integer.toString(pkid)};
		allstrings.add(tmp);
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
    public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
        super.onDestroy();
        finish();
	}
	
	@Override
    public void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	
	/**
	 * On API levels above 10 a single action-bar item is added; on older levels the XML menu
	 * supplies the full list that MenuChoice handles.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // checking for SDK version above 10
        if (Build.VERSION.SDK_INT > 10)
        {
        	// if sdk set action bar
        	CreateMenu(menu);
        } else {
        	// inflate the actransit_menu.xml as a menu
            MenuInflater mnuInflater = getMenuInflater();
            mnuInflater.inflate(R.menu.actransit_menu, menu);
        }
        return true;
    }
	
	// menu created for HC version in the action bar
	private void CreateMenu(Menu menu)
    {
        // Group, item id and order are all 0; MenuChoice does not check the id on these API
        // levels.
        MenuItem mnu_exit = menu.add(0, 0, 0, "Item_Exit");
        {
        	mnu_exit.setIcon(R.drawable.menuicon);
        	mnu_exit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	return MenuChoice(item);
    } 
	private boolean MenuChoice(MenuItem item)
    {
    	// for SDK version above 10 that is for HC devices menu handling
    	if (Build.VERSION.SDK_INT > 10)
        {
    		// findFragmentByTag returns null when no menu fragment is attached; isVisible then
    		// throws and the catch adds a new fragment, so the first press shows the menu.
    		QuebecTransitMenuFragmentActivity menufragment = (QuebecTransitMenuFragmentActivity)getFragmentManager().findFragmentByTag("MENU_FRAGMENT");
    		try
    		{
				// A visible menu fragment is removed with the slide animation; otherwise a new one
				// is added over the content view, so the single action item acts as a toggle.
				if(menufragment.isVisible())
				{
				    FragmentManager fragmentManager = getFragmentManager();
				    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();       
				    fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
				    fragmentTransaction.remove(menufragment);
				    fragmentTransaction.commit();
				    
				}				 
				else
				 {
				     FragmentManager fragmentManager = getFragmentManager();
				     FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();       
				     fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
				     QuebecTransitMenuFragmentActivity menufragmt = new QuebecTransitMenuFragmentActivity();
				     fragmentTransaction.add(android.R.id.content, menufragmt, "MENU_FRAGMENT");
				     fragmentTransaction.commit();
				 }
			}			
    		catch(Exception ex)
    		{
    			 FragmentManager fragmentManager = getFragmentManager();
			     FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();       
			     fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
			     QuebecTransitMenuFragmentActivity menufragmt = new QuebecTransitMenuFragmentActivity();
			     fragmentTransaction.add(android.R.id.content, menufragmt, "MENU_FRAGMENT");
			     fragmentTransaction.commit();
    		}
    		return true;
        }
        else		// for non HC handling of menu
        {        	
    	switch(item.getItemId())
        {
    	    case R.id.routeschedule:
    	    {
    	    	// ActivityFlag is set before the task starts because onPostExecute reads it to
    	    	// pick the next screen.
    	    	ActivityFlag = 0;
    	    	PrepareRouteData prod = new PrepareRouteData(QuebecTransitSelectAlertLocationActivity.this);
     	        prod.execute();
    	    }
    	    return true;
    	    case R.id.vehicletracking:
    	    {
    	    	ActivityFlag = 1;
    	        PrepareRouteData pd = new PrepareRouteData(QuebecTransitSelectAlertLocationActivity.this);
    	        pd.execute();
    	        return true;
    	    }
    	    case R.id.rtarrivals:
    	    {
    	    	ActivityFlag = 2;
    	        PrepareRouteData prdd = new PrepareRouteData(QuebecTransitSelectAlertLocationActivity.this);
    	        prdd.execute();
    	        return true;
    	    }
    	    case R.id.viewfavorites:
    	    {
    	    	// Opens the map screen without finishing this one.
    	    	Intent a=new Intent("com.solsavel.QuebecTransitDisplayMapActivity");
    			startActivity(a);
    			return true;
    	    }
    	    case R.id.setproximityalert:
    	    {
    	    	// Relaunches this screen without a query, which clears any search and paging
    	    	// state.
    	    	Intent b=new Intent("com.solsavel.QuebecTransitSelectAlertLocationActivity");
    			startActivity(b);
    	        finish();
    	        return true;
    	    }
    	    case R.id.managefavorites:
    	    {
    	    	Intent i=new Intent("com.solsavel.QuebecTransitManageFavoriteLocationsActivity");
    			startActivity(i);
    	        finish();
    	        return true;
    	    }
    	    case R.id.exit:
    	    {
    	    	// Sends the user to the home screen and finishes this activity, then
    	    	// System.exit(0) ends the whole process.
    	    	Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory( Intent.CATEGORY_HOME );
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(homeIntent);
                finish();
                System.exit(0);
        	    return true;
    	    }
    	}
        }
    	// Reached only for unhandled ids on older API levels; returning false tells the system the
    	// item was not consumed.
    	return false;
    }
	
	/**
	 * Loads the route list in the background, then opens one of three route screens chosen by
	 * ActivityFlag. The activity passed in owns the progress dialog, which onPreExecute shows and
	 * onPostExecute dismisses.
	 */
	private class PrepareRouteData extends AsyncTask<Void, Object, String> {
    	/**
    	 * Result string; it stays "Success" unless the route load throws an Exception.
    	 */
    	private String task = "Success";
    	private QuebecTransitSelectAlertLocationActivity activityref;
        //constructor
    	public PrepareRouteData(QuebecTransitSelectAlertLocationActivity activityref)
        {
            this.activityref = activityref; 
        }
    	
    	@Override
        protected void onPreExecute() 
    	{
   		 	//initialize the progress dialog
   		 	activityref.dialog = new ProgressDialog(activityref);
   		 	activityref.dialog.setMessage("Loading Route List..Please Wait");
   		 	activityref.dialog.show();
        }

        @Override
        protected String doInBackground(Void... arg0) 
        {
        	try
    		{
            	// An Exception marks the task as failed, while any other Throwable is caught by
            	// the outer block and leaves the result as "Success".
            	try
            	{
	         		// instantiate the database helper class
 	         		dbnew = new QuebecTransitDbUtilities(QuebecTransitSelectAlertLocationActivity.this);
 	         		// instantiate the FeedUtilities class and load the routes
 	         		QuebecTransitFeedUtilities feedutilsref = new QuebecTransitFeedUtilities(dbnew,gvref);
 	         		// Loads the routes before the next screen opens. A failure makes the task
 	         		// report "Failure".
 	         		feedutilsref.RoutesWrapper(null);            		
	            }catch (Exception e) {			
	            	task = "Failure";
					e.printStackTrace();
				}
            }
    		catch(Throwable t)
    		{}
            return task;
        }
        
        @Override
        protected void onProgressUpdate(Object... values) {}

        @Override
        protected void onPostExecute(String result) {
        	//dismiss the dialog                
            if( activityref.dialog.isShowing() )
            {
            	activityref.dialog.dismiss();
            }
            // On failure the user stays on this screen; otherwise the chosen screen opens and this
            // one finishes.
            if(result.equals("Failure"))
            {
            	Toast.makeText(getApplicationContext(), "Failed to load route list", Toast.LENGTH_SHORT).show();
            	return;
            }
            // An ActivityFlag outside 0 to 2 opens nothing.
            if(ActivityFlag == 0)
            {
		    	Intent i=new Intent("com.solsavel.QuebecTransitRouteSelectionActivity");       			
				startActivity(i);
		        finish();            	
            }
            else if(ActivityFlag == 1)
            {
            	Intent i=new Intent("com.solsavel.QuebecTransitVehicleTrackActivity");
     			startActivity(i);
     	        finish();  			
            }
            else if(ActivityFlag == 2)
            {
            	Intent i=new Intent("com.solsavel.QuebecTransitRealTimeRouteSelectionActivity");
     			startActivity(i);
     	        finish();  			
            }
        }
    }
	
	// AsyncTask class for performing read delete backgrounds task
    private class PrepareTaskData extends AsyncTask<Void, Object, String> {
    	/**
    	 * Never reassigned in this class, so doInBackground always returns "Success".
    	 */
    	private String task = "Success";
    	private QuebecTransitSelectAlertLocationActivity activityref;
    	
    	public PrepareTaskData(QuebecTransitSelectAlertLocationActivity activityref)
        {
            this.activityref = activityref; 
        }

        @Override
        protected String doInBackground(Void... arg0) 
        {
        	try
    		{
            	try
            	{
	         		// instantiate the database helper class
 	         		dbnew = new QuebecTransitDbUtilities(QuebecTransitSelectAlertLocationActivity.this);
 	         		//check for the type of task
            		if(tasktypeflag == 1)
	         		{
            			
	         		}
	         		else if(tasktypeflag == 2)
	         		{
	         			// Deletes the single row chosen by a delete button, using the primary key
	         			// taken from allstrings index 3.
	         			dbnew.deleteFavoriteLocation(SelId);
	         			Toast.makeText(activityref, "Favorite Location deleted successfully", Toast.LENGTH_SHORT).show();
	         		}
	         		else if(tasktypeflag == 3)
	         		{	
	         			// With tasktypeflag 3, deletes the id of every checked row, looked up by
	         			// the box's index in allstrings.
	         			for (CheckBox cb: allgetSelectcb) {
	        				if(cb.isChecked())
	        				{
	        					int k = allgetSelectcb.indexOf(cb);
	        					String[] stemp = allstrings.get(k);
	        					int pkid = Integer.parseInt(stemp[3]);
	        					dbnew.deleteFavoriteLocation(pkid);
	        				}			
	        			}
	         			Toast.makeText(activityref, "Favorite Locations deleted successfully", Toast.LENGTH_SHORT).show();
	         		}
	            }catch (Exception e) {			
					e.printStackTrace();
				}
            }
    		catch(Throwable t)
    		{}
    		// Set after both catch blocks, so the waiting delete handler is released whether or
    		// not the delete succeeded.
    		QuebecTransitSelectAlertLocationActivity.this.preptaskflag = 1;
            return task;
        }
        
        @Override
        protected void onProgressUpdate(Object... values) {}

        @Override
        protected void onPostExecute(String result) {
        	//dismiss the dialog                
            if( activityref.dialog.isShowing() )
            {
            	// Closes the dialog that the delete handler created, because this task shows none
            	// itself.
            	activityref.dialog.dismiss();
            }
        }
    }
    
    
    private class StringUtils {
	    public String padRight(String s, int n) {
	         // The %1$-Ns pattern left-justifies the first argument in a field of n characters and
	         // pads it with spaces on the right; longer strings are not cut.
	         return String.format("%1$-" + n + "s", s);  
	   }
    }
    
    // go back to the main activity on the back press
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the main activity explicitly and finishes this one instead of returning to
        // whatever launched it; returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Intent i = new Intent(this, QuebecTransitMainActivity.class);
  			startActivity(i);
        	//finish the prev activity
        	finish();
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
