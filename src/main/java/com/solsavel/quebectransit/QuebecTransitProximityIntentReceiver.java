/*
 * Handles the broadcast that a proximity alert set in QuebecTransitProximityAlertActivity sends.
 * When the extra says the device entered the region, it shows a notification naming the stop,
 * built in a way that depends on the API level, and deletes the stored alert row by its id.
 * Whether entering or leaving, it then rebuilds the PendingIntent that registered the alert and
 * removes the alert from LocationManager, so the first broadcast for an alert is also its last.
 */
package com.solsavel.quebectransit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class QuebecTransitProximityIntentReceiver extends BroadcastReceiver 
{
	/*Location manager variables*/
	private LocationManager lm;
	private NotificationManager notificationManager;
	private Notification upcomingreminderNotification;
	private int NOTIFICATION_ID;
	private String stopname;
	@Override
	public void onReceive(Context context, Intent intent)
	{
			
			// LocationManager sets this boolean to true on entering and false on leaving; a
			// missing extra reads as false and skips the notification.
			String key = LocationManager.KEY_PROXIMITY_ENTERING;
			boolean entering = intent.getBooleanExtra(key, false);
			this.stopname = intent.getStringExtra("StopName");
			// The id stored when the alert was saved; 60000 is used only when the extra is
			// missing.
			int notifid = intent.getIntExtra("proximityid", 60000);
			// Alert id 7 gives notification id 113007, and a missing id gives 173000, so different
			// alerts post separate notifications.
			this.NOTIFICATION_ID =  113000 + notifid;
			
			QuebecTransitDbUtilities dbnew = new QuebecTransitDbUtilities (context);
		    
			if (entering) // entering the region
			{
				
	    		    
	    		    /*This portion of the code creates the notification telling the user
	    		     * that the stop is near, and deletes the stored alert. */
	    		   	String title = "Quebec Transit";
					String shorttext = "Proximity Alert. You are near Stop :"+" "+ stopname;
					
					notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// There are four branches. Below API 11 and on API 14–15 the code uses
					// NotificationCompat, API 16 and up use Notification.Builder with
					// BigTextStyle, and API 11–13 reach the last branch, which sets fields on a
					// bare Notification. Each branch then adds the same sound, vibration, light
					// and auto-cancel settings.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
					{
						NotificationCompat.Builder mBuilder =
				                 new NotificationCompat.Builder(context);
					upcomingreminderNotification = mBuilder
					.setContentTitle(title)
							.setContentText(shorttext)
							.setSmallIcon(R.drawable.ic_bus).build();
								
						upcomingreminderNotification.defaults |= Notification.DEFAULT_SOUND; // play default sound
						upcomingreminderNotification.flags |= Notification.FLAG_AUTO_CANCEL;
						upcomingreminderNotification.flags |= Notification.FLAG_SHOW_LIGHTS; 
						upcomingreminderNotification.defaults |= Notification.DEFAULT_VIBRATE;
						upcomingreminderNotification.defaults |= Notification.DEFAULT_LIGHTS;
						// A white LED blinks 1.5 s on and 1.5 s off; FLAG_SHOW_LIGHTS set above
						// makes these values apply.
						upcomingreminderNotification.ledARGB = context.getResources().getColor(R.color.white);
						upcomingreminderNotification.ledOnMS = 1500; //Set led blink
						upcomingreminderNotification.ledOffMS = 1500;
						notificationManager.notify(NOTIFICATION_ID, upcomingreminderNotification );
						// The row is deleted only after notify and only on entering; a leaving
						// broadcast keeps it.
						dbnew.deleteProximityAlert(notifid);
					}
					else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
					{
						NotificationCompat.Builder mBuilder =
				                 new NotificationCompat.Builder(context);
					upcomingreminderNotification = mBuilder
					.setContentTitle(title)
							.setContentText(shorttext)
							.setSmallIcon(R.drawable.ic_bus).build();
								
						upcomingreminderNotification.defaults |= Notification.DEFAULT_SOUND; // play default sound
						upcomingreminderNotification.flags |= Notification.FLAG_AUTO_CANCEL;
						upcomingreminderNotification.flags |= Notification.FLAG_SHOW_LIGHTS; 
						upcomingreminderNotification.defaults |= Notification.DEFAULT_VIBRATE;
						upcomingreminderNotification.defaults |= Notification.DEFAULT_LIGHTS;
						upcomingreminderNotification.ledARGB = context.getResources().getColor(R.color.white);
						upcomingreminderNotification.ledOnMS = 1500; //Set led blink
						upcomingreminderNotification.ledOffMS = 1500;
						notificationManager.notify(NOTIFICATION_ID, upcomingreminderNotification );
						dbnew.deleteProximityAlert(notifid);
					}
					else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					{
					// No setContentText here; the text reaches the notification only through
					// BigTextStyle.
					upcomingreminderNotification = new Notification.Builder(context)
					.setContentTitle(title)
							.setSmallIcon(R.drawable.ic_bus)
							.setStyle(new Notification.BigTextStyle().bigText(shorttext)).build();
								
						upcomingreminderNotification.defaults |= Notification.DEFAULT_SOUND; // play default sound
						upcomingreminderNotification.flags |= Notification.FLAG_AUTO_CANCEL;
						upcomingreminderNotification.flags |= Notification.FLAG_SHOW_LIGHTS; 
						upcomingreminderNotification.defaults |= Notification.DEFAULT_VIBRATE;
						upcomingreminderNotification.defaults |= Notification.DEFAULT_LIGHTS;
						upcomingreminderNotification.ledARGB = context.getResources().getColor(R.color.white);
						upcomingreminderNotification.ledOnMS = 1500; //Set led blink
						upcomingreminderNotification.ledOffMS = 1500;
						notificationManager.notify(NOTIFICATION_ID, upcomingreminderNotification );
						dbnew.deleteProximityAlert(notifid);
					}
					else
					{
						upcomingreminderNotification = new Notification ();
						// Passes a null content intent; the builder branches set no content intent
						// either.
						upcomingreminderNotification.setLatestEventInfo(context, title, shorttext, null);
						upcomingreminderNotification.icon = R.drawable.ic_bus;
						upcomingreminderNotification.defaults |= Notification.DEFAULT_SOUND; // play default sound
						upcomingreminderNotification.flags |= Notification.FLAG_AUTO_CANCEL;
						upcomingreminderNotification.flags |= Notification.FLAG_SHOW_LIGHTS; 
						upcomingreminderNotification.defaults |= Notification.DEFAULT_VIBRATE;
						upcomingreminderNotification.defaults |= Notification.DEFAULT_LIGHTS;
						upcomingreminderNotification.ledARGB = context.getResources().getColor(R.color.white);
						upcomingreminderNotification.ledOnMS = 1500; //Set led blink
						upcomingreminderNotification.ledOffMS = 1500;
						notificationManager.notify(NOTIFICATION_ID, upcomingreminderNotification );
						dbnew.deleteProximityAlert(notifid);
					}
			}
		// Runs for both entering and leaving broadcasts.
		try 
		{
		
			lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			
			//Removes the proximity alert that fired this broadcast
			Intent i = new Intent("com.solsavel.QuebecTransitProximityIntentReceiver");
	        i.putExtra("StopName", this.stopname);
	        i.putExtra("proximityid", notifid);
	        // Must match the activity's PendingIntent in action and request code (notifid) for
	        // removeProximityAlert to find the alert. Extras take no part in that match, and
	        // FLAG_UPDATE_CURRENT only refreshes them.
	        PendingIntent proximityIntent = PendingIntent.getBroadcast(context, notifid, i,PendingIntent.FLAG_UPDATE_CURRENT);
	       
			lm.removeProximityAlert(proximityIntent);
			
		} 
		catch (Exception e) 
		{
			// A failure here is only logged, so the notification and row deletion above still
			// stand.
			e.printStackTrace();
		}
	}
}
