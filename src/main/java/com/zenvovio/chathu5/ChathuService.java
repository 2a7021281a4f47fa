/*
 * Runs as a started, not bound, service and holds static state shared across the app: the chat
 * connection, a worker thread reference and a single notification id. The static notification
 * helpers post through the live instance and do nothing while none exists. Every notification, the
 * foreground one included, uses notificationId, so each new one replaces the one shown before.
 * onStartCommand dispatches on the intent action: the foreground action promotes the service with
 * a notification that opens ChathuStartActivity, and the exit action stops it.
 */
package com.zenvovio.chathu5;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.zenvovio.chathu5.chat.ChatConnection;
import com.zenvovio.chathu5.util.Logger;

public class ChathuService extends Service{
	
	/**
	 * Set in onCreate, cleared in onDestroy. While it is null, the notification methods do nothing.
	 */
	private static ChathuService instance;
	public static Thread workerThread;
	public static int notificationId = 55;
	/**
	 * Shared connection, read directly by other screens such as the options screen; they check it
	 * for null before use.
	 */
	public static ChatConnection connection;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses binding, so the service runs only through startService intents.
		return null;
	}
	
	@Override 
    public void onCreate() 
    {
         Logger.logAll("chat5", "SERVICE CREATED");
         instance = this;
    }

     
    @Override 
    public void onDestroy() 
    {
         Logger.logAll("chat5", "SERVICE DESTROYED");
         instance = null;
    } 

     
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) { 
         handleCommand(intent); 
         // START_STICKY lets the system recreate the service after it is killed, possibly with a
         // null intent, which handleCommand ignores.
         return START_STICKY; 
    } 
    
	/**
	 * Shows a notification on the notification bar.
	 * 
	 * @param title
	 * @param text
	 */
	public static void showNotification(String title, String text) {
		if (instance != null) {
			// The large icon is decoded on every call and scaled to 128x128 without filtering.
			Bitmap largeImage = BitmapFactory
					.decodeResource(instance.getResources(),
							R.drawable.icon);
			
			// Title and text go through Html.fromHtml, so callers may pass simple markup.
			NotificationCompat.Builder builder =
			        new NotificationCompat.Builder(instance)
			        .setSmallIcon(R.drawable.icon_noti)
			        .setLargeIcon(
                                Bitmap.createScaledBitmap(largeImage, 128, 128,
                                        false))
                    .setContentTitle(
                            Html.fromHtml(title)
                    )
                    .setContentText(
                            Html.fromHtml(text)
                    )
			        .setLights(Color.BLUE, 4000, 100);
			
			// Creates an explicit intent for an Activity in your app
			Intent resultIntent = new Intent(instance, ChathuStartActivity.class);
			// These flags bring an existing ChathuStartActivity to the front instead of stacking a
			// new copy.
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras with the latest ones.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(instance, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			builder.setContentIntent(resultPendingIntent);
			NotificationManager mNotificationManager =
			    (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
			// notificationId allows you to update the notification later on.
			mNotificationManager.notify(notificationId, builder.build());

		}
	}
	
	/**
	 * Like showNotification, but with a green light, optional vibration and sound, and the log
	 * name attached so the start screen can tell which conversation to open.
	 */
	public static void showMessageNotification(String title, String text, String logName, boolean vibrate, boolean playSound) {
		if (instance != null) {
			Bitmap largeImage = BitmapFactory
					.decodeResource(instance.getResources(),
							R.drawable.icon);
			
			NotificationCompat.Builder builder =
			        new NotificationCompat.Builder(instance)
			        .setSmallIcon(R.drawable.icon_noti)
			        .setLargeIcon(
                                Bitmap.createScaledBitmap(largeImage, 128, 128,
                                        false))
                    .setContentTitle(
                            Html.fromHtml(title)
                    )
                    .setContentText(
                            Html.fromHtml(text)
                    )
			        .setLights(Color.GREEN, 4000, 100);
			
			// The pattern waits 500 ms, vibrates 500 ms, then pauses 500 ms.
			if(vibrate)
				builder.setVibrate(new long[] { 500, 500, 500});
			
			if(playSound)
				builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			
			// Creates an explicit intent for an Activity in your app
			Intent resultIntent = new Intent(instance, ChathuStartActivity.class);
			// Because the PendingIntent is shared and updated, a tap opens the log name from the
			// most recent message notification.
			resultIntent.putExtra("privid", logName);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			
			PendingIntent resultPendingIntent = PendingIntent.getActivity(instance, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			builder.setContentIntent(resultPendingIntent);
			NotificationManager mNotificationManager =
			    (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
			// notificationId allows you to update the notification later on.
			mNotificationManager.notify(notificationId, builder.build());

		}
	}
	
	/**
	 * Shows an alert notification with message on the notification bar.
	 * 
	 * @param title
	 */
	public static void showAlertNotification(String title, String text, String logName) {
		// An alert is a message notification with both vibration and sound forced on.
		showMessageNotification(title, text, logName, true, true);
	}
	
	/**
	 * Uses instance safely here because onCreate, which sets it, always runs before
	 * onStartCommand.
	 */
	void handleCommand(Intent intent) { 
        if (intent != null) { 
             String action = intent.getAction(); 

             if ("com.zenvovio.chathu.FOREGROUND".equals(action)) { 
                  String text = (String) getText(R.string.foreground_service_started); 

                  NotificationCompat.Builder builder =
  			        new NotificationCompat.Builder(instance)
  			        .setSmallIcon(R.drawable.icon)
  			        .setContentTitle(
  			        		Html.fromHtml("Chat5")
  			        )
  			        .setContentText(
  			        		Html.fromHtml(text)
  			        )
  			        .setLights(Color.BLUE, 4000, 100)
  			        .setTicker(
  			        		Html.fromHtml(text)
  			        );
  			        
  			        // Creates an explicit intent for an Activity in your app
  			        Intent resultIntent = new Intent(instance, ChathuStartActivity.class);
  					resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
  	                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                  
                  PendingIntent resultPendingIntent = PendingIntent.getActivity(instance, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                  
                  builder.setContentIntent(resultPendingIntent);
                  
                  // Promotes the service to the foreground under the shared id, so later notify
                  // calls replace this notification.
                  startForeground(notificationId, builder.build()); 
             } 
             else if ("com.zenvovio.chathu.EXIT".equals(action)) { 
                  // The service is stopped and then stopForeground(true) removes its foreground
                  // notification.
                  stopSelf();
                  stopForeground(true);
             } 
        } 
   } 

}
