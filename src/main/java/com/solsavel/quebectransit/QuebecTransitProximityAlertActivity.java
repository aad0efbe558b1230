/*
 * Lets the user set a proximity alert around one bus stop whose name and coordinates arrive as
 * intent extras, and moves to other screens from there. Pressing save parses the typed radius,
 * registers a location listener, stores a row for the stop, reads back its id, and gives
 * LocationManager a broadcast PendingIntent keyed by that id, which
 * QuebecTransitProximityIntentReceiver later receives. The ActivityFlag extra decides where the
 * back key returns, but the menu handlers overwrite that same field before starting
 * PrepareRouteData, which reads it when loading ends to choose the next screen. Above API 10 the
 * menu icon toggles the shared menu fragment; older devices get an inflated options menu instead.
 */
package com.solsavel.quebectransit;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/* This class is the activity invoked when the users keys in the radius, and presses
 * the save button to set the Proximity Alerts for the particular stop */
public class QuebecTransitProximityAlertActivity extends Activity
{
	
	
	    
	    /* Activity variable*/
	    private float klat;
	    /**
	     * The stop's coordinates in degrees, together with klat above; both read as 0 when the
	     * caller omits the extra, and both go straight into addProximityAlert.
	     */
	    private float klon;
	    private int kpid;
	    private String kstopname;
	    /**
	     * Id read back from the database after each save; it serves as the PendingIntent request
	     * code and the "proximityid" extra, and the receiver uses it to delete the row and derive
	     * its notification id.
	     */
	    private int proximitynotificationid;
	    
	    /*Location manager variables*/
		private LocationManager lm;
		private String ServiceProvider;
		private Criteria criteria;
		private MyLocationListener locationListener;
		
		
		/*UI Layout variables*/
		private EditText Radiuset;
		private Button savebt;
		
		
		
		/**
		 * Owned by PrepareRouteData, which creates and shows it in onPreExecute and dismisses it
		 * in onPostExecute.
		 */
		private ProgressDialog dialog;
		/**
		 * Assigned by PrepareRouteData's background work; setProximityAlert uses its own local
		 * helper instead.
		 */
		private QuebecTransitDbUtilities dbnew;
		
        /**
         * Passed with the database helper to QuebecTransitFeedUtilities when the route list loads.
         */
        private QuebecTransitGlobalVariables gvref = new QuebecTransitGlobalVariables();
		
		/* Variables for transferring control back to the calling activity
		 * when the back key is pressed in this activity. */
	    private String FavQuery;
	    /**
	     * These extras are read back only by onKeyDown, which forwards them to the previous
	     * screen; each is null when the caller did not send it.
	     */
	    private String StopQuery;
	    private String radiusetvalue;
	    private String RouteTag;
		private String RouteName;
		private String RouteDirection;
		/**
		 * Has two meanings. Set from the intent, with 0 as default, it names the previous screen
		 * for the back key. Menu choices then rewrite it to 2, 0 or 1 to pick PrepareRouteData's
		 * destination, and after that the back key follows the new value.
		 */
		private int ActivityFlag;
		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.proximityalert_layout);
        
        // Locks the screen to portrait and keeps it on; onConfigurationChanged below only passes
        // changes to the superclass.
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);             
        getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        
        /*Reads the input parameters from the calling activity */
        this.FavQuery = getIntent().getStringExtra("BrowseFavQuery");
		this.kstopname = getIntent().getStringExtra("StopName");
		this.klat = getIntent().getFloatExtra("Latitude", 0);
		this.klon = getIntent().getFloatExtra("Longitude", 0);
		this.kpid = getIntent().getIntExtra("PKID", 0);
		// A missing extra reads as 0, so the back key then returns to the alert-location list.
		this.ActivityFlag = getIntent().getIntExtra("ActivityFlag", 0);
		this.RouteTag = getIntent().getStringExtra("RouteTag");
		this.RouteName = getIntent().getStringExtra("RouteName");
		this.RouteDirection = getIntent().getStringExtra("RouteDirection");
		this.StopQuery = getIntent().getStringExtra("BrowseStopQuery");
		
		
		/* UI Initialization */
		Radiuset = (EditText) findViewById(R.id.paradiusedittext);
		savebt = (Button)findViewById(R.id.pasavebutton);
		// Each press repeats the whole save in setProximityAlert, including a new database insert.
		savebt.setOnClickListener(new View.OnClickListener() 
	      {
	         public void onClick(View v) 
	         {
	        	 setProximityAlert();
	           }
	           });
		
		
	}
	
	/**
	 * Validates the radius, then registers the alert. Any exception between parsing and
	 * addProximityAlert ends in the single failure toast, and steps already done, such as the
	 * inserted row, stay as they are.
	 */
	private void setProximityAlert()
	{
		this.radiusetvalue = Radiuset.getText().toString();
		// An empty field shows the "Please enter a radius" toast. Whitespace is not trimmed, so "
		// " passes this check and then fails in parseInt.
		if(this.radiusetvalue != null && !this.radiusetvalue.equalsIgnoreCase(""))
		{
			
			try
				{
				 
		
				             // The radius is in whole metres: "150" gives 150, while "12.5", "-"
				             // or a value beyond int range throws NumberFormatException and ends
				             // in the failure toast.
				             int radiusinint = Integer.parseInt(this.radiusetvalue);
				         
				             lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				             if(locationListener == null) locationListener = new MyLocationListener();
				             
				             // Asks for a fine-accuracy, low-power provider that needs no
				             // altitude, bearing or speed and may incur cost.
				             criteria = new Criteria();
						
				       	     criteria.setAccuracy (Criteria.ACCURACY_FINE);                	    
				             criteria.setPowerRequirement(Criteria.POWER_LOW);
				                       	
				       	     criteria.setAltitudeRequired (false);
				       	     criteria.setBearingRequired (false);
				       	     criteria.setSpeedRequired (false);
				       	     criteria.setCostAllowed (true); 
				                       	  
				       	     // Passing true limits the choice to enabled providers. When none
				       	     // qualifies the result is null, the next call throws, and nothing is
				       	     // stored.
				       	     ServiceProvider = lm.getBestProvider(criteria, true);
				             // Updates arrive at most every 60000 ms (one minute) or every 10 m.
				             // The listener ignores every fix; the same one is registered on each
				             // press, and onDestroy removes it.
				             lm.requestLocationUpdates(ServiceProvider,60000, 10, locationListener);
				             
				             //Insert Values of the proximitylert in database and get the maxid
				             
				             QuebecTransitDbUtilities dbnew = new QuebecTransitDbUtilities(this);
				            
				             
				             // The row is written before its id is read back below; the receiver
				             // deletes it by that id when the stop is entered.
				             dbnew.insertProximityAlertRow(kstopname);
				             
				             
				             
				             
				             
				             // The first column of the cursor's first row becomes the alert id.
				             // The helper is opened only for this query and closed right after.
				             dbnew.open();
				             Cursor curmaxid = dbnew.getmaxidProximityAlert();
				             curmaxid.moveToFirst();
				             proximitynotificationid = curmaxid.getInt(0);
				             curmaxid.close();
				             dbnew.close();
				             
				             // The same action string that the receiver rebuilds. The extras carry
				             // the stop name for the notification text and the id for cleanup.
				             Intent intent = new Intent("com.solsavel.QuebecTransitProximityIntentReceiver");
				             intent.putExtra("StopName", this.kstopname);
				             intent.putExtra("proximityid", this.proximitynotificationid);
				             
				             // The receiver rebuilds this intent, with the same action and the alert's
				             // id as request code, to remove the alert. Keep both in step.
				             PendingIntent proximityIntent = PendingIntent.getBroadcast(this, this.proximitynotificationid, intent,PendingIntent.FLAG_UPDATE_CURRENT);
				             // Expiry is 4 * 60 * 60 * 1000 = 14,400,000 ms, and the int radius
				             // widens to float metres. LocationManager fires the broadcast on
				             // entering and on leaving the circle.
				             lm.addProximityAlert(klat, klon, radiusinint, 4 * 60 * 60 * 1000, proximityIntent); // expires after 4 hours 
				             Toast.makeText(getApplicationContext(), "Proximity Alert successfully set for Stop : "+ this.kstopname,Toast.LENGTH_LONG).show();
				
				            
				            
				             
				        
			     } 
			        catch (Exception e) 
			        {
			        	Toast.makeText(getApplicationContext(), "Failed to set proximity alert", Toast.LENGTH_SHORT).show();
			        e.printStackTrace();
			}
			
		}
	 else
	 {
		Toast.makeText(getApplicationContext(), "Please enter a radius", Toast.LENGTH_SHORT).show();
	 }
					
	}


	@Override
	public void onResume ()
	{
		super.onResume ();
	}
   
	@Override
	public void onPause ()
	{     
		super.onPause ();
	}

	/**
	 * Location updates exist only once a save has set lm. Proximity alerts are not removed here,
	 * so they outlive the activity until they fire or expire.
	 */
	public void onDestroy()
	{
		super.onDestroy();
		if(lm != null) lm.removeUpdates(locationListener);
		this.finish();
			    
	}
	
	public void onStop()
	{
		super.onStop();
		
				
	}
	
	 //This is used for detecting orientation changes
	 public void onConfigurationChanged(Configuration newConfig) 
	 {
	    super.onConfigurationChanged(newConfig);
	 }

	 
	 /**
	  * Above API 10 a single item, id 0 and titled "Item_Exit", shows the menu icon in the action
	  * bar at all times. Older versions inflate actransit_menu, whose ids MenuChoice switches on.
	  */
	 public boolean onCreateOptionsMenu(Menu menu)
	    {
	    	super.onCreateOptionsMenu(menu);
	    	if (Build.VERSION.SDK_INT > 10) { CreateMenu (menu); }
	    	else {
	    		MenuInflater inflater = getMenuInflater();
	            inflater.inflate(R.menu.actransit_menu,menu);
	    	}
	        return true;
	    }
	    
	
	    private void CreateMenu (Menu menu)
	    {
	    	   MenuItem mnu_exit = menu.add(0, 0, 0, "Item_Exit");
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
	     * Above API 10 any item toggles the menu fragment and is reported as handled; otherwise
	     * the inflated item ids choose the action.
	     */
	    private boolean MenuChoice(MenuItem item)
	     {
	     	 if (Build.VERSION.SDK_INT > 10 )
	     	  { 
	     		 
	     		 
	     		 // The tag matches the add calls below; the lookup gives null when no menu
	     		 // fragment has been added yet.
	     		 QuebecTransitMenuFragmentActivity menufragment = (QuebecTransitMenuFragmentActivity)getFragmentManager().findFragmentByTag("MENU_FRAGMENT");
	    		 
	     		
	     		  //Toggles the menu fragment; when it does not exist yet, it is added
	     		  try
	     		  {
	     		  // A null fragment throws NullPointerException here, and the catch adds a fresh
	     		  // one. A visible fragment is removed, and an existing invisible one leads to a
	     		  // second fragment being added under the same tag.
	     		  if(menufragment.isVisible())
	    		  {
	    			    FragmentManager fragmentManager = getFragmentManager();
	    				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    				fragmentTransaction.setCustomAnimations(R.anim.slide_in_left,R.anim.slide_out_right);
	    				
	    				fragmentTransaction.remove(menufragment);
	    			    fragmentTransaction.commit();	 
	    		  }
	    		  
	    		  else
	    		  {
	    			  FragmentManager fragmentManager = getFragmentManager();
		    		  FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    			  fragmentTransaction.setCustomAnimations(R.anim.slide_in_left,R.anim.slide_out_right);
	    			  QuebecTransitMenuFragmentActivity menufragmt = new QuebecTransitMenuFragmentActivity();
	    			  // Adding to android.R.id.content lays the menu over the whole activity
	    			  // content.
	    			  fragmentTransaction.add(android.R.id.content, menufragmt, "MENU_FRAGMENT");
	    			  fragmentTransaction.commit();
	    			  
	    		  } 
	     		  }
	     		  catch(Exception e )
	    		  {
	     			  FragmentManager fragmentManager = getFragmentManager();
	    			  FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    			  fragmentTransaction.setCustomAnimations(R.anim.slide_in_left,R.anim.slide_out_right);
	    			  
	    			  QuebecTransitMenuFragmentActivity menufragmt = new QuebecTransitMenuFragmentActivity();
	    			  fragmentTransaction.add(android.R.id.content, menufragmt, "MENU_FRAGMENT");
	    		      fragmentTransaction.commit();	 
	    		  }
	 			  
	     		  
	     		  
	     	return true;
	     	}
	    	else
		    	  switch (item.getItemId()) 
		    	   {
	                    // The three route-list entries share PrepareRouteData and differ only in
	                    // the flag: 2 for real-time arrivals, 0 for schedules, 1 for vehicle
	                    // tracking.
	                    case R.id.rtarrivals:
	                    		this.ActivityFlag = 2;
							  PrepareRouteData prdd = new PrepareRouteData(QuebecTransitProximityAlertActivity.this);
							  prdd.execute();
	             				  
					           return true;
	           
		    		case R.id.managefavorites:
		    			       //transfer control to Manage Location Activity
		                       Intent i=new Intent ("com.solsavel.QuebecTransitManageFavoriteLocationsActivity");
		                       startActivity(i);
		                       finish();
		                       return true;
		                       
		                       
		            // Unlike the other navigation entries, this one keeps the activity open, so
		            // the back key returns here.
		            case R.id.viewfavorites:
		            		   Intent a=new Intent ("com.solsavel.QuebecTransitDisplayMapActivity");
		            		   startActivity(a);
			                   return true;
			                       
			         case R.id.setproximityalert:
		            		   Intent b=new Intent ("com.solsavel.QuebecTransitSelectAlertLocationActivity");
		            		   startActivity(b);
		            		   finish();
			                   return true;
			                   
			         case R.id.routeschedule:
			        	 this.ActivityFlag = 0;
						  PrepareRouteData prod = new PrepareRouteData(QuebecTransitProximityAlertActivity.this);
						  prod.execute();
						  return true;
		                      
		                    
		                 
		             case R.id.vehicletracking:
		 					this.ActivityFlag = 1;
		 					PrepareRouteData pd = new PrepareRouteData(QuebecTransitProximityAlertActivity.this);
		 					pd.execute();
		 					return true;
		                    
		             // Sends the user to the home screen, finishes, and ends the process with
		             // System.exit(0), so the return after it does not run.
		             case R.id.exit:
		            	 Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		        		 homeIntent.addCategory( Intent.CATEGORY_HOME );
		        		 homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        		 startActivity(homeIntent);
		 	        	 finish();
		 				 System.exit(0);
		                 return true;
		                
		                 // Unknown ids fall through to return false, leaving them to the
		                 // framework.
		                 default:  break;
			             }
	        
	        return false;
	     }
	    
	    
	    
	    /**
	     * Only the back key is intercepted. It is always consumed with true, even when
	     * ActivityFlag is neither 0 nor 1, and in that case nothing happens. Other keys go to the
	     * superclass.
	     */
	    public boolean onKeyDown(int keyCode, KeyEvent event)
	    {
	    	 boolean exiting = true;
	    	 if (keyCode == KeyEvent.KEYCODE_BACK)
	    	 {
	    		 if(this.ActivityFlag == 0)
				 {
	    		  // Returns to the alert-location list with the query the user was browsing.
	    		  Intent i = new Intent ("com.solsavel.QuebecTransitSelectAlertLocationActivity");
		    	  
		    	  i.putExtra("BrowseFavQuery",this.FavQuery);  
		    	  startActivity (i);     
		              
		          finish(); 
				 }
	    		 else if(this.ActivityFlag == 1)
				 {
					 // Returns to the stop list for the same route, passing back the query, tag,
					 // name and direction that came in.
					 Intent i = new Intent ("com.solsavel.QuebecTransitLoadStopsActivity");  
			  	     i.putExtra("BrowseStopQuery",this.StopQuery);
			  	     i.putExtra("RouteTag",this.RouteTag);
			  	     i.putExtra("RouteName",this.RouteName);
			  	     i.putExtra("RouteDirection",this.RouteDirection);
			  	     startActivity (i);     
	                 finish(); 
				 }
	    		 
	    		
	    		 
	    	 } 
	    	 else
		     {
	    		 exiting =  super.onKeyDown(keyCode, event);
		     }
	    	 
	    	 return exiting;
	    } 
	    
	    
	    
	    private class MyLocationListener implements LocationListener
		  {
			public void onLocationChanged(Location loc)
				{
				   //do nothing here as no need.
				}

				public void onProviderDisabled(String provider)
				{
				  //do nothing here as no need.
				}

				public void onProviderEnabled(String provider)
				{
				   //do nothing here as no need.
				}

				public void onStatusChanged(String provider, int status, Bundle extras)
				{
					    //do nothing here as no need.
				}
		  }
	    
	    
	    /* Loads the route list in the background and then opens the activity chosen by ActivityFlag */
	    private class PrepareRouteData extends AsyncTask<Void,Object, String>
		{
			/**
			 * The same activity instance, passed in by each caller; the dialog is stored on it.
			 */
			private QuebecTransitProximityAlertActivity activityref;
			private String task = "Success";
			
			
			public PrepareRouteData( QuebecTransitProximityAlertActivity activityref ) 
			{
				this.activityref = activityref;
		    }
			
			protected void onPreExecute ()
			{
				// Runs on the UI thread before doInBackground, so the dialog is shown before
				// loading starts.
				activityref.dialog= new ProgressDialog (activityref);
				 activityref.dialog.setMessage("Loading Route List..Please Wait");
				 activityref.dialog.show ();
					
			}
			
			/**
			 * Runs off the UI thread. Any Exception from building the helpers or from
			 * RoutesWrapper(null) turns the result into "Failure", which onPostExecute reports
			 * with a toast instead of navigating.
			 */
			protected String doInBackground(Void... params)  {
			try {
					 try 
		             {
						    // Replaces the activity's dbnew field on every run.
						    QuebecTransitProximityAlertActivity.this.dbnew = new QuebecTransitDbUtilities(QuebecTransitProximityAlertActivity.this);
						    QuebecTransitFeedUtilities ftd = new QuebecTransitFeedUtilities(QuebecTransitProximityAlertActivity.this.dbnew,QuebecTransitProximityAlertActivity.this.gvref);
						    ftd.RoutesWrapper(null);
					    
				     } 
		             catch (Exception e) 
		             {
						        task = "Failure";
						        e.printStackTrace();
						        
					 }
				             
			}
		    catch (Throwable e)
		    {
						

			}
			
			return task;
			}
		        
		        protected void onProgressUpdate (Object ...    values) {
		        }
		        /**
		         * Runs on the UI thread. The dialog is dismissed first, so it never stays up after
		         * a failure or after navigating.
		         */
		        protected void onPostExecute (String    result)
		        {
		        	
					if(activityref.dialog.isShowing())
					{
						activityref.dialog.dismiss();
						
					}		
					if(result.equals("Failure"))
					{
						Toast.makeText(getApplicationContext(), "Failed to load route list", Toast.LENGTH_SHORT).show();
						return;
					}
					
				
					// Reads the outer ActivityFlag as the last menu choice left it. Each branch
					// starts its screen and finishes this activity; any other value leaves the
					// user here.
					if(ActivityFlag == 0 )
					{			 
					Intent i=new Intent ("com.solsavel.QuebecTransitRouteSelectionActivity");
		            startActivity(i);
		            finish();
					}
					 else if(ActivityFlag == 1)
		            {
		            	Intent i=new Intent ("com.solsavel.QuebecTransitVehicleTrackActivity");
		            	startActivity(i);
		            	finish(); 
		            }
					 else if(ActivityFlag == 2)
			            {
						 Intent i=new Intent ("com.solsavel.QuebecTransitRealTimeRouteSelectionActivity");
			            	startActivity(i);
			            	finish(); 
			            }

		        }
		        
		        }        
			

	    

  }
