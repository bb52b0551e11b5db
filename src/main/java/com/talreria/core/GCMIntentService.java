/*
 * Handles Google Cloud Messaging callbacks: each registration, deletion and error callback shows a
 * localized status string through CommonUtilities.displayMessage, and onMessage also passes the
 * push intent to generateNotification. That method reads the alert text and a target URL from the
 * extras and derives a content id from the URL. It then saves a model Notification record and
 * posts a system notification that launches an activity carrying that id. The last URL, the
 * registration id and the random source are static, so every instance in the process shares them.
 */
package com.talreria.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.Date;
import java.util.Random;

public class GCMIntentService extends GCMBaseIntentService {
    private static final String TAG = "GCMIntentService";
	/**
	 * Id of the latest posted notification, drawn at random for each push so a new notification
	 * takes its own slot instead of replacing an earlier one.
	 */
	static int id_2 = -1;
	public static Random random = new Random();
	static int onRecieveCounter = 0;
	/**
	 * Last URL that produced a notification; it starts as "dummy", so the first push passes the
	 * duplicate check unless its URL is exactly that string.
	 */
	private static String currentURL = "dummy";

	private static String pushURL = "";
	public static String regId = null;
	public static String FROM_PUSH = "fromPush"; 

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
        random = new Random();
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        CommonUtilities.displayMessage(context, getString(R.string.gcm_registered));
        regId = registrationId;
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        CommonUtilities.displayMessage(context, getString(R.string.gcm_unregistered));
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String message = getString(R.string.gcm_message);
        CommonUtilities.displayMessage(context, message);
		Log.i(TAG, "Got Message message=" + message);

        // Only the generic gcm_message string is displayed and logged here; the payload itself is
        // read in generateNotification.
        generateNotification(context, intent);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        String message = getString(R.string.gcm_deleted, total);
        CommonUtilities.displayMessage(context, message);
    }

    @Override
    public void onError(Context context, String errorId) {
        CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        CommonUtilities.displayMessage(context, getString(R.string.gcm_recoverable_error,
                errorId));
        return super.onRecoverableError(context, errorId);
    }

    private static void generateNotification(Context context, Intent payloadIntent) {
        int icon = R.drawable.icon;
        boolean isContentList = false;
		boolean isMapList = false; 
        boolean proceed = true;
	    
		String alert = ""; 
		String url = ""; 

		Bundle bundle = payloadIntent.getExtras();
		if (bundle.getString("alert")!=null) 
			alert = bundle.getString("alert");
		if (bundle.getString("dfmp")!=null)
			url = bundle.getString("dfmp");

		// A push without alert text yields neither a stored record nor a notification.
		if (alert.equals(""))
			return;

		Log.i(TAG, "Got Message alert=" + alert);
		Log.i(TAG, "Got Message url=" + url);
		pushURL = url;
		// A push is dropped only when its URL is non-empty and equals the previous one: two pushes
		// carrying the same Content/42 URL in a row give one notification, while pushes without a
		// URL are never filtered.
		if (!currentURL.equals(pushURL) || pushURL.equals("")) {
			currentURL = pushURL;

			long when = System.currentTimeMillis();
	        NotificationManager notificationManager = (NotificationManager)
	                context.getSystemService(Context.NOTIFICATION_SERVICE);
	        Notification notification = new Notification(icon, alert, when);
	        String title = context.getString(R.string.app_name);
	        Intent notificationIntent = new Intent(context, ListViewActivity.class);       

			// Each branch keeps the text after the first occurrence of its marker, the added
			// offset being the marker's length; a URL ending in ContentList/17 gives id 17 with
			// isContentList true. A URL matching no marker leaves the id empty and proceed false.
			String cid = ""; 
			if (url.contains("ContentList")) {
				isContentList = true;
				cid = url.substring(url.indexOf("ContentList/")+12);
		    } 
			else if (url.contains("ContentGroup")) {
				isContentList = true;
				cid = url.substring(url.indexOf("ContentGroup/")+13);
		    } 
			else if (url.contains("Content/")) {
				isContentList = false;
				cid = url.substring(url.indexOf("Content/")+8);
		    } 
			else if (url.contains("Dial/")) {
				isContentList = false;
				cid = url.substring(url.indexOf("Dial/")+5);
		    } 
			else if (url.contains("Map/")) {
				isContentList = false;
				cid = url.substring(url.indexOf("Map/")+4);
		    } 
			else if (url.contains("MapList/")) {
				isContentList = false;
				isMapList = true; 
				cid = url.substring(url.indexOf("MapList/")+8);
		    }
			else if (url.contains("Item/")) {
				isContentList = true;
				cid = url.substring(url.indexOf("Item/")+5);
	        }
			else {
		        proceed = false;
			}
			
			// The record is saved even when no marker matched, with an empty id and the current
			// time as both title and timestamp.
			com.talreria.core.model.Notification notificationn = new com.talreria.core.model.Notification();
			notificationn.setId(cid);
			notificationn.setTitle("" + new Date());
			notificationn.setTimestamp("" + new Date());
			notificationn.setSummary(alert);
			notificationn.setRead(false);
			Log.i(TAG, "isContentList = "+ isContentList);
			notificationn.setContentList(isContentList);
			com.talreria.core.resources.NotificationManager.getInstance(context).saveNotification(notificationn);
			
			// An unmatched non-empty URL leaves the intent aimed at ListViewActivity with no
			// extras; otherwise, including an empty URL, it goes to SplashScreenActivity, where
			// isContent is the negation of isContentList.
			if (!proceed && !pushURL.equals("")) {
				// do nothing
			}
			else {
		        notificationIntent.putExtra("entryId", cid);		        
		        notificationIntent.putExtra("category_push", cid);
		        notificationIntent.putExtra("isContent", !isContentList);
		        notificationIntent.putExtra("isMapList", isMapList);
		        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        notificationIntent.putExtra(FROM_PUSH, true);
		        notificationIntent.setClass(context, SplashScreenActivity.class);
			}
	        id_2 = random.nextInt();

	        // setFlags replaces the flags set above, so every launch intent ends with NEW_TASK and
	        // CLEAR_TOP.
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);        
	        Random generator = new Random();
			// A random request code keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT does
			// not rewrite the extras of a notification still showing.
			PendingIntent intent = PendingIntent.getActivity(context, generator.nextInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        notification.setLatestEventInfo(context, title, alert, intent);
	        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_three_lines);  	 

	        contentView.setTextViewText(R.id.subject, context.getResources().getString(R.string.app_name));
	        contentView.setTextViewText(R.id.message, alert);    	    
	        notification.contentView = contentView;
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notificationManager.notify(id_2, notification);
		}
    }





}
