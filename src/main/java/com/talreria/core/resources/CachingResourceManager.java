/*
 * Fetches app configuration, content lists, items, maps and search results from a content service
 * and keeps local copies so they can be served when the network is down. loadData does the work on
 * a new thread: it hands any cached file to a DataLoadCallback, then downloads the URL and hands
 * over the new copy if it changed, and the typed getters turn each stream into a model object,
 * reusing a serialized .parsed copy when it is not older than the data. isOffline, shared static
 * flags and a 10 s back-off decide whether the network is tried; requests made while offline are
 * recorded in a JSON array and a file, and sendOfflineStats posts them later. extendRequest adds
 * stored passkeys and the last location to many of the request URLs, and the remaining methods
 * send one-shot calls for instance and session ids, ratings, push registration and region reports.
 */
package com.talreria.core.resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;
import com.talreria.core.App;
import com.talreria.core.BaseAppHelper;
import com.talreria.core.R;
import com.talreria.core.SandboxActivity;
import com.talreria.core.ServerUtilities;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.BeaconInfo;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.MapItem;
import com.talreria.core.model.Passkey;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.model.TransferrableObjectFactory;
import com.talreria.core.tools.WebServiceException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONArray;

/**
 * Also serves as the LocationListener registered in the constructor; only onLocationChanged does
 * anything, feeding lastKnownLocation into extendRequest.
 */
@SuppressLint("DefaultLocale")
public class CachingResourceManager implements LocationListener {
	private static final String TAG = "CachingResourceManager";

	/**
	 * Parses the HTTP Last-Modified header in loadData; the English locale makes day and month
	 * names match the header whatever the device language is.
	 */
	private static final SimpleDateFormat LAST_MODIFIED_TIME_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZ", Locale.ENGLISH);
	/**
	 * Back-off window for isOffline: after a failure recorded in lastOfflineTime, network calls
	 * are skipped for 10 000 ms. Example: failure at t=0, isOffline at 4 s returns true, at 11 s
	 * it returns false and clears the mark.
	 */
	private static final long CHECK_OFFLINE_TIMEOUT = 10 * 1000l;

	/**
	 * Latest fix from the location provider; when set, extendRequest appends lat and lng to every
	 * extended request. Stays null when location sending is off or no provider is available.
	 */
	private Location lastKnownLocation = null;

	/**
	 * Maps a request URL to the time of its last network load; loadData writes it and
	 * clearResource removes entries.
	 */
	private HashMap<String, Long> resourceLastLoadTimes = new HashMap<String, Long>();

	/**
	 * Static, so all instances share one offline window; set to now on a network failure and
	 * cleared by isOffline once the timeout has passed.
	 */
	private static Date lastOfflineTime = null;

	/**
	 * Static flag set by network failures and by force-cache mode, cleared by any successful
	 * request; while it is true, sendOfflineStats does nothing.
	 */
	private static boolean networkUnreachable = false;

	private Context context;
	/**
	 * Base URL that relative paths such as App/Config? are appended to directly, so it must end
	 * with a path separator.
	 */
	private String serviceUrl;

	private String appDatasource;
	private String changeSetID;
	private String appKey;
	private String supportedContentTypes;

	private SharedPreferences prefs;

	/**
	 * Read from a string resource; when true, requests made while offline are recorded by
	 * saveOfflineStats and later posted by sendOfflineStats.
	 */
	private boolean isOfflineStatsEnabled = false;

	/**
	 * Titles of the tab and category last matched in loadCategoryContentList; static and shared,
	 * they form the page path sent when a content item is viewed.
	 */
	static String tabName = "";
	static String groupName = "";
	/**
	 * Last configuration kept by getApplicationConfiguration; in force-cache mode it is restored
	 * from the appConfig file instead.
	 */
	static ApplicationConfiguration appConfig = null;	
	private static String OFFLINE_STATS_ARRAY = "offlineStatsArray";
	/**
	 * Pending offline requests, each an object with date and req keys; static, so every instance
	 * appends to the same array, and it is mirrored into the OFFLINE_STATS_ARRAY file as a JSON
	 * string after each change.
	 */
	private static JSONArray statsJSONArray = new JSONArray();

	private boolean isTrackingStarted = false;	
	/**
	 * Parses XML responses, into DOM documents for single string values and into key maps for
	 * parseDocument.
	 */
	private XmlDataLoader dataLoader = new XmlDataLoader();


	/**
	 * Reads service settings from resources, then lets sandbox values from App replace them. Keeps
	 * only the application context, so the manager does not hold on to the caller's activity.
	 */
	public CachingResourceManager(Context context, String serviceUrl) {
		this.context = context.getApplicationContext();
		this.serviceUrl = serviceUrl;
		this.appDatasource = context.getString(R.string.app_datasource);
		this.changeSetID = context.getString(R.string.changeset_id);
		this.supportedContentTypes = context.getString(R.string.supportedContentTypes);

		this.prefs = context.getSharedPreferences("macroview", Context.MODE_PRIVATE);

		this.isOfflineStatsEnabled = Boolean.parseBoolean(context.getString(R.string.isOfflineStatsEnabled));

		// Each construction rewrites the stats file from the in-memory array; in a new process
		// that array is empty, so records left on disk by an earlier process are replaced by [].
		if(isOfflineStatsEnabled) {
			String defValue = statsJSONArray.toJSONString();
			saveObjectInFile(defValue, OFFLINE_STATS_ARRAY);
		}

		// appKey is only ever assigned in sandbox mode, here and in the refresh blocks of the
		// request methods.
		if (App.isSandboxApp) {
			this.serviceUrl = App.serviceURL;
			this.appDatasource = App.datasource;
			this.changeSetID = App.changeSetID;
			this.supportedContentTypes = App.supportedContentTypes;
			this.appKey = App.appKey;
		}

		// Get the location manager
		try {
			// Location is only requested when Utils.isSendLocation allows it; getBestProvider with
			// enabledOnly true returns null when no enabled provider fits, and then nothing is
			// registered. Any Throwable from this block, such as a missing location permission, is
			// swallowed and the manager works without location.
			if (Utils.isSendLocation(context) && (lastKnownLocation == null || !isTrackingStarted)) {
				LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				Criteria criteria = new Criteria();

				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				criteria.setAltitudeRequired(false);
				criteria.setBearingRequired(false);
				criteria.setCostAllowed(true);
				criteria.setPowerRequirement(Criteria.POWER_LOW);

				String provider = locationManager.getBestProvider(criteria, true);
				if (provider != null) {
					// Seeds lastKnownLocation with the provider's cached fix so the first requests
					// can carry coordinates before any update arrives.
					lastKnownLocation = locationManager.getLastKnownLocation(provider);
					if(ApplicationConfiguration.isTrackUserLocation){
						isTrackingStarted = true;
					}
					// Asks for updates at most every 60 s or 1 m of movement; they arrive in
					// onLocationChanged.
					locationManager.requestLocationUpdates(provider, 60000L, 1L, this);
				}

			}
		} catch(Throwable t) {

		}

	}

	/**
	 * Decides whether network calls should be skipped. Force-cache mode always answers true and
	 * marks the network unreachable. Otherwise it answers false when no failure is recorded or the
	 * last one is older than CHECK_OFFLINE_TIMEOUT, and in both of those cases it first tries
	 * sendOfflineStats, which can run a blocking POST on the calling thread.
	 */
	public boolean isOffline() {
		if (ApplicationConfiguration.isForceCacheOnlyMode) {
			networkUnreachable = true;
		} else if (lastOfflineTime == null) {
			sendOfflineStats();
			return false;
		} else if (System.currentTimeMillis() - lastOfflineTime.getTime() > CachingResourceManager.CHECK_OFFLINE_TIMEOUT) {
			// Clearing the mark starts a fresh probe; the next failure sets it again.
			lastOfflineTime = null;
			sendOfflineStats();
			return false;
		}
		return true;
	}

	/**
	 * Posts the recorded offline requests to the analytics endpoint. It runs only when stats are
	 * enabled, the network is not marked unreachable and the stats file holds a non-empty string;
	 * on success both the in-memory array and the file are emptied.
	 */
	private void sendOfflineStats(){
		if(!isOfflineStatsEnabled
				|| networkUnreachable
				|| statsJSONArray.toJSONString().equals("")){
			return;
		}

		// The file only decides whether to send; the body comes from the in-memory statsJSONArray.
		String statsJSONString = (String) loadObjectFromFile(OFFLINE_STATS_ARRAY);
		if(statsJSONString.length() <= 0) {
			return;
		}

		try {
			// Drops /ContentService from the base URL and appends the analytics path, so a base
			// ending in /ContentService/ yields its parent path followed by
			// OfflineApi/PostClientAnalytics.
			String requestString = new StringBuilder(String.valueOf(this.serviceUrl.replaceAll("/ContentService", "")))
			.append("OfflineApi/PostClientAnalytics")
			.toString();

			URL mUrl = new URL(requestString);
			HttpURLConnection urlConn = (HttpURLConnection)mUrl.openConnection();
			urlConn.setRequestProperty("User-Agent", App.userAgent);
			urlConn.setRequestProperty("x-bally-useragent", App.userAgent);
			urlConn.setRequestMethod("POST");
			urlConn.setConnectTimeout(15000);
			urlConn.setReadTimeout(15000);
			urlConn.setDoOutput(true);

			// Unquotes the req and date keys and replaces i=null and hash=null, which appear when
			// a request was built with a null instance id or hash, with the tokens
			// OFFLINE_INSTANCE_ID_NEEDED and OFFLINE_SESSION_HERE.
			String formattedString = statsJSONArray.toJSONString()
					.replaceAll("\"req\"", "req").replaceAll("\"date\"", "date")
					.replaceAll("i=null", "i=OFFLINE_INSTANCE_ID_NEEDED").replaceAll("hash=null", "hash=OFFLINE_SESSION_HERE");

			urlConn.getOutputStream().write(formattedString.getBytes("UTF8"), 0, formattedString.getBytes("UTF8").length);

			// getInputStream throws on an HTTP error status; that lands in the generic catch below
			// and keeps the stats for a later attempt.
			InputStream serviceStream = urlConn.getInputStream();
			InputStreamReader is = new InputStreamReader(serviceStream);
			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(is);
			String read = br.readLine();
			while (read!= null) {
				sb.append(read);
				read = br.readLine();
			}

			// The response body becomes the instance id for this app version, stored under
			// instanceId plus the version, but only when none is stored yet and the status is 200;
			// setting offlineStatsComplete lets getInstanceId stop returning null.
			String appVersion = context.getString(R.string.app_version);
			String instanceId = prefs.getString("instanceId"+appVersion, null);
			if (instanceId == null && urlConn.getResponseCode() == 200) {
				prefs.edit().putString("instanceId"+appVersion, sb.toString()).commit(); 
				BaseAppHelper.offlineStatsComplete = true;
			}

			serviceStream.close();

			// Clears the memory copy and the file together, so the next send finds nothing until
			// saveOfflineStats records again.
			statsJSONArray.clear();
			saveObjectInFile("", OFFLINE_STATS_ARRAY);
			networkUnreachable = false;
		} catch (UnknownHostException e) {
			Log.d(TAG, "network unreachable");
			// An unknown host starts the offline window and blocks further sends until some
			// request succeeds.
			lastOfflineTime = new Date();
			networkUnreachable = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the shared static flag, so it reflects failures seen by any instance or loader thread.
	 */
	public boolean isNetworkUnreachable () {
		return networkUnreachable;
	}

	/**
	 * This method does not perform caching
	 * @param nid instance id
	 * @throws Exception 
	 */
	public void notifyDownload(String nid) throws Exception {
		// Neither the offline recorder nor extendRequest is used here, so the request carries no
		// passkeys or location and is simply skipped while offline.
		final String deviceType = "Android";

		String relativeURL = new StringBuilder()
		.append("Verify/DownloadCounts?")
		.append("i=").append(nid)
		.append("&deviceType=").append(deviceType)
		.toString();

		// The response body is opened and closed unread. Only UnknownHostException is caught, and
		// it does not start the offline window; other I/O failures reach the caller.
		if (!isOffline()) {
			try {
				String requestString = new StringBuilder(String.valueOf(this.serviceUrl))
				.append(relativeURL)
				.toString();

				URL mUrl = new URL(requestString);
				URLConnection urlCon = mUrl.openConnection();
				urlCon.setRequestProperty("User-Agent", App.userAgent);
				urlCon.setRequestProperty("x-bally-useragent", App.userAgent);
				InputStream serviceStream = urlCon.getInputStream();
				serviceStream.close();

				networkUnreachable = false;
			} catch (UnknownHostException e) {
				android.util.Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Reports a region entry and exit as raw long times with an empty regionId. Like
	 * notifyDownload it bypasses extendRequest, is skipped while offline and throws any failure
	 * other than an unknown host.
	 */
	public void monitorPlayerRegion(String playerId, String nid, long entryTime, long exitTime, String regionLatitude, String regionLongitude, String regionRadius) throws Exception {
		final String deviceType = "Android";

		String relativeURL = new StringBuilder()
		.append("Player/MonitorPlayerRegion/")
		.append(playerId)
		.append("?")
		.append("i=").append(nid)
		.append("&devType=").append(deviceType)
		.append("&regionId=")
		.append("&inRegionDate=").append(entryTime)
		.append("&outRegionDate=").append(exitTime)
		.append("&latitude=").append(regionLatitude)
		.append("&longitude=").append(regionLongitude)
		.append("&radius=").append(regionRadius)
		.toString();

		if (!isOffline()) {
			try {
				String requestString = new StringBuilder(String.valueOf(this.serviceUrl))
				.append(relativeURL)
				.toString();

				android.util.Log.i(TAG, "requestString = " + requestString);

				URL mUrl = new URL(requestString);
				URLConnection urlCon = mUrl.openConnection();
				urlCon.setRequestProperty("User-Agent", App.userAgent);
				urlCon.setRequestProperty("x-bally-useragent", App.userAgent);
				InputStream serviceStream = urlCon.getInputStream();
				serviceStream.close();

				networkUnreachable = false;
			} catch (UnknownHostException e) {
				android.util.Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Obtains the instance id from App/Instance, or from preferences when offline stats are
	 * enabled. Returns null while offline, on an unknown host, or when stats are enabled, no id is
	 * stored and offlineStatsComplete is still false; in that last case sendOfflineStats is the
	 * path that stores an id.
	 */
	public String getInstanceId(String endcid, String av) throws Exception {
		String relativeURL = new StringBuilder()
		.append("App/Instance?ecid=").append(endcid).append("&av=").append(av).append("&format=")
		.append("&ds=").append(this.appDatasource)
		.toString();

		// While offline the request is only recorded for the later stats post, and the second
		// isOffline check then skips the network.
		if(isOffline())
			saveOfflineStats(relativeURL);

		if (!isOffline())
			try {
				String iid = null;
				// With stats enabled, a stored id for this app version is returned without any
				// request.
				if(isOfflineStatsEnabled){
					String appVersion = context.getString(R.string.app_version);
					iid = prefs.getString("instanceId"+appVersion, null);			
					if(iid != null)
						return iid;
					else{
						if(!BaseAppHelper.offlineStatsComplete && iid==null)
							return null;
					}
				}

				String appK = appKey;
				if (App.isSandboxApp) {
					appK = appKey;
				}
				String requestString = new StringBuilder(String.valueOf(this.serviceUrl))
				.append(relativeURL)
				.toString();

				URL mUrl = new URL(requestString);
				URLConnection urlCon = mUrl.openConnection();
				urlCon.setRequestProperty("User-Agent", App.userAgent);
				urlCon.setRequestProperty("x-bally-useragent", App.userAgent);
				InputStream serviceStream = urlCon.getInputStream();
				// The id is the text of the first string element; a reply without one throws a
				// NullPointerException to the caller.
				iid = dataLoader.loadXmlResourceContent(serviceStream)
						.getElementsByTagName("string")
						.item(0)
						.getFirstChild()
						.getNodeValue();
				;

				serviceStream.close();

				networkUnreachable = false;

				Log.i(TAG, "INSIDE INSTANCE_ID="+iid);
				// Published through App.instanceId, which getApplicationConfiguration requires
				// before it registers for push.
				App.instanceId = iid;

				return iid;
			} catch (UnknownHostException e) {
				Log.d(TAG, "network unreachable");
				lastOfflineTime = new Date();
				networkUnreachable = true;
			}

			return null;
	}

	/**
	 * Fetches a session id from App/Session for instance nid, saves it as session_id in
	 * preferences and registers the GCM id with the server. Returns null while offline or when the
	 * host is unknown.
	 */
	@SuppressLint("DefaultLocale")
	public String getSessionId(String nid) throws Exception {

		String relativeURL = new StringBuilder()
		.append("App/Session?")
		.append("i=").append(nid)
		.append("&csid=").append(this.changeSetID)
		.append("&df=").append(App.deviceFeatures)
		.append("&format=").append("&devType=").append("&os=")
		.append("&sct=").append(this.supportedContentTypes)
		.toString();

		if(isOffline())
			saveOfflineStats(relativeURL);

		if (!isOffline()) 
			try {
				Utils.disableThreadPolicy();
				// Sandbox values are re-read on every call, so later changes to App's fields take
				// effect. With no sandbox URL, SandboxActivity is started in a new task and the
				// bundled service URL is used for this request.
				if (App.isSandboxApp) {
					serviceUrl = App.serviceURL;
					this.appDatasource = App.datasource;
					this.changeSetID = App.changeSetID;
					this.supportedContentTypes = App.supportedContentTypes;
					this.appKey = App.appKey;

					if (serviceUrl == null) {
						Intent showCategoryIntent = new Intent(context, SandboxActivity.class);
						App.isSandboxLoaded = true;
						showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(showCategoryIntent);
						serviceUrl = context.getString(R.string.service_url);
					}
				}

				String requestString = new StringBuilder(String.valueOf(serviceUrl))
				.append(relativeURL)
				.toString();
				// Unlike the instance request, this one goes through extendRequest and so carries
				// passkeys and location.
				requestString = extendRequest(requestString);

				URL mUrl = new URL(requestString);
				URLConnection urlCon1 = mUrl.openConnection();
				urlCon1.setRequestProperty("User-Agent", App.userAgent);
				urlCon1.setRequestProperty("x-bally-useragent", App.userAgent);
				InputStream serviceStream1 = urlCon1.getInputStream();
				String sessionId = dataLoader.loadXmlResourceContent(serviceStream1).getElementsByTagName("string").item(0).getFirstChild().getNodeValue();

				serviceStream1.close();
				networkUnreachable = false;

				Log.i(TAG, "INSIDE SESSION ID received");

				prefs.edit().putString("session_id", sessionId).commit();
				// A non-empty GCM registration id and a known nid trigger server registration on
				// every successful session fetch.
				if(!GCMRegistrar.getRegistrationId(context).equals("") && nid!=null)
					ServerUtilities.register(context, GCMRegistrar.getRegistrationId(context), nid);

				return sessionId;
			} catch (UnknownHostException e) {
				Log.d(TAG, "network unreachable");
				lastOfflineTime = new Date();
				networkUnreachable = true;
			}

			return null;
	}

	/**
	 * Loads the app configuration through loadData and hands it to the callback. With forceLoad
	 * the callback fires once, from finish, with the last stream received; without it each
	 * delivery (cached file, then network copy) is parsed and reported, so the callback can run
	 * twice. Nothing happens when hash is null and the network is up.
	 */
	public void getApplicationConfiguration(String hash, final XmlResourceLoadedCallback<ApplicationConfiguration> applicationConfigurationReloadedCallback, final boolean forceLoad) throws Exception {
		// This hash-or-offline guard, repeated in the loaders below, lets cached data be served
		// offline even without a session hash, which then appears as hash=null in the URL.
		if (hash != null || isOffline()) {
			String relativeURL = new StringBuilder()
			.append("App/Config?")
			.append("hash=").append(hash).append("&df=")
			.append(App.deviceFeatures).append("&px=")
			.append("&format=")
			.toString();

			// Records the request in the offline stats; loadData still fetches app/config over the
			// network while offline.
			if(isOffline())
				saveOfflineStats(relativeURL);

			final String requestString = extendRequest(new StringBuilder(String.valueOf(this.serviceUrl))
			.append(relativeURL)
			.toString());
			Log.i(TAG, "App/Config="+requestString);
			loadData(requestString, new DataLoadCallback() {
				// In force mode these fields hold the latest delivery until finish parses it.
				private Date lmDate;
				private InputStream data;
				private boolean newlyLoaded;
				private boolean isFromPreBundle;
				@Override
				public void onLoad(InputStream data, File file, Date lastModified,
						boolean newlyLoaded, boolean isFromPreBundle) throws Exception {
					if (forceLoad) {
						// A newer stream replaces an earlier one, which is closed first so its
						// file handle is released.
						if (this.data != null) {
							Utils.safeClose(this.data);
						}
						this.data = data;
						this.lmDate = lastModified;
						this.newlyLoaded = newlyLoaded;
						this.isFromPreBundle = isFromPreBundle;
					} else {
						try {
							getAC(data, lastModified, newlyLoaded, isFromPreBundle);
						} finally {
							Utils.safeClose(data);
						}
					}
				}
				private void getAC(final InputStream data, Date lastModified,
						boolean newlyLoaded, boolean isFromPreBundle)
							throws Exception {
					ApplicationConfiguration result = null;
					try {
						// The serialized .parsed copy is tried first; read errors are only logged
						// and fall back to parsing the stream.
						result = getParsedObject(requestString, data, lastModified);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Reparses when there is no cached object, or when this is a fresh download
					// and the cached object's own last-modified date is older than the download's.
					// Example: cached object dated 9, download dated 10, newlyLoaded true: the
					// stream is parsed again.
					if (result == null || newlyLoaded && result.getLastModifiedDate().before(lastModified)) {
						result = parseDocument(requestString, data, ApplicationConfiguration.FACTORY);
					}

					// In force-cache mode the server's answer is replaced by the last saved
					// configuration, flagged and saved again; with no saved copy the new result is
					// used as is and is not stored.
					if (result.isForceCacheOnlyMode()) {
						appConfig = (ApplicationConfiguration) loadObjectFromFile("appConfig");
						if (appConfig != null) {
							appConfig.setForceCacheOnlyMode(true);
							saveObjectInFile(appConfig, "appConfig");
							result = appConfig;
						}

					} else {
						appConfig = result;
						saveObjectInFile(appConfig, "appConfig");
					}
					
					// Registers for push once: the isPushEnabled preference stops repeats, and
					// App.instanceId must already be known.
					if(!GCMRegistrar.getRegistrationId(context).equals("") && result.isPushEnabled() && !prefs.getBoolean("isPushEnabled", false) && App.instanceId!=null){
						ServerUtilities.register(context, GCMRegistrar.getRegistrationId(context), App.instanceId);
						prefs.edit().putBoolean("isPushEnabled", true).commit();
					}

					if(App.isTablet){
						appConfig = result;
					}
					applicationConfigurationReloadedCallback.xmlResourceLoaded(result);
				}
				@Override
				public void inaccessible() {
					// Reports null when loadData delivered nothing from either the cache or the
					// network.
					applicationConfigurationReloadedCallback.xmlResourceLoaded(null);
				}
				@Override
				public void finish() {
					// Force mode parses only here, after loadData has finished both phases, and
					// always closes the held stream.
					if (forceLoad) {
						try {
							getAC(data, lmDate, newlyLoaded, isFromPreBundle);
						} catch (Exception e) {
							Log.e(TAG, "finish", e);
						} finally {
							Utils.safeClose(data);
						}
					}
				}
			}, forceLoad, null);
		}
	}

	/**
	 * Serializes obj into the private app file filename, replacing earlier content; failures are
	 * only logged.
	 */
	private void saveObjectInFile(Object obj, String filename) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(new BufferedOutputStream(fos,
					10240));
			oos.writeObject(obj);
			oos.flush();
			// Forces the written bytes to storage before the streams are closed.
			fos.getFD().sync();
		} catch (Exception e) {
			Log.e(TAG, "saveCategoryContentList", e);
		} finally {
			Utils.safeClose(oos);
			Utils.safeClose(fos);
		}
	}

	/**
	 * Reads back what saveObjectInFile wrote; returns null when the file is missing or cannot be
	 * read, and callers cast the result themselves.
	 */
	public synchronized Object loadObjectFromFile(String filename) {

		Object obj = null;
		File file = context.getFileStreamPath(filename);
		if (file.exists()) {
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(new BufferedInputStream(
						new FileInputStream(file), 10240));
				obj = ois
						.readUnshared();
			} catch (Exception e) {
				Log.e(TAG,
						"loadNotificationsCategoryContentList", e);
			} finally {
				Utils.safeClose(ois);
			}
		}
		return obj;
	}

	public void getCategoryContentList(final ApplicationConfiguration ac, String hash,
			final String id, boolean forceLoad, String specificPk,
			final XmlResourceLoadedCallback<CategoryContentList> categoryContentListLoadCallback)
					throws Exception {
		// Loads a category list and post-processes it: for a notification group matching id, the
		// fresh list is merged into the list stored in App.ccHashMap, stored again and delivered
		// flagged as a notification; other lists get every header marked viewed.
		if (hash != null || isOffline()) {
			loadCategoryContentList(ac, hash, id, forceLoad, specificPk,
					new XmlResourceLoadedCallback<CategoryContentList>() {
				@Override
				public void xmlResourceLoaded(CategoryContentList resource) {
					if (resource != null) {
						for (TabConfiguration tabConfiguration : ac.getTabs()){
							for(CategoryConfiguration cc:tabConfiguration.getCategories()){
								// Only a notification group that already has a stored list is
								// merged; its first load falls through to the plain path below.
								if (cc.isNotificationGroup() && cc.getKey().equals(id)) {
									CategoryContentList res = loadOldCategoryContentList(cc
											.getKey());
									if (res != null) {
										merge(res, resource);
										saveCategoryContentList(cc.getKey(), res);
										res.setNotification(true);
										categoryContentListLoadCallback
										.xmlResourceLoaded(res);
										return;
									}
								}
							}
						}

						// A list already flagged as a notification keeps its headers' viewed
						// flags; any other list is delivered with every header viewed.
						if (!resource.isNotification())
							for (CategoryContent content : resource
									.getCategoryContent()) {
								for (ContentHeader ch : content.getHeaders())
									ch.setViewed(true);
							}
						categoryContentListLoadCallback
						.xmlResourceLoaded(resource);
					} else
						categoryContentListLoadCallback
						.xmlResourceLoaded(null);
				}
			});
		}
	}

	/**
	 * Loads list id without configuration or pk and, when it arrives, also writes it to
	 * LocalNotificationCategory.stored before passing it on; each delivery overwrites that single
	 * file.
	 */
	public void getNotificationsCategoryContentList(String hash, String id,
			final XmlResourceLoadedCallback<CategoryContentList> categoryContentListLoadCallback)
					throws Exception {
		if (hash != null || isOffline()) {
			loadCategoryContentList(null, hash, id, false, null,
					new XmlResourceLoadedCallback<CategoryContentList>() {
				@Override
				public void xmlResourceLoaded(CategoryContentList resource) {
					if (resource != null) {
						saveNotificationsCategoryContentList(resource);

						categoryContentListLoadCallback
						.xmlResourceLoaded(resource);
					} else
						categoryContentListLoadCallback
						.xmlResourceLoaded(null);
				}
			});
		}
	}

	/**
	 * Merges the fresh list ccl into oldData in place and reports whether oldData changed.
	 * Categories are matched by name and headers by cid; expired headers are dropped, unseen ones
	 * are put first, new categories are appended and empty ones removed.
	 */
	public boolean merge(CategoryContentList oldData, CategoryContentList ccl) {

		Date currentDate = new Date();
		boolean changed = false;

		// Example: old category A holds cid 1 (expired) and 2, new A holds 2 and 3: 1 is removed,
		// 3 is inserted at the front giving 3, 2, and the result is true.
		for (int i = 0; i < oldData.getCategoryContent().size(); i++) {
			CategoryContent oldContent = oldData.getCategoryContent().get(i);

			for (CategoryContent newContent : ccl.getCategoryContent()) {
				if (oldContent.getName().equals(newContent.getName())) {
					// Runs before pruning, so changed new headers take their viewed flag from the
					// matching old header; the old header object stays in the list, as cid 2 in
					// the example is not added again.
					changed |= checkAndMergeChanges(oldContent.getHeaders(),
							newContent.getHeaders());
					HashSet<String> keys = new HashSet<String>();
					for (Iterator<ContentHeader> iterator = oldContent
							.getHeaders().iterator(); iterator.hasNext();) {
						ContentHeader ch = iterator.next();
						if (ch.getExpirationDate().before(currentDate)) {
							iterator.remove();
							changed = true;
						} else {
							keys.add(ch.getCid());
						}
					}

					for (ContentHeader ch : newContent.getHeaders()) {
						if (!keys.contains(ch.getCid())
								&& ch.getExpirationDate().after(currentDate)) {
							// A newly added header is stamped with the merge time.
							ch.setDate(new Date());
							oldContent.getHeaders().add(0, ch);
							changed = true;
						}
					}
					// Only the first new category with this name is merged into the old one.
					break;
				}
			}
		}

		// Categories present only in the fresh list are adopted whole after dropping their expired
		// headers.
		for (CategoryContent newContent : ccl.getCategoryContent()) {
			boolean newContentFound = true;
			for (CategoryContent oldContent : oldData.getCategoryContent()) {
				if (oldContent.getName().equals(newContent.getName())) {
					newContentFound = false;
					break;
				}
			}
			if (newContentFound) {
				oldData.getCategoryContent().add(newContent);
				for (Iterator<ContentHeader> iterator = newContent.getHeaders()
						.iterator(); iterator.hasNext();) {
					ContentHeader ch = iterator.next();
					if (ch.getExpirationDate().before(currentDate)) {
						iterator.remove();
					}
				}
				changed = true;
			}
		}

		// A category left with no headers, old or newly adopted, is removed; this removal alone
		// does not set changed.
		for (Iterator<CategoryContent> iterator = oldData.getCategoryContent()
				.iterator(); iterator.hasNext();) {
			CategoryContent cc = iterator.next();
			if (cc.getHeaders().isEmpty()) {
				iterator.remove();
			}
		}

		return changed;
	}

	/**
	 * Returns true once any new header differs from the old header with the same cid. That new
	 * header takes the viewed flag of that old header.
	 */
	private boolean checkAndMergeChanges(ArrayList<ContentHeader> oldData,
			ArrayList<ContentHeader> newData) {
		// Headers with a null cid never match, and only the first old header with an equal cid is
		// compared.
		boolean changed = false;

		for (int i = 0; i < newData.size(); i++) {
			ContentHeader newHeader = newData.get(i);
			for (ContentHeader oldHeader : oldData) {
				if (newHeader.getCid() != null && newHeader.getCid().equals(oldHeader.getCid())) {
					if (!newHeader.deepEquals(oldHeader)) {
						newHeader.setViewed(oldHeader.isViewed());
						changed = true;
					}
					break;
				}
			}
		}
		return changed;
	}

	/**
	 * Looks the list up in the in-memory App.ccHashMap under a file-like key; nothing is read from
	 * disk.
	 */
	public synchronized CategoryContentList loadOldCategoryContentList(
			String id) {
		return App.ccHashMap.get("NotificationCategory_"
				+ id+".stored");
	}

	/**
	 * Reads the single notification file written by saveNotificationsCategoryContentList; null
	 * when it is absent or unreadable.
	 */
	public synchronized CategoryContentList loadNotificationsCategoryContentList() {
		CategoryContentList obj = null;
		File file = context
				.getFileStreamPath("LocalNotificationCategory.stored");
		if (file.exists()) {
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(new BufferedInputStream(
						new FileInputStream(file), 10240));
				obj = (CategoryContentList) ois
						.readUnshared();
			} catch (Exception e) {
				Log.e(TAG,
						"loadNotificationsCategoryContentList", e);
			} finally {
				Utils.safeClose(ois);
			}
		}
		return obj;
	}

	/**
	 * Before replacing the stored list, copies viewed flags from it: any new header whose title
	 * equals a viewed stored header, in any category, becomes viewed. The map then receives
	 * ccl.deepCopy() rather than ccl, and all exceptions are swallowed.
	 */
	public synchronized void saveCategoryContentList(String id,
			CategoryContentList ccl) {
		try {

			CategoryContentList existingCCList = App.ccHashMap
					.get("NotificationCategory_" + id + ".stored");
			if (existingCCList != null) {
				for (CategoryContent cc : ccl.getCategoryContent()) {
					for (ContentHeader ch : cc.getHeaders()) {
						for (CategoryContent ecc : existingCCList
								.getCategoryContent()) {
							for (ContentHeader ech : ecc.getHeaders()) {
								// Titles, not cids, decide the match here, and every new header is
								// compared with every stored header.
								if (ch.getTitle().equals(ech.getTitle())
										&& ech.isViewed()) {
									ch.setViewed(true);
								}
							}
						}
					}
				}
				// remove the existing ccl stored under the same key, so it is
				// replaced with the one passed to this method
				App.ccHashMap.remove("NotificationCategory_" + id + ".stored");
			}
			App.ccHashMap.put(
					"NotificationCategory_" + id + ".stored", ccl.deepCopy());
		} catch (Exception e) {
		}
	}

	/**
	 * Overwrites LocalNotificationCategory.stored with ccl and syncs it to storage; failures are
	 * only logged.
	 */
	public synchronized void saveNotificationsCategoryContentList(
			CategoryContentList ccl) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = context.openFileOutput(
					"LocalNotificationCategory.stored",
					Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(new BufferedOutputStream(fos,
					10240));
			oos.writeObject(ccl);
			oos.flush();
			fos.getFD().sync();
		} catch (Exception e) {
			Log.e(TAG,
					"saveNotificationsCategoryContentList", e);
		} finally {
			Utils.safeClose(oos);
			Utils.safeClose(fos);
		}
	}

	/**
	 * Fetches ContentList/id through loadData and parses each delivery into a CategoryContentList.
	 * With ignoreOld, cached deliveries are skipped, so only newly downloaded data reaches the
	 * callback. It also records the tab and category titles for id and passes a page path to
	 * loadData for tracking.
	 */
	public void loadCategoryContentList(
			final ApplicationConfiguration ac,
			String hash,
			String id,
			final boolean ignoreOld,
			String specificPk,
			final XmlResourceLoadedCallback<CategoryContentList> categoryContentListLoadCallback)
					throws Exception {
		if (hash != null || isOffline()) {
			if (App.isSandboxApp) {
				serviceUrl = App.serviceURL;
				this.appDatasource = App.datasource;
				this.changeSetID = App.changeSetID;
				this.supportedContentTypes = App.supportedContentTypes;
				this.appKey = App.appKey;
			}
			String relativeURL = null;
			// Without specificPk only the hash is sent; with it the URL also carries pk, an empty
			// pivotDate, df, px and format.
			if(specificPk == null)
				relativeURL = new StringBuilder()
			.append("ContentList/").append(id)
			.append("?hash=").append(hash).toString();
			else
				relativeURL = new StringBuilder()
			.append("ContentList/").append(id)
			.append("?hash=").append(hash)
			.append("&pk=").append(specificPk)
			.append("&pivotDate=")	// send an empty pivot date
			.append("&df=").append(App.deviceFeatures)
			.append("&px=")
			.append("&format=").toString();

			if(isOffline())
				saveOfflineStats(relativeURL);

			final String requestString = extendRequest(new StringBuilder(String.valueOf(this.serviceUrl))
			.append(relativeURL)
			.toString());

			Log.i(TAG, "GET CONTENT LIST "+requestString);

			// Finds the first tab whose categories contain id; the labeled break leaves both loops
			// at once, and with no match the previous static titles stay.
			String tabGaView = null;
			if(ac != null){
				tabLoop:
				for(TabConfiguration tc:ac.getTabs()){
					for(CategoryConfiguration cc:tc.getCategories()){
						if(id.equals(cc.getKey())){
							tabName = tc.getTitle();
							groupName = cc.getTitle();
							break tabLoop;
						}
					}
				}
				// The page path is built only when the main tracker exists; for tab News and group
				// Today it is /News/Today.
				if(App.mGaTracker != null)
					tabGaView =  "/"+tabName+"/"+groupName;
			}

			final String gaView = tabGaView;

			loadData(requestString, new DataLoadCallback() {
				@Override
				public void onLoad(InputStream data, File file,
						Date lastModified, boolean newlyLoaded, boolean isFromPreBundle)
								throws Exception {
					try {
						if (ignoreOld && !newlyLoaded)
							return;

						CategoryContentList result = null;
						try {
							// Cache-read errors are swallowed and the stream is parsed instead;
							// parse errors and WebServiceException from parseDocument propagate to
							// loadData.
							result = getParsedObject(requestString, data,
									lastModified);
						} catch (Exception e) {
						}

						if (result == null)
							result = parseDocument(requestString, data,
									CategoryContentList.FACTORY);
						categoryContentListLoadCallback
						.xmlResourceLoaded(result);
					} finally {
						Utils.safeClose(data);
					}

				}

				@Override
				public void inaccessible() {
					categoryContentListLoadCallback.xmlResourceLoaded(null);
				}

				@Override
				public void finish() {
				}
			}, false, gaView);
		}
	}

	/**
	 * Runs a content search with the URL-encoded text through loadData; each delivery goes to the
	 * callback, from the .parsed cache when fresh, otherwise parsed from the stream.
	 */
	public void search(String hash, String searchString,
			final XmlResourceLoadedCallback<CategoryContentList> categoryContentListLoadCallback)
					throws Exception {
		if (hash != null || isOffline()) {
			if (App.isSandboxApp) {
				serviceUrl = App.serviceURL;
				this.appDatasource = App.datasource;
				this.changeSetID = App.changeSetID;
				this.supportedContentTypes = App.supportedContentTypes;
				this.appKey = App.appKey;
			}
			String relativeURL = new StringBuilder()
			.append("Search/Content?").append("search=")
			.append(Uri.encode(searchString)).append("&hash=").append(hash)
			.toString();

			if(isOffline())
				saveOfflineStats(relativeURL);

			final String requestString = extendRequest(new StringBuilder(String.valueOf(this.serviceUrl))
			.append(relativeURL)
			.toString());

			loadData(requestString, new DataLoadCallback() {
				@Override
				public void onLoad(InputStream data, File file,
						Date lastModified, boolean newlyLoaded, boolean isFromPreBundle)
								throws Exception {
					try {
						CategoryContentList result = null;
						try {
							result = getParsedObject(requestString, data,
									lastModified);
						} catch (Exception e) {
						}

						if (result != null)
							categoryContentListLoadCallback
							.xmlResourceLoaded(result);
						else {
							result = parseDocument(requestString, data,
									CategoryContentList.FACTORY);
							categoryContentListLoadCallback
							.xmlResourceLoaded(result);
						}
					} finally {
						Utils.safeClose(data);
					}

				}

				@Override
				public void inaccessible() {
					categoryContentListLoadCallback.xmlResourceLoaded(null);
				}

				@Override
				public void finish() {
				}
			}, false, null);
		}
	}

	/**
	 * Returns the object that parseDocument serialized for this URL when that file is not older
	 * than lastModified, else null; the stream is never read, so the caller can still parse it.
	 * Example: .parsed written at 100, data modified at 90: reused; data modified at 120: null.
	 */
	@SuppressWarnings("unchecked")
	<T> T getParsedObject(String requestString, InputStream stream,
			Date lastModified) throws Exception {
		T result = null;
		String fileName = new StringBuilder(String.valueOf(Utils.urlToFileName(requestString)))
		.append(".parsed").toString();
		File file = context.getFileStreamPath(fileName);
		if (file.exists() && !new Date(file.lastModified()).before(lastModified)) {
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(new BufferedInputStream(
						new FileInputStream(file), 10240));
				result = (T) ois
						.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Throwable t) {
				// errors while reading the cached object leave the result empty
			} finally {
				Utils.safeClose(ois);
			}
		}
		return result;
	}

	/**
	 * Same lookup as getParsedObject without the age check; the stream is ignored.
	 */
	@SuppressWarnings("unchecked")
	<T> T getCachedObject(String requestString, InputStream stream)
			throws Exception {
		T result = null;
		String fileName = new StringBuilder(String.valueOf(Utils.urlToFileName(requestString)))
		.append(".parsed").toString();
		File file = context.getFileStreamPath(fileName);
		if (file.exists()) {
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(new BufferedInputStream(
						new FileInputStream(file), 10240));
				result = (T) ois
						.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Throwable t) {
				// errors while reading the cached object leave the result empty
			} finally {
				Utils.safeClose(ois);
			}
		}
		return result;
	}

	/**
	 * Parses the stream into a key map, turns it into T with factory, and writes T to the .parsed
	 * file named after the URL so getParsedObject can reuse it. Synchronized on this manager, so
	 * two loader threads never write these files at once.
	 */
	synchronized <T> T parseDocument(String requestString,
			InputStream stream, TransferrableObjectFactory<T> factory)
					throws Exception {
		String fileName = new StringBuilder(
				String.valueOf(Utils.urlToFileName(requestString))).append(".parsed")
				.toString();

		HashMap<String, ?> data = dataLoader.parse(stream);
		// A response carrying an ErrorCode key becomes a WebServiceException, which loadData logs
		// without marking the network unreachable; no .parsed file is written.
		if (data.containsKey("ErrorCode")) {
			throw new WebServiceException(data);
		}

		T res = factory.createObject(data);
		data.clear();
		// openFileOutput truncates an existing file, so the older object for the same URL is
		// replaced.
		FileOutputStream fos = context.openFileOutput(fileName,
				Context.MODE_PRIVATE);
		ObjectOutputStream oos = new ObjectOutputStream(
				new BufferedOutputStream(fos, 10240));
		oos.writeObject(res);
		oos.flush();
		Utils.safeClose(oos);
		Utils.safeClose(fos);
		return res;
	}

	/**
	 * Loads Content/mid through loadData. A fresh .parsed copy is delivered without tracking; a
	 * newly parsed item is delivered after a page view /tab/group/title is sent to each tracker,
	 * using the static names left by loadCategoryContentList. Parse or tracking errors deliver
	 * null.
	 */
	public void getContentItem(String hash, final String mid,
			final XmlResourceLoadedCallback<ContentItem> contentItemReloadedCallback)
					throws Exception {
		if (hash != null || isOffline()) {
			String relativeURL = new StringBuilder().append("Content/")
					.append(mid).append("?").append("hash=").append(hash)
					.append("&df=").append(App.deviceFeatures)
					.append("&px=").append("&format=").toString();

			if(isOffline())
				saveOfflineStats(relativeURL);

			final String requestString = extendRequest(new StringBuilder(String.valueOf(this.serviceUrl))
			.append(relativeURL).toString());

			Log.i(TAG, "GET CONTENT " + requestString);

			loadData(requestString, new DataLoadCallback() {
				@Override
				public void onLoad(InputStream data, File file,
						Date lastModified, boolean newlyLoaded, boolean isFromPreBundle)
								throws Exception {
					try {
						ContentItem result = null;
						try {
							result = getParsedObject(requestString, data,
									lastModified);
						} catch (Exception e) {
						}

						try {
							if (result != null)
								contentItemReloadedCallback
								.xmlResourceLoaded(result);
							else {
								result = parseDocument(requestString, data,
										ContentItem.FACTORY);

								// trackPasskeys sets the passkey dimension before each view, so
								// the view carries the current passkeys.
								if (App.mGaTracker != null){
									trackPasskeys(App.mGaTracker);
									App.mGaTracker.sendView("/"+tabName+"/"+groupName+"/"+result.getContentHeader().getTitle());
								}
								if (App.mBallyGaTracker != null){
									trackPasskeys(App.mBallyGaTracker);
									App.mBallyGaTracker.sendView("/"+tabName+"/"+groupName+"/"+result.getContentHeader().getTitle());
								}

								contentItemReloadedCallback
								.xmlResourceLoaded(result);
							}
						}catch(Exception ex){
							Log.e(TAG,"error on loading content item id=" + mid, ex);
							contentItemReloadedCallback
							.xmlResourceLoaded(null);
						}
					} finally {
						Utils.safeClose(data);
					}
				}

				@Override
				public void inaccessible() {
					contentItemReloadedCallback.xmlResourceLoaded(null);
				}

				@Override
				public void finish() {
				}
			}, false, null);
		}
	}

	/**
	 * Like getContentItem, but when a fresh .parsed copy exists the delivery is dropped without
	 * calling back; the callback runs only for data parsed from the stream or for errors.
	 */
	public void getContentItemFromServerOnly(String hash, final String mid,
			final XmlResourceLoadedCallback<ContentItem> contentItemReloadedCallback)
					throws Exception {
		if (hash != null || isOffline()) {
			String relativeURL = new StringBuilder().append("Content/")
					.append(mid).append("?").append("hash=").append(hash)
					.append("&df=").append(App.deviceFeatures)
					.append("&px=").append("&format=").toString();

			if(isOffline())
				saveOfflineStats(relativeURL);

			final String requestString = extendRequest(new StringBuilder(String.valueOf(this.serviceUrl))
			.append(relativeURL).toString());

			loadData(requestString, new DataLoadCallback() {
				@Override
				public void onLoad(InputStream data, File file,
						Date lastModified, boolean newlyLoaded, boolean isFromPreBundle)
								throws Exception {
					try {
						ContentItem result = null;
						try {
							result = getParsedObject(requestString, data,
									lastModified);
						} catch (Exception e) {
						}

						if (result != null)
							return;

						try {
							result = parseDocument(requestString, data,
									ContentItem.FACTORY);

							if (App.mGaTracker != null){
								trackPasskeys(App.mGaTracker);
								App.mGaTracker.sendView("/"+tabName+"/"+groupName+"/"+result.getContentHeader().getTitle());
							}
							if (App.mBallyGaTracker != null){
								trackPasskeys(App.mBallyGaTracker);
								App.mBallyGaTracker.sendView("/"+tabName+"/"+groupName+"/"+result.getContentHeader().getTitle());
							}

							contentItemReloadedCallback.xmlResourceLoaded(result);
						}catch(Exception ex){
							Log.e(TAG,"error on loading content item id=" + mid, ex);
							contentItemReloadedCallback.xmlResourceLoaded(null);
						}
					} finally {
						Utils.safeClose(data);
					}
				}

				@Override
				public void inaccessible() {
					contentItemReloadedCallback.xmlResourceLoaded(null);
				}

				@Override
				public void finish() {
				}
			}, false, null);
		}
	}

	/**
	 * Loads Map/mapId; loadData sends the /DefaultMap page view after each network request when
	 * the main tracker exists.
	 */
	public void getMapItem(String hash, String mapId,
			final XmlResourceLoadedCallback<MapItem> mapItemReloadedCallback)
					throws Exception {
		if (hash != null || isOffline()) {
			if (App.isSandboxApp) {
				serviceUrl = App.serviceURL;
				this.appDatasource = App.datasource;
				this.changeSetID = App.changeSetID;
				this.supportedContentTypes = App.supportedContentTypes;
				this.appKey = App.appKey;
			}
			String relativeURL = new StringBuilder().append("Map/")
					.append(mapId).append("?").append("hash=").append(hash)
					.append("&df=").append(App.deviceFeatures)
					.append("&px=").append("&format=").toString();

			if(isOffline())
				saveOfflineStats(relativeURL);

			final String requestString = extendRequest(new StringBuilder(String.valueOf(this.serviceUrl))
			.append(relativeURL).toString());

			String tabGaView = null;
			if(App.mGaTracker != null)
				tabGaView =  "/DefaultMap";

			final String gaView = tabGaView;

			loadData(requestString, new DataLoadCallback() {
				@Override
				public void onLoad(InputStream data, File file,
						Date lastModified, boolean newlyLoaded, boolean isFromPreBundle)
								throws Exception {
					try {
						MapItem result = null;
						try {
							result = getParsedObject(requestString, data,
									lastModified);
						} catch (Exception e) {
						}

						if (result != null)
							mapItemReloadedCallback
							.xmlResourceLoaded(result);
						else {
							result = parseDocument(requestString, data,
									MapItem.FACTORY);
							mapItemReloadedCallback
							.xmlResourceLoaded(result);
						}
					} finally {
						Utils.safeClose(data);
					}
				}

				@Override
				public void inaccessible() {
					mapItemReloadedCallback.xmlResourceLoaded(null);
				}

				@Override
				public void finish() {
				}
			}, false, gaView);
		}
	}

	/**
	 * Sends a rating for content id: tracker events first, then a GET whose response is ignored.
	 * An IOException starts the offline window; an empty id sends nothing.
	 */
	public void rate(String hash, String id, Integer rate) throws Exception {
		if (hash != null || isOffline()) {
			if (App.isSandboxApp) {
				serviceUrl = App.serviceURL;
				this.appDatasource = App.datasource;
				this.changeSetID = App.changeSetID;
				this.supportedContentTypes = App.supportedContentTypes;
				this.appKey = App.appKey;
			}
			if (id == null || id.equals(""))
				return;

			String relativeURL = new StringBuilder().append("Content/")
					.append(id).append("/AddRating/").append(rate)
					.append("?").append("hash=").append(hash).toString();

			if(isOffline())
				saveOfflineStats(relativeURL);

			final String requestString = extendRequest(new StringBuilder(String.valueOf(this.serviceUrl))
			.append(relativeURL).toString());

			String category = "Content";
			String action = "Rate";
			if (App.mGaTracker != null && 
					App.mGaTracker != null)
			{
				// The rating doubles as the event value, parsed from its string form.
				App.mGaTracker.sendEvent(category, action, id, Long.parseLong("" + rate));
			}
			if (App.mBallyGaTracker != null && 
					App.mBallyGaTracker != null)
			{
				App.mBallyGaTracker.sendEvent(category, action, id,
						Long.parseLong("" + rate));
			}

			try {
				HttpGet request = new HttpGet(requestString);
				request.setHeader("User-Agent", App.userAgent);
				request.setHeader("x-bally-useragent", App.userAgent);
				request.setHeader("Accept-Language", Locale.getDefault()
						.getLanguage());
				getHttpClient().execute(request, new BasicHttpContext());
			} catch (IOException e) {
				Log.d(TAG, "network unreachable");
				lastOfflineTime = new Date();
				networkUnreachable = true;
			}
		}
	}
	
	
	/**
	 * Requests a short URL from the content service.
	 * Returns "" if there is no session and the network is available,
	 * null if the request could not be made.
	 * @param inputURL
	 * @param hash
	 * @return
	 * @throws Exception
	 */
	public String getShortURL(String inputURL, String hash) throws Exception {
		// A success returns inside the try; every path that falls out of the online branch ends as
		// null below.
		String res = "";		
		if (hash != null || isOffline()) {
			if (!isOffline()) {
				try {
					String requestString = new StringBuilder(String.valueOf(this.serviceUrl))
					.append("Short/Url?hash=")
					.append(hash)
					.toString();

					URL mUrl = new URL(requestString);
					HttpURLConnection urlConn = (HttpURLConnection)mUrl.openConnection();        
					urlConn.setRequestMethod("POST");
					urlConn.setConnectTimeout(15000);
					urlConn.setReadTimeout(15000);
					urlConn.setDoOutput(true);
					// The long URL is the raw UTF-8 request body; with a null inputURL the POST
					// has no body.
					if (inputURL != null) urlConn.getOutputStream().write(inputURL.getBytes("UTF8"), 0, inputURL.getBytes("UTF8").length);
					InputStream serviceStream = urlConn.getInputStream();				
					// The short URL is the text of the first string element in the XML reply.
					res = dataLoader.loadXmlResourceContent(serviceStream)
							.getElementsByTagName("string")
							.item(0)
							.getFirstChild()
							.getNodeValue();
					;

					serviceStream.close();
					networkUnreachable = false;
					return res;
				} catch (UnknownHostException e) {
					Log.d(TAG, "network unreachable");
					lastOfflineTime = new Date();
					networkUnreachable = true;
				}
			} 
			res = null;
		}
		
		return res;
	}


	/**
	 * Reports an action to Content/AddAction on a background thread and returns at once; null id
	 * and gid are sent as empty values. The one-argument URLEncoder.encode encodes dfmp with the
	 * platform default charset.
	 */
	public void notifyDfmp(String hash, final String id, final String gid,
			String dfmpRequest) {
		if (hash != null || isOffline()) {
			if (App.isSandboxApp) {
				serviceUrl = App.serviceURL;
				this.appDatasource = App.datasource;
				this.changeSetID = App.changeSetID;
				this.supportedContentTypes = App.supportedContentTypes;
				this.appKey = App.appKey;
			}
			String relativeURL = new StringBuilder().append("Content/AddAction")
					.append("?").append("hash=").append(hash).append("&")
					.append("cid").append("=").append((id == null) ? "" : id)
					.append("&").append("gid").append("=")
					.append((gid == null) ? "" : gid).append("&").append("dfmp")
					.append("=").append(URLEncoder.encode(dfmpRequest))
					.append("&").append("df=").append(App.deviceFeatures)
					.append("&px=").toString();

			if(isOffline())
				saveOfflineStats(relativeURL);

			final String requestString = extendRequest(new StringBuilder(String.valueOf(this.serviceUrl))
			.append(relativeURL).toString());

			// The response is never read; only an IOException is handled, by starting the offline
			// window.
			new Thread() {

				@Override
				public void run() {
					try {
						HttpGet request = new HttpGet(requestString);
						request.setHeader("User-Agent", App.userAgent);
						request.setHeader("x-bally-useragent", App.userAgent);
						request.setHeader("Accept-Language", Locale.getDefault()
								.getLanguage());
						getHttpClient().execute(request, new BasicHttpContext());
					} catch (IOException e) {
						Log.d(TAG, "network unreachable");						
						lastOfflineTime = new Date();
						networkUnreachable = true;
					}
				}

			}.start();
		}
	}

	/**
	 * Registers instanceId for push on a background thread. Unlike the content calls it has no
	 * hash guard, and while offline the request is both recorded and still attempted.
	 */
	public void registerPush(final String instanceId) {
		if (App.isSandboxApp) {
			serviceUrl = App.serviceURL;
			this.appDatasource = App.datasource;
			this.changeSetID = App.changeSetID;
			this.supportedContentTypes = App.supportedContentTypes;
			this.appKey = App.appKey;
		}

		String deviceType = "Android";
		String deviceId = App.deviceId;

		String relativeURL = new StringBuilder().append("Push/Register")
				.append("?").append("i=").append(instanceId).append("&")
				.append("devType").append("=").append(deviceType).append("&")
				.append("devID").append("=").append(deviceId).append("&")
				.append("tags").append("=").toString();

		if(isOffline())
			saveOfflineStats(relativeURL);
		final String requestString = extendRequest(new StringBuilder(String.valueOf(this.serviceUrl))
		.append(relativeURL).toString());

		new Thread() {

			@Override
			public void run() {
				try {
					HttpGet request = new HttpGet(requestString);
					request.setHeader("User-Agent", App.userAgent);
					request.setHeader("x-bally-useragent", App.userAgent);
					request.setHeader("Accept-Language", Locale.getDefault()
							.getLanguage());
					getHttpClient().execute(request, new BasicHttpContext());
				} catch (IOException e) {
					Log.d(TAG, "network unreachable");
					lastOfflineTime = new Date();
					networkUnreachable = true;
				}
			}

		}.start();
	}

	/**
	 * Appends params verbatim after i=instanceId, so the caller must pass already encoded
	 * key=value pairs joined by &. Like registerPush, it sends even while offline.
	 */
	public void sendPushTags(String params, final String instanceId) {
		if (App.isSandboxApp) {
			serviceUrl = App.serviceURL;
			this.appDatasource = App.datasource;
			this.changeSetID = App.changeSetID;
			this.supportedContentTypes = App.supportedContentTypes;
			this.appKey = App.appKey;
		}

		String relativeURL = new StringBuilder().append("Push/ChangeTags")
				.append("?").append("i=").append(instanceId).append("&")
				.append(params).toString();

		if(isOffline())
			saveOfflineStats(relativeURL);

		final String requestString = extendRequest(new StringBuilder(String.valueOf(this.serviceUrl))
		.append(relativeURL).toString());

		new Thread() {

			@Override
			public void run() {
				try {
					HttpGet request = new HttpGet(requestString);
					request.setHeader("User-Agent", App.userAgent);
					request.setHeader("x-bally-useragent", App.userAgent);
					request.setHeader("Accept-Language", Locale.getDefault()
							.getLanguage());
					getHttpClient().execute(request, new BasicHttpContext());
				} catch (IOException e) {
					Log.d(TAG, "network unreachable");
					lastOfflineTime = new Date();
					networkUnreachable = true;
				}
			}

		}.start();
	}

	/**
	 * Creates a new DefaultHttpClient for every request; nothing is pooled between calls.
	 */
	public HttpClient getHttpClient() {
		HttpClient res = new DefaultHttpClient();
		return res;
	}

	/**
	 * Serves one URL in two phases on a new thread: first any cached file (or a fallback file
	 * without pk) goes to onLoad with newlyLoaded false, then, when online or for app/config, the
	 * network copy goes to onLoad with newlyLoaded true if it is new or changed. inaccessible runs
	 * only if neither phase delivered, and finish always runs last. The method itself returns at
	 * once.
	 */
	public void loadData(final String dataUrl, final DataLoadCallback callback,
			final boolean forceLoad, final String gaView) throws Exception {
		// A null or empty URL is rejected on the caller's thread before any thread starts.
		if (dataUrl == null || dataUrl.length() == 0) {
			throw new IllegalArgumentException(
					"empty url - programm error");
		}
		Thread t = new Thread() {

			@Override
			public void run() {

				boolean resourceInaccessible = true;

				String filePath;
				// Service URLs map to paths through Utils; other URLs just swap ? and & for _, so
				// a?x=1&y=2 becomes a_x=1_y=2.
				if (dataUrl.startsWith(serviceUrl))
					filePath = Utils.convertUrlToFilePath(dataUrl);
				else {
					filePath = dataUrl.replaceAll("[\\?\\&]", "_");
				}

				File file = Utils.getResourceFile(context, filePath);

				ClosableBufferedInputStream fileInputStream = null;

				try {
					if (file != null && file.exists()) {
						fileInputStream = new ClosableBufferedInputStream(
								openFileForReading(filePath));
						// The cached copy is wrapped in ClosableBufferedInputStream so the network
						// phase can tell when the consumer has closed it.
						callback.onLoad(fileInputStream, Utils
								.getResourceFile(context, filePath), new Date(
								file.lastModified()), false, false);
						resourceInaccessible = false;
					} else {
						if (dataUrl.startsWith(serviceUrl)) {
							String anotherFilePathToTry = Utils
									.convertUrlToFilePathWithoutPk(dataUrl);
							// When no file exists for the full URL, a file under the path without
							// pk is tried and reported with isFromPreBundle true.
							if (!anotherFilePathToTry.equals(filePath)) {
								File anotherFile = Utils.getResourceFile(context, anotherFilePathToTry);
								if (anotherFile != null && anotherFile.exists()) {
									fileInputStream = new ClosableBufferedInputStream(
											openFileForReading(anotherFilePathToTry));
									callback.onLoad(fileInputStream, anotherFile,
											new Date(anotherFile.lastModified()),
											false, true);
									resourceInaccessible = false;
								}
							}
						}
					}
				} catch (Exception e) {
					// A failure while serving the cached copy is only logged; the network phase
					// still runs.
					e.printStackTrace();
					Log.e(TAG, "unable to use precached file " + dataUrl, e);
				}

				// the app configuration is requested even when offline
				if (!isOffline() || dataUrl.toLowerCase().contains("app/config")) {
					try {

						// After a cached delivery, and unless forceLoad, the network phase starts
						// 500 ms later; with no cached delivery it starts at once.
						if (!resourceInaccessible && !forceLoad) {
							Thread.sleep(500);
						}

						// reloads are not throttled: the last load time is recorded but not checked
						Long rt = null;
						if (rt == null
								|| System.currentTimeMillis() - rt >= 30 * 1000) {
								// The time is recorded before the request, so a failed request
								// still updates it.
								resourceLastLoadTimes
								.put(dataUrl, System.currentTimeMillis());

							HttpGet request = new HttpGet(dataUrl);
							request.setHeader("User-Agent", App.userAgent);
							request.setHeader("x-bally-useragent", App.userAgent);
							HttpResponse r = getHttpClient().execute(request,
									new BasicHttpContext());

							// Page views are sent after every network request when gaView is
							// given, whether or not the content changed.
							if(gaView != null && App.mGaTracker != null){
								trackPasskeys(App.mGaTracker);
								App.mGaTracker.sendView(gaView);
							}
							if(gaView != null && App.mBallyGaTracker != null){
								trackPasskeys(App.mBallyGaTracker);
								App.mBallyGaTracker.sendView(gaView);
							}

							if (file.exists()) {
								Header[] h = r.getHeaders("last-modified");
								Date lmd = null;
								// A malformed Last-Modified value throws, lands in the generic
								// catch and marks the network unreachable.
								if (h.length > 0) {
									String lmdString = h[0].getValue();
									lmd = LAST_MODIFIED_TIME_FORMAT
											.parse(lmdString);
								}
								file.lastModified();
								long lmdRemote = 0;
								// With no Last-Modified header the download is compared byte for
								// byte with the cached file and saved only when they differ.
								if (lmd == null) {
									ByteArrayBuffer tmpBuf = new ByteArrayBuffer(
											10240);
									InputStream newIs = null;
									InputStream oldIs = null;
									boolean save = false;
									try {
										try {
											newIs = r.getEntity().getContent();
											oldIs = openFileForReading(filePath);
											if (Utils.contentEquals(newIs, oldIs,
													tmpBuf)) {
												save = false;
											} else {
												save = true;
											}
										} catch (FileNotFoundException e) {
											Log.d(TAG, "files comparison exception", e);
										}
									} finally {
										Utils.safeClose(newIs);
										Utils.safeClose(oldIs);
									}
									// Before overwriting, waits in 100 ms steps until the consumer
									// closes the cached stream. forceLoad skips the wait because
									// getApplicationConfiguration keeps that stream open until
									// finish, which runs only after this thread gets past here.
									if (save) {
										while (!forceLoad
												&& !fileInputStream.isClosed()) {
											Thread.sleep(100);
										}
										// The file is rewritten from tmpBuf, so the comparison
										// must leave the downloaded bytes in that buffer; onLoad
										// then gets the file with the current time as
										// lastModified.
										FileOutputStream fileOutput = new FileOutputStream(
												file);
										ByteArrayInputStream bais = new ByteArrayInputStream(tmpBuf.toByteArray());
										Utils.copy(bais, fileOutput);
										bais.close();
										fileOutput.close();
										callback.onLoad(
												new FileInputStream(file), file,
												new Date(), true, false);
									}
								} else if (lmd.getTime() > lmdRemote) {
									// lmdRemote stays 0, so any Last-Modified after the epoch
									// takes this branch: the body is cached and delivered with the
									// header's time as lastModified.
									callback.onLoad(
											loadAndCacheData(filePath, r),
											Utils.getResourceFile(context,
													filePath), new Date(
															lmd.getTime()), true, false);
								}
							} else {
								// With no file at the full path, including when a pk-less fallback
								// was served, the download is cached there and delivered with the
								// current time.
								callback.onLoad(loadAndCacheData(filePath, r),
										Utils.getResourceFile(context, filePath),
										new Date(), true, false);
							}

							// Any completed request counts as a delivery, even when unchanged
							// content produced no onLoad, so inaccessible is not called.
							resourceInaccessible = false;
							networkUnreachable = false;
						}

					} catch (WebServiceException wse) {
						// A server error from parseDocument leaves the offline state untouched;
						// every other exception, including one thrown by onLoad, starts the
						// offline window.
						wse.printStackTrace();
						Log.d(TAG, "WebServiceException", wse);
					} catch (Exception ex) {
						ex.printStackTrace();
						Log.d(TAG, "network unreachable", ex);
						lastOfflineTime = new Date();
						networkUnreachable = true;
					}
				}

				if(resourceInaccessible)
					callback.inaccessible();
				callback.finish();
			}
		};
		t.start();
	}

	/**
	 * Copies the whole response body into the resource file, then returns a new buffered stream
	 * over that file, which the callback must close; synchronized on this manager like
	 * parseDocument.
	 */
	synchronized InputStream loadAndCacheData(String filePath,
			HttpResponse response) throws IOException, FileNotFoundException {
		InputStream serviceStream = new BufferedInputStream(response.getEntity()
				.getContent());
		File f = Utils.getResourceFile(context, filePath);
		// createNewFile does nothing when the file exists; the FileOutputStream then truncates it.
		f.createNewFile();
		FileOutputStream fileOutput = new FileOutputStream(f);
		Utils.copy(serviceStream, fileOutput);
		serviceStream.close();
		fileOutput.close();

		return new BufferedInputStream(new FileInputStream(f),
				10240);
	}

	FileInputStream openFileForReading(String filePath)
			throws FileNotFoundException {
		return new FileInputStream(Utils.getResourceFile(context, filePath));
	}

	/**
	 * Appends stored passkeys as one comma-separated pk parameter and the last known location as
	 * lat and lng; a ? at an index above 0 decides between & and ?. Example: X?hash=h with
	 * passkeys "a b" and "c" gives X?hash=h&pk=a+b,c, followed by &lat=…&lng=… when a location is
	 * known.
	 */
	String extendRequest(String str) {
		StringBuilder req = new StringBuilder(str);
		List<Passkey> keys = PasskeysManager.getInstance(context)
				.getAllPasskeys();
		if (!keys.isEmpty()) {
			req.append(req.indexOf("?") > 0 ? "&" : "?").append("pk=");
			for (Passkey passkey : keys) {
				req.append(URLEncoder.encode(passkey.getKey())).append(",");
			}
			// Drops the trailing comma left by the loop.
			req.setLength(req.length() - 1);
		}
		if (lastKnownLocation != null) {
			req.append(req.indexOf("?") > 0 ? "&lat=" : "?lat=")
					.append(lastKnownLocation.getLatitude());
			req.append("&lng=").append(lastKnownLocation.getLongitude());
		}
		return req.toString();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Later extendRequest calls use this fix; URLs already built keep the old one.
		lastKnownLocation = location;
	}

	/*---------------------------------TRACK USER LOCATION BEGIN-------------------------------*/

	public void trackUserLocation(Location location){
		// Posts the given location as an Atom XML entry to
		// ApplicationConfiguration.postUserLocURL, using POST with an X-HTTP-METHOD header of
		// MERGE, when ApplicationConfiguration.isTrackUserLocation is set. Every failure,
		// including a missing URL, is printed and swallowed.
		boolean isTrackUserLocation = ApplicationConfiguration.isTrackUserLocation;
		try{
			if(!isTrackUserLocation)
				return;

			String requestString = ApplicationConfiguration.postUserLocURL;
			StringBuilder strBuilder = new StringBuilder();			
			Map<String, String> params = new HashMap<String, String>();
			String partitionKey = "YOUR_PARTITION_KEY";
			String rowKey = "YOUR_ROW_KEY";


			params.put("Latitude", ""+location.getLatitude());
			params.put("Longitude",""+ location.getLongitude());
			params.put("PartitionKey", partitionKey);
			params.put("RowKey", rowKey);

			URL mUrl = new URL(requestString);
			HttpURLConnection urlConn = (HttpURLConnection)mUrl.openConnection();        
			urlConn.setRequestProperty("X-HTTP-METHOD", "MERGE");
			urlConn.setRequestMethod("POST");

			urlConn.setConnectTimeout(15000);
			urlConn.setReadTimeout(15000);
			urlConn.setDoOutput(true);

			String formattedString = new StringBuilder(
					"<?xml version=\"1.0\" encoding=\"utf-8\"?>")
			.append("<entry xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\" xmlns=\"http://www.w3.org/2005/Atom\">")
			.append("  <title /> <updated></updated>")
			.append("  <author>")
			.append("    <name />")
			.append("  </author>")
			.append("  <id></id>")
			.append("  <content type=\"application/xml\">")
			.append("    <m:properties>")
			.append("     <d:Latitude m:type=\"Edm.Double\">").append(location.getLatitude()).append("</d:Latitude>")
			.append("     <d:Longitude m:type=\"Edm.Double\">").append(location.getLongitude()).append("</d:Longitude>")
			.append("     <d:PartitionKey>").append(partitionKey).append("</d:PartitionKey>")
			.append("     <d:RowKey>").append(rowKey).append("</d:RowKey>")
			.append("    </m:properties>")
			.append("  </content>")
			.append("</entry>")
			.toString();

			urlConn.getOutputStream().write(formattedString.getBytes("UTF8"), 0, formattedString.getBytes("UTF8").length);

			InputStream serviceStream = urlConn.getInputStream();
			InputStreamReader is = new InputStreamReader(serviceStream);
			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(is);
			String read = br.readLine();
			while (read!= null) {
				sb.append(read);
				read = br.readLine();
			}

			// A 200 reply sets BaseAppHelper.offlineStatsComplete, the same flag sendOfflineStats
			// sets.
			if (urlConn.getResponseCode() == 200) {
				BaseAppHelper.offlineStatsComplete = true;
			}

			serviceStream.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/*---------------------TRACK USER LOCATION END--------------------------------*/

	public void clearResource(String resourceName) {
		// Deletes the cached raw file for a URL and forgets its last load time, so the next
		// loadData finds no file at that path.
		String filePath = Utils.convertUrlToFilePath(resourceName);
		File file = Utils.getResourceFile(context, filePath);
		file.delete();
		resourceLastLoadTimes.remove(resourceName);
	}

	private void trackPasskeys(Tracker tracker){
		// Sets custom dimension 1 to the comma-joined, URL-encoded passkeys; with no passkeys the
		// tracker keeps whatever value it had.
		StringBuffer passkeys = new StringBuffer("");
		List<Passkey> keys = PasskeysManager.getInstance(context)
				.getAllPasskeys();
		if (!keys.isEmpty()) {
			for (Passkey passkey : keys) {
				passkeys.append(URLEncoder.encode(passkey.getKey())).append(",");
			}
			passkeys.setLength(passkeys.length() - 1);
			tracker.setCustomDimension(1, passkeys.toString());	
		}
	}


	/**
	 * Appends {date, req} for a request made while offline to the shared array and rewrites the
	 * whole file from it. The date has the form /Date(millis offset)/, so millis 1000 at offset
	 * +0530 gives /Date(1000+0530)/.
	 */
	private void saveOfflineStats(String relativeURL) {
		if(!isOfflineStatsEnabled)
			return;

		String s = (String) loadObjectFromFile(OFFLINE_STATS_ARRAY);		

		try {
			JSONObject object = new JSONObject();
			object.put("date","/Date("+(new Date().getTime()+""+getCurrentTimezoneOffset() + ")/"));
			object.put("req", relativeURL);
			statsJSONArray.add(object);

			saveObjectInFile(statsJSONArray.toJSONString(), OFFLINE_STATS_ARRAY);
		} catch (JSONException e) {
			e.printStackTrace();
		}				
	}


	/**
	 * Returns the default zone's current offset, daylight saving included, as a sign plus hhmm.
	 * Example: 19 800 000 ms gives 5 h and 30 min, so +05:30 and then +0530; -12 600 000 ms gives
	 * -3 and -30, whose absolute values make -0330.
	 */
	@SuppressLint("DefaultLocale")
	public static String getCurrentTimezoneOffset() {
		TimeZone tz = TimeZone.getDefault();
		Calendar cal = GregorianCalendar
				.getInstance(tz);
		int offsetInMillis = tz.getOffset(cal
				.getTimeInMillis());

		String offset = String.format(
				"%02d:%02d",
				Math.abs(offsetInMillis / 3600000),
				Math.abs((offsetInMillis / 60000) % 60));
		offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
		return offset.replaceAll(":", "");
	}

	/**
	 * Builds a new list of two fixed entries that share one UUID and map position and differ in
	 * major, minor, name and popup text; no service is called.
	 */
	public ArrayList<BeaconInfo> getBeaconsInfo() {

		ArrayList<BeaconInfo> beaconsInfo = new ArrayList<BeaconInfo>();
		BeaconInfo beaconInfo = new BeaconInfo();
		beaconInfo.setUUID("B9407F30-F5F8-466E-AFF9-25556B57FE6D");// a beacon is also uniquely identify by its uuid - major - minor
		beaconInfo.setMajor(59936);
		beaconInfo.setMinor(22446);
		beaconInfo.setName("Beacon 1");
		beaconInfo.setDescription("");
		beaconInfo.setType("");
		beaconInfo.setLatitude("0");
		beaconInfo.setLongitude("0");
		beaconInfo.setMapCoordinateX(216);
		beaconInfo.setMapCoordinateY(305);
		beaconInfo.setPopupViewEntryCID("You are close to beacon 1");
		beaconsInfo.add(beaconInfo);

		beaconInfo = new BeaconInfo();
		beaconInfo.setUUID("B9407F30-F5F8-466E-AFF9-25556B57FE6D");// a beacon is also uniquely identify by its uuid - major - minor
		beaconInfo.setMajor(32164);
		beaconInfo.setMinor(58315);
		beaconInfo.setName("Beacon 2");
		beaconInfo.setDescription("");
		beaconInfo.setType("");
		beaconInfo.setLatitude("0");
		beaconInfo.setLongitude("0");
		beaconInfo.setMapCoordinateX(216);
		beaconInfo.setMapCoordinateY(305);
		beaconInfo.setPopupViewEntryCID("You are close to beacon 2");
		beaconsInfo.add(beaconInfo);

		return beaconsInfo;
	}

	/**
	 * Overload that also sends the player's position and in/out status. Status In blanks the exit
	 * time and Out blanks the entry time; any other value keeps both, and a null status throws.
	 */
	public void monitorPlayerRegion(String playerId, String nid, String entryTime,
			String exitTime, String regionLatitude, String regionLongitude,
			String regionRadius, String playerLatitude, String playerLongitude, String playerInOutStatus) throws Exception {

		if(playerInOutStatus.equals("In"))
			exitTime = "";
		else if(playerInOutStatus.equals("Out"))
			entryTime = "";

		String relativeURL = new StringBuilder()
		.append("Player/MonitorPlayerRegion/")
		.append(playerId)
		.append("?")
		.append("i=").append(nid)
		.append("&devType=").append("Android")
		.append("&playerInOutStatus=").append(playerInOutStatus)
		.append("&regionId=")
		.append("&inRegionDate=").append(entryTime)
		.append("&outRegionDate=").append(exitTime)
		.append("&latitude=").append(regionLatitude)
		.append("&longitude=").append(regionLongitude)
		.append("&radius=").append(regionRadius)
		.append("&playerLatitude=").append(playerLatitude)
		.append("&playerLongitude=").append(playerLongitude)
		.toString();

		if (!isOffline()) {
			try {
				String requestString = new StringBuilder(String.valueOf(this.serviceUrl))
				.append(relativeURL)
				.toString();

				android.util.Log.i(TAG, "requestString = " + requestString);

				URL mUrl = new URL(requestString);
				URLConnection urlCon = mUrl.openConnection();
				urlCon.setRequestProperty("User-Agent", App.userAgent);
				urlCon.setRequestProperty("x-bally-useragent", App.userAgent);
				InputStream serviceStream = urlCon.getInputStream();
				serviceStream.close();

				networkUnreachable = false;
			} catch (UnknownHostException e) {
				android.util.Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Reports a region event to a fixed endpoint instead of serviceUrl, with no passkeys, location
	 * or user-agent headers. The query begins with ?&, latitude and longitude make up both region
	 * parameters, and the timestamp is sent in single quotes.
	 */
	public void monitorPlayerRegionForEldorado(String nid, String status, String entryLatitude, String entryLongitude, String radius, String date) throws Exception {
		String deviceType = "Android";

		String url ="http://region-monitor.example:81/Service1.svc/UpdateInfo?";
		String requestString = new StringBuilder(url)
		.append("&instanceID=").append(nid)
		.append("&deviceType=").append(deviceType)
		.append("&events=").append(status)
		.append("&regionDesc=").append(URLEncoder.encode(entryLatitude+","+entryLongitude))
		.append("&regionId=").append(URLEncoder.encode(entryLatitude+","+entryLongitude+","+radius))
		.append("&timeStamp=").append(URLEncoder.encode("'"+date+"'"))
		.toString();

		// While offline nothing is sent; an IOException is only logged and does not start the
		// offline window.
		if (!isOffline()) {
			try {
				android.util.Log.i(TAG, "requestString = " + requestString);

				HttpGet request = new HttpGet(requestString);
				HttpResponse response =getHttpClient().execute(request);
				android.util.Log.i(TAG, "requestString = " + response.getStatusLine().getStatusCode());

			} catch (IOException e) {
				Log.d(TAG, "network unreachable");
				e.printStackTrace();
			}
		}
	}
}
