/*
 * Posts location-based notifications from a background service that cannot be bound. A daily Timer
 * fetches a category list of headers carrying a point, radius and push date. Each location update
 * from the Play Services LocationClient is checked against those headers, and a notification is
 * posted for each one within range, already due and not yet notified. The list is shared between
 * the Timer thread and the location callbacks, and a SharedPreferences flag keyed by content id
 * makes each header notify once. Startup runs two chains: the configuration leads to
 * startNotificationListeners and scheduleNotificationGroup, and the client connection leads to
 * onConnected and startPeriodicUpdates.
 */
package com.talreria.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.resources.XmlResourceLoadedCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class LocalNotificationsService extends Service  implements LocationListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
	private static String TAG = "LocalNotificationsService";
	/**
	 * Active refresh timers, changed only under this object's lock together with mDestroyed.
	 */
	private HashSet<Timer> mListeners = new HashSet<Timer>();
	/**
	 * Once set by onDestroy, startNotificationListeners returns at once, so a late configuration
	 * callback cannot start timers after shutdown.
	 */
	private boolean mDestroyed = false;

	private NotificationManager mNotificationManager;
	private Notification mNotification;
	/**
	 * Null until the first fetch completes, then replaced whole on each daily fetch, which also
	 * discards the in-memory viewed flags of the previous list.
	 */
	private CategoryContentList mCategoryContentList;
	private BaseAppHelper mBaseAppHelper;
	
    private LocationRequest mLocationRequest;
    private LocationClient mLocationClient;
    boolean mUpdatesRequested = false;
    SharedPreferences mPrefs; 
    SharedPreferences.Editor mEditor;  
	private static String ENTER_EVENT = "Enter";
	private static String EXIT_EVENT  = "Exit";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Utils.disableThreadPolicy();

        mLocationRequest = LocationRequest.create();
        mBaseAppHelper = BaseAppHelper.getInstance(this);

		// Both the returned configuration and the callback can call startNotificationListeners;
		// each call cancels earlier timers and schedules at most one, so calls never stack timers.
		ApplicationConfiguration ac = mBaseAppHelper.getApplicationConfiguration(true, new BaseAppHelper.ApplicationConfigurationCallbackHandler() { 
			@Override
			public void onResult(ApplicationConfiguration applicationConfiguration) {
				startNotificationListeners(applicationConfiguration);
			}		
		});
		if (ac!=null) {
			startNotificationListeners(ac);
		}		
		
		// Updates come every 5000 ms at low-power accuracy, but only after the client connects and
		// onConnected requests them.
		mLocationRequest.setInterval(5000);
		// Use low power accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        // Set the fastest update interval to 1 second
        mLocationRequest.setFastestInterval(1000);
        mUpdatesRequested = false;
        mPrefs = getSharedPreferences(
                "com.example.android.location.SHARED_PREFERENCES",
                Context.MODE_PRIVATE);
        // Get a SharedPreferences editor
        mEditor = mPrefs.edit();
        
        // The service is its own connection and failure listener; a failed connection leaves
        // location updates off.
        mLocationClient = new LocationClient(this, this, this);
        mLocationClient.connect();
		
	}
	
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    	
    }

	@Override
	public void onConnected(Bundle arg0) {
		startPeriodicUpdates();
	}

	@Override
	public void onDisconnected() {
		
	}

	@Override
	public void onLocationChanged(Location myLocation) {

		try {
			sendNotifications(myLocation);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	  // Check if google play services available
    private boolean servicesConnected() {
 
        // Check that Google Play services is available
        int resultCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
 
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            // In debug mode, log the status
            Log.d("LocationSample", getString(R.string.play_services_available));
            return true;
        } else {
            return false;
        }
    }
    
    private void startPeriodicUpdates() {
        if (servicesConnected()) {
        	mLocationClient.requestLocationUpdates(mLocationRequest, this);
        }
    }
    private void stopPeriodicUpdates() {
        if (servicesConnected()) {
            mLocationClient.removeLocationUpdates(this);
        }
    }

	
	@Override
	public void onDestroy() {
		super.onDestroy();
        // The lock makes this run wholly before or after any concurrent
        // startNotificationListeners, so timers started just before shutdown are still cancelled
        // here.
        stopPeriodicUpdates();
        synchronized (this) {
            mDestroyed = true;
            for (Timer t : mListeners) {
                t.cancel();
            }
            mListeners.clear();
        }
	}
	
	public synchronized void startNotificationListeners(ApplicationConfiguration ac) {
		if (mDestroyed) {
			return;
		}
		for (Timer t : mListeners) {			
			t.cancel();
		}
		mListeners.clear();
		
		// An empty CID schedules nothing, leaving no refresh timer once the old ones are
		// cancelled.
		if (!ac.getLocalNotificationsCID().equals("")) {
			scheduleNotificationGroup(ac.getLocalNotificationsCID());
		}


	}
	private void scheduleNotificationGroup(final String key) {
		final TimerTask updateCategoryTask = new TimerTask() {
			@Override
			public void run() {
				try {
					// Without a session the fetch is skipped until the next period.
					String sessionId = mBaseAppHelper.getSessionId(true);

					if (sessionId!=null) {

						BaseAppHelper.getResourceManager().loadCategoryContentList(null, sessionId, key, true, null, new XmlResourceLoadedCallback<CategoryContentList>() {
							@Override
							public void xmlResourceLoaded(CategoryContentList resource) {
								mCategoryContentList = resource;
							}
						});
					}
				} catch (Exception e) {
					Log.e(TAG, "scheduleNotificationGroup", e);
				}
			}
		};    	  

		final Timer listener = new Timer();
		// First run after 1000 ms, then every 24*60*60*1000 = 86,400,000 ms, once a day; each
		// Timer runs its task on its own thread.
		listener.schedule(updateCategoryTask, 1000, 24*60*60*1000);
		mListeners.add(listener);	
	}
	
	private void sendNotifications(Location mylocation) throws Exception {
		// One copy of the current location is reused as each header's target point, with only its
		// latitude and longitude changed.
		Location notificationlocation = new Location(mylocation);
		
		if (mCategoryContentList != null) {
			// Only the first category content's headers are checked. The loop index is also the
			// notification id, so a header's notification replaces any earlier one posted at the
			// same index.
			for (int i=0; i< mCategoryContentList.getCategoryContent().get(0).getHeaders().size(); i++) {
				ContentHeader ch = (ContentHeader) mCategoryContentList.getCategoryContent().get(0).getHeaders().get(i);
				
				notificationlocation.setLatitude(ch.getLatitude());
				notificationlocation.setLongitude(ch.getLongitude());
				// distanceTo yields meters, compared with the header's radius parsed from text: 80
				// m from a point with radius "100" qualifies. A radius that fails to parse throws
				// out of this method into onLocationChanged's catch, so later headers go unchecked
				// for that update.
				Float distance = mylocation.distanceTo(notificationlocation);

				Float zoomRadiusInMeters = Float.parseFloat(ch.getZoomRadius());

				if (distance<=zoomRadiusInMeters && ch.getPushDate().getTime() <= System.currentTimeMillis() && !ch.isViewed()) { 
				
					// The preference survives new fetches and restarts, so a header notified once
					// stays silent even after a fresh list resets its viewed flag.
					if (!mPrefs.getBoolean(ch.getCid(), false)) {					
						Intent notificationIntent;
						try {
							// The class chosen here is replaced by setClass below; the repeated
							// version test tells RedirectActivity, through CLASS_NAME, which entry
							// view to open.
							if (android.os.Build.VERSION.SDK_INT < 13)
								notificationIntent = new Intent(this, com.talreria.core.EntryViewActivity.class );
							else
								notificationIntent = new Intent(this, com.talreria.core.EntryViewFragmentActivity.class );
						} catch (Exception e) {
							notificationIntent = new Intent(this, com.talreria.core.EntryViewActivity.class);
						}
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    		notificationIntent.setClass(getBaseContext(), RedirectActivity.class );			    		
			    		try {
							if (android.os.Build.VERSION.SDK_INT < 13)
								notificationIntent.putExtra(RedirectActivity.CLASS_NAME, RedirectActivity.ENTRY_VIEW_ACTIVITY);
							else 
								notificationIntent.putExtra(RedirectActivity.CLASS_NAME, RedirectActivity.ENTRY_VIEW_FRAGMENT_ACTIVITY);
						} catch (Exception e) {
							notificationIntent.putExtra(RedirectActivity.CLASS_NAME, RedirectActivity.ENTRY_VIEW_ACTIVITY);
						}
			    		 
						notificationIntent.putExtra("entryId", ch.getCid());
						// A per-call action makes each intent distinct for PendingIntent matching,
						// so with request code 0 and FLAG_UPDATE_CURRENT an earlier notification
						// keeps its own entryId.
						notificationIntent.setAction(Long.toString(System.currentTimeMillis()));

						PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						mNotification = new Notification(R.drawable.icon, ch.getSummary(), System.currentTimeMillis());						     
						mNotification.setLatestEventInfo(this, ch.getTitle(), ch.getSummary(), contentIntent);
						mNotification.icon = R.drawable.icon;
						mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
						mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
			    	
						ch.setViewed(true);

		                mPrefs.edit().putBoolean(ch.getCid(), true).commit();
	                
						String ns = Context.NOTIFICATION_SERVICE;
						mNotificationManager = (NotificationManager) getSystemService(ns);
						mNotificationManager.notify(i, mNotification);
					}
				}			
			}
		}
	
	}
	
	/**
	 * Reports an enter or exit event for a header's region to the server and records it in the
	 * preference keyed by content id. It then posts a notification and stores a model Notification
	 * record.
	 */
	private void sendNotification(ContentHeader ch, int i, String event, Location mylocation) {

		// When the instance_id resource equals this literal, only the Eldorado report is sent and
		// the method returns without notifying. If that report throws, control falls through to
		// the general report and the notification.
		if (this.getResources().getString(R.string.instance_id).equals("YOUR_INSTANCE_ID")) {
			try {				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
				sdf.setTimeZone(TimeZone.getDefault());
				if (event.equals(ENTER_EVENT)) {                	
					mPrefs.edit().putBoolean(ch.getCid(), true).commit();
				} else { // EXIT
					mPrefs.edit().putBoolean(ch.getCid(), false).commit();
				}

				// Formatted in the default time zone, with a numeric zone offset as the last
				// field.
				String timestamp = "" + sdf.format(new Date());			
				Log.i(TAG, "monitorPlayerRegion Before ");				

				BaseAppHelper.getResourceManager().monitorPlayerRegionForEldorado(mBaseAppHelper.getInstanceId(), event, "" + ch.getLatitude(), "" + ch.getLongitude(), "" + ch.getZoomRadius(), timestamp);

				Log.i(TAG, "monitorPlayerRegion After");
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}				
		}

		try {
			String state;
			if (event.equals(ENTER_EVENT)) {                	
				mPrefs.edit().putBoolean(ch.getCid(), true).commit();
				state = "In";
			} else { // EXIT
				mPrefs.edit().putBoolean(ch.getCid(), false).commit();
				state = "Out";
			}

			Log.i(TAG, "monitorPlayerRegion Before ");
			// Both time arguments are the current epoch milliseconds, and the region and device
			// position are passed as strings. A failing report is only printed, and the
			// notification is still posted.
			BaseAppHelper.getResourceManager().monitorPlayerRegion("Jordan", mBaseAppHelper.getInstanceId(), (new Date().getTime()) + "", (new Date().getTime()) + "", ch.getLatitude() + "", ch.getLongitude() + "", ch.getZoomRadius() + "", mylocation.getLatitude() + "", mylocation.getLongitude() + "", state);
			Log.i(TAG, "monitorPlayerRegion After");
		} catch (Exception e) {
			e.printStackTrace();
		}

		Intent notificationIntent;
		try {
			if (android.os.Build.VERSION.SDK_INT < 13)
				notificationIntent = new Intent(this, com.talreria.core.EntryViewActivity.class );
			else
				notificationIntent = new Intent(this, com.talreria.core.EntryViewFragmentActivity.class );
		} catch (Exception e) {
			notificationIntent = new Intent(this, com.talreria.core.EntryViewActivity.class );
		}
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.setClass(getBaseContext(), RedirectActivity.class);
		try {
			if (android.os.Build.VERSION.SDK_INT < 13)
				notificationIntent.putExtra(RedirectActivity.CLASS_NAME, RedirectActivity.ENTRY_VIEW_ACTIVITY);
			else
				notificationIntent.putExtra(RedirectActivity.CLASS_NAME, RedirectActivity.ENTRY_VIEW_FRAGMENT_ACTIVITY);
		} catch (Exception e) {
			notificationIntent.putExtra(RedirectActivity.CLASS_NAME, RedirectActivity.ENTRY_VIEW_ACTIVITY);
		}

		// A value from 0 to 99 serves as both request code and notification id, so a new
		// notification replaces an older one only when the same number comes up.
		int randomNumberPendingIntentRequestCode = (int)(Math.random()*100);

		notificationIntent.putExtra("entryId", ch.getCid());

		notificationIntent.setAction(Intent.ACTION_MAIN);

		PendingIntent contentIntent = PendingIntent.getActivity(this, randomNumberPendingIntentRequestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mNotification = new Notification(R.drawable.icon, ch.getSummary(), System.currentTimeMillis());
		mNotification.setLatestEventInfo(this, ch.getTitle(), ch.getSummary(), contentIntent);
		mNotification.icon = R.drawable.icon;
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotification.flags |= Notification.FLAG_NO_CLEAR;

		ch.setViewed(true);

		// The preference ends as true for both events, since this write follows the one made
		// above.
		mPrefs.edit().putBoolean(ch.getCid(), true).commit();

		com.talreria.core.model.Notification notificationn = new com.talreria.core.model.Notification();
		notificationn.setId(ch.getCid());
		notificationn.setTitle("" + new Date());
		notificationn.setTimestamp("" + new Date());
		notificationn.setSummary(ch.getSummary());
		notificationn.setRead(false);
		
		com.talreria.core.resources.NotificationManager.getInstance(this).saveNotification(notificationn);

		String ns = Context.NOTIFICATION_SERVICE;
		mNotificationManager = (NotificationManager) getSystemService(ns);
		mNotificationManager.notify(randomNumberPendingIntentRequestCode, mNotification);

	}

}
