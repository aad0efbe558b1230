/*
 * Shows saved favorite locations in pages of up to five rows, each with the name, latitude and
 * longitude, a delete button and a selection checkbox. Each page is read from a database helper
 * using maxpid, which is the id of the last row read, and the optional name filter that arrives as
 * the "BrowseFavQuery" extra. Deletes run in PrepareTaskData while the clicking UI thread loops
 * until preptaskflag is set, and then the screen restarts itself with the same query. Row widgets
 * and row data live in three lists that share indexes, all filled in makeAgencyListTagGUI. On
 * newer APIs the options menu toggles a menu fragment; on older ones it opens other screens
 * directly, and some of those first load routes in PrepareRouteData.
 */
package com.solsavel.quebectransit;

import android.annotation.SuppressLint;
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

public class QuebecTransitManageFavoriteLocationsActivity extends Activity {
	
	/**
	 * Created again for each page load and in each background task; page loads open it and close
	 * it when done or on failure.
	 */
	private QuebecTransitDbUtilities dbnew;
	private TextView headertextview;
	/**
	 * Cursor for the page being read; it is closed after five rows or in the catch block.
	 */
	private Cursor curfavloc;
	private TableLayout favtablelayout;
	private Button LoadMorebt;
	private Button deleteSelBT;
	private ProgressDialog dialog;
	private CheckBox cbselectall;
	private TextView searchedittext;
	private ImageView searchimageview;
	private String FavQuery;

	/**
	 * allgetDeleteButtons, allgetSelectcb and allstrings keep the same index for the same row,
	 * because makeAgencyListTagGUI appends to all three once per row.
	 */
	private final ArrayList<Button> allgetDeleteButtons = new ArrayList<Button>();
	private final ArrayList<CheckBox> allgetSelectcb = new ArrayList<CheckBox>();
	/**
	 * Each entry is {name, latitude, longitude, id}; the deletes parse the id from slot 3.
	 */
	private ArrayList<String[]> allstrings = new ArrayList<String[]>();
	/**
	 * Id of the single row to delete; set by a row's delete button before PrepareTaskData runs
	 * with tasktypeflag 2.
	 */
	private int SelId;
	// Written by the background task while the UI thread waits on it
	private volatile int preptaskflag =0;
	/**
	 * Starts at 0 and takes column 0 of each row read; it is passed to the next query, so Load
	 * More continues from the last row shown.
	 */
	private int maxpid = 0;
	/**
	 * Child index in favtablelayout for the next row; prevtagguiindex is moved past the page only
	 * when all five rows were read.
	 */
	private int tagguiindex = 0;
	private int prevtagguiindex = 0;
	
	/**
	 * Selects the PrepareTaskData action: 1 does nothing, 2 deletes SelId, 3 deletes every checked
	 * row.
	 */
	private int tasktypeflag = 1;
	/**
	 * Selects the screen PrepareRouteData opens on success: 0 route selection, 1 vehicle tracking,
	 * 2 real-time route selection.
	 */
	private int ActivityFlag = 0;
	
	private QuebecTransitGlobalVariables gvref = new QuebecTransitGlobalVariables();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.managefavlocations_layout);
		allstrings.clear();
			
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Null when the screen is opened without a search; null or empty both load the unfiltered
		// list below.
		FavQuery=getIntent().getStringExtra("BrowseFavQuery");
		allgetDeleteButtons.clear();
		allgetSelectcb.clear();
		
		searchedittext=(TextView)findViewById(R.id.searchfavloceditText);
		searchedittext.setText(FavQuery);
		
		searchimageview=(ImageView)findViewById(R.id.searchimageView);
		
		cbselectall=(CheckBox)findViewById(R.id.favlocselectallcheckBox);
		
		headertextview=(TextView)findViewById(R.id.favlocationstextView);
		headertextview.setText("Favorite Locations");
	

		favtablelayout=(TableLayout)findViewById(R.id.favlocdettablelayout);
		
		// Declared outside the try so the catch can tell whether the failure happened on the first
		// row.
		int k = 0;
		
		try{
			dbnew = new QuebecTransitDbUtilities(this);
			dbnew.open();
			if(FavQuery==null || FavQuery.equalsIgnoreCase("")){
				 curfavloc=dbnew.getFavoriteLocation(maxpid);
			}else{
				 curfavloc=dbnew.getFavoriteLocationByName(FavQuery,maxpid);
			}
			
			// On an empty result moveToFirst leaves no current row, so the first getString throws
			// and the catch shows the "no favorites" toast.
			curfavloc.moveToFirst();
				
			// A page ends after five rows or when a getter throws past the last row, since Android
			// cursors throw on reads outside the result. The catch handles that second case.
			for (k=0;k<5;k++){
				String vfavname=curfavloc.getString(1);
				float vlatitude=curfavloc.getFloat(2);
				float vlongitude=curfavloc.getFloat(3);
				maxpid=curfavloc.getInt(0);
					
				// Example: the first page gives indexes 0 to 4, prevtagguiindex becomes 5, and a
				// full second page then adds rows at 5 to 9.
				tagguiindex = prevtagguiindex + k;

				makeAgencyListTagGUI(vfavname,vlatitude,vlongitude,maxpid,tagguiindex);			
				
				curfavloc.moveToNext();
				
			}
			
			// Reached only when all five rows were read.
			prevtagguiindex = tagguiindex + 1;
			curfavloc.close();
			dbnew.close();
			
		}catch(Exception e){
			if(curfavloc!=null) curfavloc.close();
			dbnew.close();
			// A partial page (k > 0) ends without a toast; only a page with no rows reports one.
			if(k==0){
				Toast toasttime = Toast.makeText(getApplicationContext(),"No Favorite Locations to load",Toast.LENGTH_SHORT);
				toasttime.show();
				}
		}
		
		// Search restarts this screen with the typed text as the filter and finishes the current
		// instance; an empty field brings back the full list.
		searchimageview.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				FavQuery = searchedittext.getText().toString();
				
				Intent i = new Intent("com.solsavel.QuebecTransitManageFavoriteLocationsActivity");				
				i.putExtra("BrowseFavQuery", FavQuery);
				startActivity(i);
				finish();	
			}
				
		});
		
		// Copies the select-all state to every row checkbox added so far, including rows from
		// later Load More pages.
		cbselectall.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (cbselectall.isChecked()){
					for(CheckBox cb:allgetSelectcb){
						cb.setChecked(true);
					}
				}
				else{
					for(CheckBox cb:allgetSelectcb){
						cb.setChecked(false);
					}
				}
			}
			
		});
		
		deleteSelBT = (Button)findViewById(R.id.deleteselectbutton);
		// The delete runs on a background thread while this handler loops until doInBackground
		// sets preptaskflag; the field is volatile so this thread sees the write. The restart then
		// reloads the list from the first page.
		deleteSelBT.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {			
				dialog = new ProgressDialog(QuebecTransitManageFavoriteLocationsActivity.this);
				dialog.setMessage("Deleting Favorites..Please Wait");
				dialog.show();
				
				tasktypeflag = 3;
				
				PrepareTaskData ptd = new PrepareTaskData(QuebecTransitManageFavoriteLocationsActivity.this);
				ptd.execute();
				
				// kk only counts loop passes; the wait ends on preptaskflag alone.
				int kk = 0;
				while (preptaskflag == 0){
					kk++;
				}
				
				Intent i = new Intent("com.solsavel.QuebecTransitManageFavoriteLocationsActivity");				
				i.putExtra("BrowseFavQuery", FavQuery);
				startActivity(i);
				finish();
								
			}
			
		});
		
		LoadMorebt = (Button)findViewById(R.id.loadmorefavbutton);
		// Same page read as in onCreate, but maxpid and prevtagguiindex carry over, so new rows go
		// after the ones already shown.
		LoadMorebt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				int k = 0;

				try{
					dbnew = new QuebecTransitDbUtilities(QuebecTransitManageFavoriteLocationsActivity.this);
					dbnew.open();
					
					if(FavQuery==null || FavQuery.equalsIgnoreCase("")){
						curfavloc = dbnew.getFavoriteLocation(maxpid);
					}else{
						curfavloc = dbnew.getFavoriteLocationByName(FavQuery,maxpid);
					}
					
					curfavloc.moveToFirst();
						
					for (k=0;k<5;k++){
						String vfavname=curfavloc.getString(1);
						float vlatitude=curfavloc.getFloat(2);
						float vlongitude=curfavloc.getFloat(3);
						maxpid=curfavloc.getInt(0);
							
						tagguiindex = prevtagguiindex + k;

						makeAgencyListTagGUI(vfavname,vlatitude,vlongitude,maxpid,tagguiindex);			
						
						curfavloc.moveToNext();
						
					}
					
					prevtagguiindex = tagguiindex + 1;
					curfavloc.close();
					dbnew.close();
				}catch(Exception e){
					if(curfavloc!=null) curfavloc.close();
					dbnew.close();
					if(k==0){
						Toast toasttime = Toast.makeText(getApplicationContext(),"No Favorite Locations to load",Toast.LENGTH_SHORT);
						toasttime.show();
						}
				}

			}
		});
		
		
	}
	
/**
 * Builds one row view, inserts it into favtablelayout at index, wires its delete button, and
 * appends the row's button, checkbox and data to the shared lists.
 */
private void makeAgencyListTagGUI(String stopname, float latitude,
			float longitude, int pkid, int index) {

		String jlatitude = "Latitude : " + Float.toString(latitude);
		String jlongitude = "Longitude : " + Float.toString(longitude);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		String paddedstopname = stopname;
	
		// Names shorter than 100 characters are padded with spaces to 100 by padRight; longer
		// names are shown unchanged.
		if (stopname.length() < 100){
			paddedstopname = new StringUtils().padRight(stopname, 100);
		}
		
		View newFavLoclistView =inflater.inflate(R.layout.favlocationsrow_layout, null, false);
		
		TextView favlocnametv = (TextView)newFavLoclistView.findViewById(R.id.favlocnametextView); 
		favlocnametv.setText(paddedstopname);
		
		TextView favlocdesctv = (TextView)newFavLoclistView.findViewById(R.id.favlocdesctextView); 
		favlocdesctv.setText(jlatitude + "\n" + jlongitude);
		
		Button getDeletebt = (Button)newFavLoclistView.findViewById(R.id.favlocdelete);
		allgetDeleteButtons.add(getDeletebt);
		
		CheckBox getcbselect = (CheckBox)newFavLoclistView.findViewById(R.id.getfavloc);
		allgetSelectcb.add(getcbselect);
		
		// index is the child position, so rows appear in load order.
		favtablelayout.addView(newFavLoclistView,index);
		
		getDeletebt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
			
				dialog = new ProgressDialog(QuebecTransitManageFavoriteLocationsActivity.this);
				dialog.setMessage("Deleting Favorites..Please Wait");
				dialog.show();
				
				Button bt=(Button)v.findViewById(R.id.favlocdelete);
				// v is the clicked button, and findViewById on a view returns that view when its
				// own id matches, so indexOf gives this row's position in the shared lists.
				int k = allgetDeleteButtons.indexOf(bt);
				String[] stemp = allstrings.get(k);
				
				// Slot 3 holds the row's pkid as a string, as stored at the end of
				// makeAgencyListTagGUI.
				SelId = Integer.parseInt(stemp[3]);
								
				tasktypeflag =2;
				
				PrepareTaskData ptd = new PrepareTaskData(QuebecTransitManageFavoriteLocationsActivity.this);
				ptd.execute();
				
				int kk = 0;
				while (preptaskflag == 0){
					kk++;
				}
				
				Intent i = new Intent("com.solsavel.QuebecTransitManageFavoriteLocationsActivity");				
				i.putExtra("BrowseFavQuery", FavQuery);
				startActivity(i);
				finish();
			
								
			}

			});
		
		// Added after the listener is set but before the method returns, so allstrings gets the
		// same index as this row's button and checkbox.
		String[] tmp = {stopname, Float.toString(latitude), Float.toString(longitude),Integer.toString(pkid)};
		allstrings.add(tmp);
		
		
	}

	@Override
	public void onResume(){
		super.onResume();
		
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onDestroy(){
		// Calls finish after destruction has already started.
		super.onDestroy();
		finish();
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
	@Override
	public void onConfigurationChanged(Configuration conf){
		super.onConfigurationChanged(conf);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		
	   // SDK 11 and above use a single action-bar item built in code; older versions inflate the
	   // XML menu whose item ids MenuChoice switches on.
	   if(android.os.Build.VERSION.SDK_INT>10)
	   {
			CreateMenu(menu);
	   }else{
		   MenuInflater MI = getMenuInflater();
		   MI.inflate(R.menu.actransit_menu, menu);
	   }
	   
		return true;
	}
	
	@SuppressLint("NewApi") private void CreateMenu(Menu menu)
	{
	  
	  	// Group 0, item id 0, order 0; SHOW_AS_ACTION_ALWAYS keeps it in the action bar.
	  	MenuItem mnu_exit = menu.add(0, 0, 0, "Item_Exit");
	  	{
	  	  mnu_exit.setIcon(R.drawable.menuicon);
	  	  mnu_exit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	  	}

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		
		//Handle Menu
		return MenuChoice(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		
		boolean b = false;
		// Back opens the main activity and finishes this one, and the key is reported as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			Intent i = new Intent(this,QuebecTransitMainActivity.class);								 
			startActivity(i);
			finish();
			b=true;
		}else{
			b = super.onKeyDown(keyCode, event);
		}
		
		return b;
	}	
	
	/**
	 * On SDK 11 and above every item toggles the fragment tagged MENU_FRAGMENT. On older versions
	 * the item id picks the target screen.
	 */
	@SuppressLint("NewApi") private boolean MenuChoice(MenuItem item){
		   boolean b = false;
		   
		   if(android.os.Build.VERSION.SDK_INT>10)
		   {
				// findFragmentByTag returns null when no menu is shown, so isVisible throws and
				// the catch adds a new menu fragment.
				QuebecTransitMenuFragmentActivity menufragment = (QuebecTransitMenuFragmentActivity)getFragmentManager().findFragmentByTag("MENU_FRAGMENT");
				try{
					 if(menufragment.isVisible()){
							FragmentManager fragmentManager = QuebecTransitManageFavoriteLocationsActivity.this.getFragmentManager();
							FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
							fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
							fragmentTransaction.remove(menufragment);
							fragmentTransaction.commit();
					 }else{	
							FragmentManager fragmentManager = QuebecTransitManageFavoriteLocationsActivity.this.getFragmentManager();
							FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
							fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
							QuebecTransitMenuFragmentActivity menufragmt = new QuebecTransitMenuFragmentActivity();
							fragmentTransaction.add(android.R.id.content, menufragmt,"MENU_FRAGMENT");
							fragmentTransaction.commit();
					 }
				 }catch(Exception e){
						FragmentManager fragmentManager = QuebecTransitManageFavoriteLocationsActivity.this.getFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
						QuebecTransitMenuFragmentActivity menufragmt = new QuebecTransitMenuFragmentActivity();
						fragmentTransaction.add(android.R.id.content, menufragmt,"MENU_FRAGMENT");
						fragmentTransaction.commit();
				 }
					
				b = true;  
				
		   }else{ 
			   	// Route-based targets set ActivityFlag and load routes first; PrepareRouteData
			   	// then opens the screen.
			   	switch (item.getItemId()){
			   		case R.id.rtarrivals:
						ActivityFlag=2;
						PrepareRouteData prdd = new PrepareRouteData(QuebecTransitManageFavoriteLocationsActivity.this);
						prdd.execute();
			   			b=true;
			       		break;
			   		case R.id.managefavorites:
			   			Intent i = new Intent("com.solsavel.QuebecTransitManageFavoriteLocationsActivity");								 
						startActivity(i);
						finish();
						b=true;
						break;
			       		
				   	case R.id.viewfavorites:
			       		Intent mapIntent = new Intent("com.solsavel.QuebecTransitDisplayMapActivity");						
						startActivity(mapIntent);	
						b = true;
			       		break;
			       		
			       	case R.id.setproximityalert:
		       			Intent alertIntent = new Intent("com.solsavel.QuebecTransitSelectAlertLocationActivity");								 
						startActivity(alertIntent);
						finish();
						b=true;
						break;
			       		
					case R.id.routeschedule: 
						ActivityFlag=0;
						PrepareRouteData prod = new PrepareRouteData(QuebecTransitManageFavoriteLocationsActivity.this);
						prod.execute();
						b=true;
					break;
					case R.id.vehicletracking: 					
						ActivityFlag=1;
						PrepareRouteData pd = new PrepareRouteData(QuebecTransitManageFavoriteLocationsActivity.this);
						pd.execute();	
						b=true;
			       		break;
			       		
			       	// Sends the user to the home screen, finishes, then ends the process with
			       	// System.exit.
			       	case R.id.exit: 
				        Intent intent = new Intent(Intent.ACTION_MAIN);
				        intent.addCategory(Intent.CATEGORY_HOME);
				        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        startActivity(intent);
				        finish(); 
				        
				        System.exit(0);
			       		b = true;
			       		break;
			       
		   	}			   
	   }
	   
	  	return b;
	}
	
	
	 /**
	  * Loads routes off the UI thread behind a progress dialog. A failure is reported and the
	  * screen chosen by ActivityFlag is not opened.
	  */
	 private class PrepareRouteData extends AsyncTask<Void,Object,String>{
			/**
			 * Becomes "Failure" only when the route load throws an Exception.
			 */
			private String task="Success";
			private QuebecTransitManageFavoriteLocationsActivity activityref;
			
			public PrepareRouteData(QuebecTransitManageFavoriteLocationsActivity activityref){
				this.activityref=activityref;
				
			}

			@Override
			protected void onPreExecute(){
				activityref.dialog = new ProgressDialog(activityref);
				activityref.dialog.setMessage("Loading Route List..Please Wait");
				activityref.dialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				// The outer catch also swallows Errors, so doInBackground always returns a status.
				try{
					try{
						dbnew = new QuebecTransitDbUtilities(QuebecTransitManageFavoriteLocationsActivity.this);
						QuebecTransitFeedUtilities routeUtilities = new QuebecTransitFeedUtilities(dbnew,gvref);						
						routeUtilities.RoutesWrapper(null);
					}catch(Exception e){
						task="Failure";
						e.printStackTrace();
					}
				}catch(Throwable t){}
				return task;		
			}
			
			@Override
			protected void onProgressUpdate(Object...params){
				
			}
			
			@Override
			protected void onPostExecute(String result){
				// Dismisses the dialog created in onPreExecute before branching.
				if(activityref.dialog.isShowing()){
					activityref.dialog.dismiss();
				}
				if(result.equals("Failure")){
					Toast.makeText(getApplicationContext(), "Failed to load route list", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// An ActivityFlag other than 0, 1 or 2 opens nothing and leaves this screen open.
				if (ActivityFlag==0){					
					Intent i = new Intent("com.solsavel.QuebecTransitRouteSelectionActivity");								 
					startActivity(i);	
					finish();
				}else if(ActivityFlag==1){					
					Intent i = new Intent("com.solsavel.QuebecTransitVehicleTrackActivity");								 
					startActivity(i);
					finish();
				}else if (ActivityFlag==2){									 
						
					Intent i = new Intent("com.solsavel.QuebecTransitRealTimeRouteSelectionActivity");				
					startActivity(i);
					finish();
					
				}
			}
		}
	 
	/**
	 * Runs the delete chosen by tasktypeflag on a background thread. It signals the UI thread
	 * through preptaskflag and shows the outcome as a toast in onPostExecute.
	 */
	private class PrepareTaskData extends AsyncTask<Void,Object,String>{
		private String task="Success";
		private QuebecTransitManageFavoriteLocationsActivity activityref;
		// Shown once back on the UI thread
		private String resultmessage;
		
		public PrepareTaskData(QuebecTransitManageFavoriteLocationsActivity activityref){
			this.activityref=activityref;
			
		}

		@Override
		protected String doInBackground(Void... params) {
			try{
				try{
					dbnew = new QuebecTransitDbUtilities(QuebecTransitManageFavoriteLocationsActivity.this);
												
					// Type 1 leaves resultmessage null, so no toast is shown.
					if (tasktypeflag ==1){
						// nothing to do
					}else if (tasktypeflag==2){
						// Intend to delete a favorite location
						dbnew.deleteFavoriteLocation(SelId);
						resultmessage = "Favorite Location deleted successfully";
					}else if(tasktypeflag==3){
						// Checked rows are found by their index in allgetSelectcb, and that index
						// picks the pkid from allstrings.
						for (CheckBox cb:allgetSelectcb){
							if (cb.isChecked()){
								int k = allgetSelectcb.indexOf(cb);
								String[] stemp = allstrings.get(k);
								int pkid=Integer.parseInt(stemp[3]);
								dbnew.deleteFavoriteLocation(pkid);									
							}
						}
						resultmessage = "Favorite Locations deleted successfully";
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}catch(Throwable t){}
			
			// Set on every path, including after a swallowed exception, so the UI thread's waiting
			// loop always ends.
			preptaskflag =1;
			
			return task;		
		}
		
		@Override
		protected void onProgressUpdate(Object...params){
			
		}
		
		@Override
		protected void onPostExecute(String result){
			if(activityref.dialog.isShowing()){
				activityref.dialog.dismiss();
			}
			// Null when no delete branch ran or a delete threw before the message was set.
			if (resultmessage != null){
				Toast.makeText(activityref, resultmessage, Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
	 /**
	  * padRight left-justifies s in a field of n characters; for example, padRight("Home", 100)
	  * gives "Home" followed by 96 spaces.
	  */
	 private class StringUtils { 
		    public String padRight(String s, int n) { 
		        return String.format("%1$-" + n + "s", s);          
		    } 
		}
}
