package com.solsavel.quebectransit;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/*This class is the activity of the transit apps menu fragment. This fragment appears as soon as the menu icon in the transit
 * app's activities is clicked.
 * 
 */
public class QuebecTransitMenuFragmentActivity extends Fragment 
{
	
	private ProgressDialog dialog;
	private QuebecTransitDbUtilities dbnew;
	private TextView SelRoutes;
	private TextView ManageFavLoc;
	private TextView MapViewbt;
	private TextView ProximityAlert;
	private TextView RouteSchedules;
	private TextView VehicleTracking;
	private TextView Exit;
	/**
	 * Chooses the screen PrepareRouteData opens once loading ends: 0 for route schedules, 1 for
	 * vehicle tracking, 2 for real-time arrivals. Any other value opens nothing.
	 */
	private int ActivityFlag = 0;
	private QuebecTransitGlobalVariables gvref = new QuebecTransitGlobalVariables();
	
	
	
	
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
	      Bundle savedInstanceState) 
   	  {
		  
		  View v = inflater.inflate(R.layout.menufragment_layout, container, false);
		  
		    //Loads the route list and transfers control to Real Time Route Selection Activity
		    SelRoutes = (TextView)v.findViewById(R.id.realtimearrivaltextView);
	        SelRoutes.setOnClickListener(new View.OnClickListener() 
	        {     public void onClick(View v) 
	             {
	        	  // Set before execute so the finished task opens real-time route selection.
	        	  ActivityFlag = 2;
	        	  PrepareRouteData prd = new PrepareRouteData(QuebecTransitMenuFragmentActivity.this);
	        	  prd.execute();
	             }
	        });
	        
	        
	        
	        //Transfers control to Manage Favorite Location activity
	        ManageFavLoc = (TextView)v.findViewById(R.id.managefavoritelocationtextView);
	        ManageFavLoc.setOnClickListener(new View.OnClickListener() 
	        { public void onClick(View v) 
	             {
	        	      Intent i=new Intent ("com.solsavel.QuebecTransitManageFavoriteLocationsActivity");
		              startActivity(i);
		              // Finishing the host activity drops it from the back stack, so Back from the
		              // favorites screen does not return to it.
		              getActivity().finish();
	             }
	        });
	        
	        
	        
	        //Transfers Control to DisplayMap Activity
	        MapViewbt = (TextView)v.findViewById(R.id.viewfavoritelocationstextView);
	        MapViewbt.setOnClickListener(new View.OnClickListener() 
	        { public void onClick(View v) 
	             {
	        	      Intent i=new Intent ("com.solsavel.QuebecTransitDisplayMapActivity");
	        	      // The host activity is not finished here, so Back from the map returns to
	        	      // it.
	        	      startActivity(i);
	        	      
	             }
	        });
	        
	        
	        
	        
	        //Transfers control to Proximity Alert Activity
	        ProximityAlert = (TextView)v.findViewById(R.id.setproximityalerttextView);
	        ProximityAlert.setOnClickListener(new View.OnClickListener() 
	        { public void onClick(View v) 
	             {
	        	      Intent i=new Intent ("com.solsavel.QuebecTransitSelectAlertLocationActivity");
	        	      startActivity(i);
	        	      getActivity().finish();
	             }
	        });
	        
	        
	        
	        //Transfers control to Route Selection Activity for Route Schedules
	        RouteSchedules = (TextView)v.findViewById(R.id.routescheduletextView);
	        RouteSchedules.setOnClickListener(new View.OnClickListener() 
	        { public void onClick(View v) 
	             {
	        	 ActivityFlag = 0;
	        	  PrepareRouteData prd = new PrepareRouteData(QuebecTransitMenuFragmentActivity.this);
	        	  prd.execute();
	             }
	        });
	        
	        
	        //Transfers control to Vehicle Track Activity
	        VehicleTracking = (TextView)v.findViewById(R.id.vehicletrackingtextView);
	        VehicleTracking.setOnClickListener(new View.OnClickListener() 
	        { public void onClick(View v) 
	             {
	        	 ActivityFlag = 1;
	        	  PrepareRouteData pd = new PrepareRouteData(QuebecTransitMenuFragmentActivity.this);
	        	  pd.execute();
	             }
	        });
		  
	        //Returns to the home screen and exits the app
	        Exit = (TextView)v.findViewById(R.id.exittextView);
	        Exit.setOnClickListener(new View.OnClickListener() 
	        { public void onClick(View v) 
	             { 
	        	  Intent homeIntent = new Intent(Intent.ACTION_MAIN);
	        	  homeIntent.addCategory( Intent.CATEGORY_HOME );
	        	  homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	  startActivity(homeIntent);
	        	      getActivity().finish();
					  // The process ends right after finish(), so the home intent has to be
					  // started first.
					  System.exit(0);
	        	      
	             }
	        });
	        
	        
	  return v;
	  }

	public void onDestroy()
	{
		super.onDestroy();
		// A route list still loading must not keep its dialog on the host being destroyed.
		if(dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
	}
	
	public void onStop()
	{
		super.onStop();
	}
	
	
	
/* Loads the route list in the background and then opens the activity chosen by ActivityFlag */
private class PrepareRouteData extends AsyncTask<Void,Object, String>
{
	private QuebecTransitMenuFragmentActivity activityref;
	private String task = "Success";
	
	
	public PrepareRouteData( QuebecTransitMenuFragmentActivity activityref ) 
	{
		this.activityref = activityref;
    }
	
	protected void onPreExecute ()
	{
		// The dialog is kept on the fragment so onPostExecute can dismiss it. getActivity() needs
		// the fragment to still be attached at this point.
		this.activityref.dialog= new ProgressDialog (getActivity());
		this.activityref.dialog.setMessage("Loading Route List..Please Wait");
		this.activityref.dialog.show ();
			
	}
	
	protected String doInBackground(Void... params)  {
	// A failure while loading sets task to "Failure", so onPostExecute reports it and does not
	// navigate.
	try {
			 try 
             {
				    // This runs on the worker thread, so only the database and feed work belongs
				    // here, with no view access.
				    QuebecTransitMenuFragmentActivity.this.dbnew = new QuebecTransitDbUtilities(QuebecTransitMenuFragmentActivity.this.getActivity());
				    QuebecTransitFeedUtilities ftd = new QuebecTransitFeedUtilities(QuebecTransitMenuFragmentActivity.this.dbnew,QuebecTransitMenuFragmentActivity.this.gvref);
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
        protected void onPostExecute (String    result)
        {
        	
			if(activityref.dialog.isShowing())
			{
				activityref.dialog.dismiss();
			}		
			// The fragment is detached when its host was left or destroyed while loading.
			if(getActivity() == null)
			{
				return;
			}
			if(result.equals("Failure"))
			{
				Toast.makeText(getActivity(), "Failed to load route list", Toast.LENGTH_SHORT).show();
				return;
			}
		
			// The flag is read when loading finishes, not when the task started. A second menu
			// click before then changes where the user lands.
			if(ActivityFlag == 0 )
			{			 
			Intent i=new Intent ("com.solsavel.QuebecTransitRouteSelectionActivity");
            startActivity(i);
            getActivity().finish();
			}
			 else if(ActivityFlag == 1)
            {
            	Intent i=new Intent ("com.solsavel.QuebecTransitVehicleTrackActivity");
            	startActivity(i);
            	getActivity().finish(); 
            }
			 else if(ActivityFlag == 2)
	            {
				 	Intent i=new Intent ("com.solsavel.QuebecTransitRealTimeRouteSelectionActivity");
	            	startActivity(i);
	            	getActivity().finish(); 
	            }

        }
        
        }        
	
	
	
	
	
	

}	//end of class
