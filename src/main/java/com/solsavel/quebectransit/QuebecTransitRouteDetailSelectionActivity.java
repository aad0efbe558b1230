/*
 * Shows the route passed in the launching intent and fills three spinners (direction, service
 * class, schedule class) with option lists read from the local database for that route tag. The
 * chosen values are kept in fields that the spinner listeners update. When the button is pressed,
 * a background task refreshes the schedule data, builds an HTML schedule and passes it to the
 * schedule web view screen. On API levels above 10 the options menu only toggles a slide-in menu
 * fragment. On older levels its items either start another screen directly or first run a
 * route-list refresh task, with ActivityFlag deciding where that task navigates afterwards. Both
 * tasks share the outer dialog, dbnew and gvref fields.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Each DB lookup here is keyed by RouteTag, and the three current selections feed the schedule
 * request.
 */
public class QuebecTransitRouteDetailSelectionActivity extends Activity {
	
	/**
	 * Handed, together with a fresh DB utilities object, to every QuebecTransitFeedUtilities built
	 * by the two background tasks.
	 */
	private QuebecTransitGlobalVariables gvref;
	/**
	 * RouteName is only shown in the header and forwarded; RouteTag is the key for every database
	 * query and the schedule fetch.
	 */
	private String RouteName;
	private String RouteTag;
	/**
	 * The three Existing* fields hold the current spinner choices and are read on the worker
	 * thread by PrepareRouteDetailsSelectionData.
	 */
	private String ExistingDirection;
	private String ExistingScheduleClass;
	private String ExistingServiceClass;
	/**
	 * Each count comes from a separate count query and sizes the matching array, which is only
	 * allocated when the count is above zero.
	 */
	private int jDirectionCount;
	private String []jDirection;
	private int jServiceClassCount;
	private String []jServiceClass;
	private int jScheduleClassCount;
	private String []jScheduleClass;
    /**
     * Replaced with a new instance each time either background task runs.
     */
    private QuebecTransitDbUtilities dbnew;
	/**
	 * Shared by both tasks, so onPostExecute dismisses whichever dialog was created most recently.
	 */
	private ProgressDialog dialog;
	/**
	 * One position shared by all three spinner listeners; each selection overwrites it before
	 * indexing its own array.
	 */
	private int index;
	/**
	 * 0 goes to route selection, 1 to vehicle tracking and 2 to real-time route selection once
	 * PrepareRouteData finishes.
	 */
	private int ActivityFlag;
	private TextView routenametv;
	private Spinner routeDirectionSpinner;
	private Spinner routeServiceClassSpinner;
	private Spinner routeScheduleClassSpinner;
	private Button GetSchedulebt;
	
	
	public QuebecTransitRouteDetailSelectionActivity()
    {
	   gvref = new QuebecTransitGlobalVariables();
	   index = 0;
	   ActivityFlag = 0;
    }
    
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) 
	    {
	 	 super.onCreate(savedInstanceState);
	     setContentView(R.layout.routedetailselect_layout);
	     // Locks the screen to portrait, so configuration changes from rotation do not recreate
	     // the screen.
	     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	     getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	      
	     Intent i = getIntent();      
	       RouteName = i.getStringExtra("RouteName");
	       RouteTag = i.getStringExtra("RouteTag");
	       
	       routenametv = (TextView) findViewById(R.id.RouteNametextView);
	       routenametv.setText("Route Name : "+RouteName);
	       
	       
	    //Direction Spinner   
		   routeDirectionSpinner = (Spinner) findViewById(R.id.Routedirectionspinner);
		   
		    // The same helper is opened and closed around every query rather than held open for
		    // the whole method.
		    QuebecTransitDbUtilities dbobj = new QuebecTransitDbUtilities(this);
		    dbobj.open();
		    Cursor curdirectioncount = dbobj.getroutesscheduleDirectionCount(RouteTag);
		    // A new cursor sits before its first row, so it must be moved before getInt(0) reads
		    // the single count value.
		    curdirectioncount.moveToFirst();
		    jDirectionCount = curdirectioncount.getInt(0);
		    curdirectioncount.close();
			dbobj.close();
		    
		    // With a count of zero no adapter is set and jDirection stays unassigned.
		    if (jDirectionCount > 0)
		     {
		       dbobj.open();
		       Cursor curdirectionname = dbobj.getroutesscheduleDirection(RouteTag);
		       curdirectionname.moveToFirst();
		       jDirection = new String[jDirectionCount];
		       
		       // Reads exactly jDirectionCount rows; for example, a count of 2 copies rows 0 and
		       // 1, and any further rows in the cursor are ignored.
		       for(int i2=0; i2<jDirectionCount; i2++)
				{
					jDirection[i2] = curdirectionname.getString(0);					
					curdirectionname.moveToNext();
				}
		       curdirectionname.close();
			   dbobj.close();
			   
		       ArrayAdapter<String> directionadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, jDirection);
			   routeDirectionSpinner.setAdapter(directionadapter);
			   // index is still 0 here, so the default direction is the first entry.
			   ExistingDirection = jDirection[index];
		     }
		     routeDirectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		     {
		        public void onItemSelected(AdapterView<?> arg0, View arg1,
				int arg2, long arg3) 
		        {
		         // Runs once the spinner lays out and again on each user pick, replacing the
		         // default chosen in onCreate.
		         index = arg0.getSelectedItemPosition();
		         ExistingDirection = jDirection[index]; 
		        }
		       public void onNothingSelected(AdapterView<?> arg0) 
		       {
		       }
		     });
		    
		     
		  //Service Class Spinner     
			   routeServiceClassSpinner = (Spinner) findViewById(R.id.Routeserviceclassspinner);
			   
			    dbobj.open();
			    Cursor curserviceclasscount = dbobj.getroutesscheduleServiceClassCount(RouteTag);
			    curserviceclasscount.moveToFirst();
			    jServiceClassCount = curserviceclasscount.getInt(0);
			    curserviceclasscount.close();
			    dbobj.close();
			    
                if (jServiceClassCount > 0)
                {
                   dbobj.open();
                   Cursor curserviceclass = dbobj.getroutesscheduleServiceClass(RouteTag);
                   curserviceclass.moveToFirst();
			       jServiceClass = new String[jServiceClassCount];
			       
			       for(int j=0; j<jServiceClassCount; j++)
					{
						jServiceClass[j] = curserviceclass.getString(0);					
						curserviceclass.moveToNext();
					}
			       curserviceclass.close();
				   dbobj.close();
				   
				   ArrayAdapter<String> serviceclassadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, jServiceClass);
				   routeServiceClassSpinner.setAdapter(serviceclassadapter);
				   // No listener has fired yet during onCreate, so index is 0 and the first
				   // service class becomes the default.
				   ExistingServiceClass = jServiceClass[index];
                }
                routeServiceClassSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
                {
                	public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) 
			        {
			         // Writes the same shared index that the direction and schedule listeners use.
			         index = arg0.getSelectedItemPosition();
			         ExistingServiceClass = jServiceClass[index]; 
			        }
                   public void onNothingSelected(AdapterView<?> arg0) 
                   {
                   }
			    });
                
                
                
             //Schedule Class Spinner     
       			   routeScheduleClassSpinner = (Spinner) findViewById(R.id.Routescheduleclassspinner);
       			   
       			    dbobj.open();
       			    Cursor curscheduleclasscount = dbobj.getroutesscheduleClassCount(RouteTag);
       			    curscheduleclasscount.moveToFirst();
       			    jScheduleClassCount = curscheduleclasscount.getInt(0);
       			    curscheduleclasscount.close();
       			    dbobj.close();
       			    
                    if (jScheduleClassCount > 0)
                    {
                       dbobj.open();
                       Cursor curscheduleclass = dbobj.getroutesscheduleClass(RouteTag);
                       curscheduleclass.moveToFirst();
       			       jScheduleClass = new String[jScheduleClassCount];
       			       
       			       for(int k=0; k<jScheduleClassCount; k++)
       					{
       						jScheduleClass[k] = curscheduleclass.getString(0);					
       						curscheduleclass.moveToNext();
       					}
       			       curscheduleclass.close();
       				   dbobj.close();
       				   
       				   ArrayAdapter<String> scheduleclassadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, jScheduleClass);
       				   routeScheduleClassSpinner.setAdapter(scheduleclassadapter);
       				   // As with the other spinners, the default is the first schedule class.
       				   ExistingScheduleClass = jScheduleClass[index];
                    }
                    routeScheduleClassSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
                    {
                    	public void onItemSelected(AdapterView<?> arg0, View arg1,
    					int arg2, long arg3) 
    			        {
    			         index = arg0.getSelectedItemPosition();
    			         // ExistingScheduleClass follows the latest pick in this spinner only.
    			         ExistingScheduleClass = jScheduleClass[index]; 
    			        }
                       public void onNothingSelected(AdapterView<?> arg0) 
                       {
                       }
    			    });
                    
              //button to view calendar      
                    GetSchedulebt = (Button) findViewById(R.id.buttonroutedetailscalendar);
                    GetSchedulebt.setOnClickListener(new View.OnClickListener() 
           		 {
           		     public void onClick(View v)
           		     {
           		    	// A new task is made on every click, because an AsyncTask instance can be
           		    	// executed only once.
           		    	PrepareRouteDetailsSelectionData prdd = new PrepareRouteDetailsSelectionData(QuebecTransitRouteDetailSelectionActivity.this);
           			prdd.execute();
           		     }
           		  });
	  
	    }
	    
	    public void onResume()
		{
			super.onResume();
			
		}
		
		public void onPause()
		{
			super.onPause();
			
		}
		
		public void onDestroy() {
			super.onDestroy();
			// Calling finish here has no further effect, since the activity is already being
			// destroyed.
			finish();
			}
		
		@Override
		public void onStop() {
			
			super.onStop();
		}
	    
	    @Override
		public void onConfigurationChanged(Configuration newConfig) 
		{
	    	super.onConfigurationChanged(newConfig);
		}
		
		/**
		 * Above API level 10 a single Exit item is built in code and shown as an action; older
		 * levels inflate the menu resource instead.
		 */
		public boolean onCreateOptionsMenu(Menu menu) {
            super.onCreateOptionsMenu(menu);
            if(Build.VERSION.SDK_INT > 10)
            {
            	CreateMenu(menu);
            }
            else
            {
				MenuInflater inflater = getMenuInflater();
	            inflater.inflate(R.menu.actransit_menu, menu);
            }
	        return true;
          }
		
		
		private void CreateMenu(Menu menu)
		{
		        
		        // Added with group, id and order 0; MenuChoice does not check this id on newer
		        // levels.
		        MenuItem mnu_exit = menu.add(0,0,0,"Item_Exit");
		        {
		            mnu_exit.setIcon(R.drawable.menuicon);
		            mnu_exit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        }
		        
		        
		     
		}
	 
	public boolean onOptionsItemSelected(MenuItem item) 
		{
			
			return MenuChoice(item);
		}
		
		
		
		/**
		 * On API levels above 10, any menu item toggles the menu fragment and returns true. Below
		 * that, the switch matches resource ids, and unmatched ids return false.
		 */
		private boolean MenuChoice(final MenuItem item) {
			
			if(Build.VERSION.SDK_INT > 10)
	        {
				 
				 // When no fragment carries the tag the lookup yields null, the isVisible call
				 // throws, and the catch branch adds a fresh fragment.
				 QuebecTransitMenuFragmentActivity menufragment = (QuebecTransitMenuFragmentActivity) getFragmentManager().findFragmentByTag("MENU_FRAGMENT");
			   	 try
	               {
			        if(menufragment.isVisible())
			        {
			        FragmentManager fragmentManager = getFragmentManager();
			        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			        fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
			        // A visible menu fragment is removed with the slide animations, so a second
			        // press closes the menu.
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
	               catch(Exception e)
	               {
	            	 FragmentManager fragmentManager = getFragmentManager();
			         FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			         fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
			         QuebecTransitMenuFragmentActivity menufragmt = new QuebecTransitMenuFragmentActivity();
                     fragmentTransaction.add(android.R.id.content, menufragmt, "MENU_FRAGMENT");
			         fragmentTransaction.commit();
	               }
			   	 // Both the toggle and the catch branch end here, so the item switch below is
			   	 // never reached on these API levels.
			   	 return true;
				 
	        }
			
		    Intent i;
			switch(item.getItemId())
			{
				case R.id.exit:
					
					// Goes to the home screen, finishes this screen and then ends the whole
					// process with System.exit.
					Intent homeIntent = new Intent(Intent.ACTION_MAIN);
					homeIntent.addCategory(Intent.CATEGORY_HOME);
					homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(homeIntent);
					finish();
	                System.exit(0);

				     return true;
				case R.id.rtarrivals:
					// The flag must be set before execute so that onPostExecute picks the
					// real-time destination.
					ActivityFlag = 2;
					PrepareRouteData prdd = new PrepareRouteData(this);
					prdd.execute();
					return true;
				
				case R.id.routeschedule:
					ActivityFlag = 0;
					PrepareRouteData prod = new PrepareRouteData(this);
					prod.execute();
					return true;
					
					
					
				case R.id.vehicletracking:
					
					ActivityFlag = 1;
					PrepareRouteData pd = new PrepareRouteData(this);
					pd.execute();
					return true;
				
				case R.id.setproximityalert:
					 i = new Intent("com.solsavel.QuebecTransitSelectAlertLocationActivity");
					startActivity(i);
					finish();
					return true;
					
			    case R.id.viewfavorites:
	        	     // Unlike the neighbouring cases this does not call finish, so this screen
	        	     // stays on the back stack under the map.
	        	     i = new Intent("com.solsavel.QuebecTransitDisplayMapActivity");
	        		startActivity(i);
	        		return true;
					
				case R.id.managefavorites:
					 i = new Intent("com.solsavel.QuebecTransitManageFavoriteLocationsActivity");
					startActivity(i);
					finish();
					return true;
						
						
			}
	     
	    return false;
		}
	    
	    @Override
		public boolean onKeyDown(int keyCode, KeyEvent event)  
	    {
	      // Back opens the route selection screen and finishes this one instead of the default
	      // back behaviour; other keys fall through to the superclass.
	      if(keyCode == KeyEvent.KEYCODE_BACK)
	      {
	    	Intent i = new Intent("com.solsavel.QuebecTransitRouteSelectionActivity");
		    startActivity(i);
		    finish();
            return true;
	      }
		
	       return super.onKeyDown(keyCode, event);
	    }

	    
	    /**
	     * Refreshes the route list in the background, then opens the screen chosen by
	     * ActivityFlag, or shows a toast if the refresh threw.
	     */
	    private class PrepareRouteData extends AsyncTask<Void,Object,String>
		 {
			 /**
			  * Set to "Failure" when the refresh fails, so onPostExecute reports it and does not
			  * navigate.
			  */
			 private String task = "Success";
			 private QuebecTransitRouteDetailSelectionActivity activityref;
			 
			 
			 public PrepareRouteData(QuebecTransitRouteDetailSelectionActivity activityref)
			 {
				 this.activityref = activityref;
			 }

			@Override
			protected void onPreExecute()
			{
				// Writes the shared outer dialog field, replacing any dialog held there earlier.
				dialog = new ProgressDialog(activityref);
				dialog.setMessage("Loading Route List..Please Wait");
				dialog.show();
			}
			
			@Override
			protected String doInBackground(Void... params) {
				// Only an Exception marks the task as failed; any other Throwable is caught by the
				// outer block, and task stays "Success".
				try
				{
					try
					{
					dbnew = new QuebecTransitDbUtilities(QuebecTransitRouteDetailSelectionActivity.this);
					final QuebecTransitFeedUtilities pfu2 = new QuebecTransitFeedUtilities(dbnew, gvref);
					
					
					 // Called with a null argument using the fresh DB helper and gvref; its
					 // outcome is reported only through whether it throws.
					 pfu2.RoutesWrapper(null);
					
					} catch(Exception e)
					{
					 task = "Failure";
					 e.printStackTrace();
					}
				}catch(Throwable t){
					
				}
				
				return task;
			}
			@Override
			protected void onProgressUpdate(Object... values)
			{
				
				
			}
		
			@Override
			protected void onPostExecute(String result)
			{
				
					if(dialog.isShowing())
					{
					  dialog.dismiss();
					}
					// result is always the task string, so it is either "Success" or "Failure"
					// here.
					if (result.equals("Failure"))
					{
					 Toast.makeText(getApplicationContext(), "Failed to load route list", Toast.LENGTH_SHORT).show();
					 return;
					}
					
					// Any flag value other than 0, 1 or 2 only dismisses the dialog and leaves
					// this screen open.
					if (ActivityFlag == 0)
					{
					 Intent i = new Intent("com.solsavel.QuebecTransitRouteSelectionActivity");
					 startActivity(i);
					 finish();
					}
					else if (ActivityFlag == 1)
					{
						Intent i = new Intent("com.solsavel.QuebecTransitVehicleTrackActivity");
					    startActivity(i);
					    finish();
					}
					else if (ActivityFlag == 2)
					{
						Intent i = new Intent("com.solsavel.QuebecTransitRealTimeRouteSelectionActivity");
					    startActivity(i);
					    finish();
					}
			
			 }
		
			
		}
	    
	    
	    /**
	     * Fetches the schedule for the current route and selections, builds its HTML, then opens
	     * the web view screen with it.
	     */
	    private class PrepareRouteDetailsSelectionData extends AsyncTask<Void,Object,String>
		 {
			 /**
			  * Changed to "Failure" only when fetching or building throws an Exception.
			  */
			 private String task = "Success";
			 /**
			  * This stays null if the fetch or the HTML build throws; task is then "Failure" and
			  * the web view screen is not opened.
			  */
			 private String htmlcontent = null;
			 private QuebecTransitRouteDetailSelectionActivity activityref;
			 
			 
			 public PrepareRouteDetailsSelectionData(QuebecTransitRouteDetailSelectionActivity activityref)
			 {
				 this.activityref = activityref;
			 }

			@Override
			protected void onPreExecute()
			{
				dialog = new ProgressDialog(activityref);
				dialog.setMessage("Loading Schedule Calendar..Please Wait");
				dialog.show();
			}
			
			@Override
			protected String doInBackground(Void... params) {
				try
				{
					try
					{
					dbnew = new QuebecTransitDbUtilities(QuebecTransitRouteDetailSelectionActivity.this);
					final QuebecTransitFeedUtilities proutedetailsobj = new QuebecTransitFeedUtilities(dbnew, gvref);

					 // The schedule is fetched first and the HTML is built afterwards, using the
					 // same four selection values that the spinners last set.
					 proutedetailsobj.RoutesScheduleWrapper(RouteTag, ExistingDirection, ExistingServiceClass, ExistingScheduleClass);
					 htmlcontent = proutedetailsobj.Preparehtmlschedule(RouteName, RouteTag, ExistingDirection, ExistingServiceClass, ExistingScheduleClass);
					
					} catch(Exception e)
					{
					 task = "Failure";
					 e.printStackTrace();
					}
				}catch(Throwable t){
					
				}
				
				return task;
			}
			@Override
			protected void onProgressUpdate(Object... values)
			{
				
			}
		
			@Override
			protected void onPostExecute(String result)
			{
				
					// Dismisses the shared dialog before either showing the failure toast or
					// leaving the screen.
					if(dialog.isShowing())
					{
					  dialog.dismiss();
					}
					if (result.equals("Failure"))
					{
					 Toast.makeText(getApplicationContext(), "Failed to load schedule", Toast.LENGTH_SHORT).show();
					 return;
					}
					
					 // The HTML, route name and tag travel as extras; this screen is then
					 // finished, so back from the web view does not return here.
					 Intent i = new Intent("com.solsavel.QuebecTransitScheduleWebViewActivity");
					 i.putExtra("HTMLCalendar", htmlcontent);
					 i.putExtra("RouteName", RouteName);
					 i.putExtra("RouteTag", RouteTag);
					 startActivity(i);
					 finish();
					
			
			 }


			}
	    
	    
}
