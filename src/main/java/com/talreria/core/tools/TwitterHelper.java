/*
 * Fetches a feed URL whose body is a JSON array of statuses and maps each status to a Tweet.
 * showTweets builds that URL from a string resource and the profile name, fetches on a new thread
 * and posts the result to the UI thread as a dialog. getTweets blocks and throws on any network or
 * JSON error, while showTweets turns such an error into a log entry and an empty dialog.
 */
package com.talreria.core.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.talreria.core.App;
import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.Tweet;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Reads Twitter feeds (JSON arrays of statuses, as the v1.1 API gives them) and shows a
 * profile's tweets.
 */
public class TwitterHelper {

	private static final String TAG = "TwitterHelper";

	/**
	 * Reads the feed on the calling thread; each status gives the user's screen name and the
	 * text.
	 */
	public static ArrayList<Tweet> getTweets(String feedURL) throws Exception {
		// Sends App.userAgent as the User-Agent; an HTTP error status makes getInputStream throw
		// an IOException.
		HttpURLConnection connection = (HttpURLConnection) new URL(feedURL).openConnection();
		connection.setRequestProperty("User-Agent", App.userAgent);
		InputStream in = connection.getInputStream();
		JSONArray statuses;
		// The whole body is read into a string before parsing, and the stream is closed even if
		// reading or parsing fails.
		try {
			statuses = new JSONArray(Utils.toString(in));
		} finally {
			in.close();
		}
		ArrayList<Tweet> result = new ArrayList<Tweet>();
		// A status without user.screen_name or text makes getString throw JSONException, which
		// fails the whole call instead of skipping that entry.
		for (int i = 0; i < statuses.length(); i++) {
			JSONObject status = statuses.getJSONObject(i);
			Tweet tweet = new Tweet();
			tweet.username = status.getJSONObject("user").getString("screen_name");
			tweet.message = status.getString("text");
			result.add(tweet);
		}
		return result;
	}

	/**
	 * Loads the profile's tweets from R.string.twitter_feed_url (a format of the profile name) in
	 * the background and lists them in a dialog.
	 */
	public static void showTweets(final Activity activity, Context context, final String profile) {
		final String feedURL;
		try {
			// The profile is URL-encoded before it is substituted, so "a b" becomes "a+b"; a bad
			// format or encoding error is logged and no dialog appears.
			feedURL = String.format(context.getString(R.string.twitter_feed_url), URLEncoder.encode(profile, "UTF-8"));
		} catch (Exception e) {
			Log.e(TAG, "showTweets", e);
			return;
		}
		new Thread() {

			@Override
			public void run() {
				// Starts empty, so a failed fetch still ends in a dialog that reads "No Posts
				// Found".
				ArrayList<Tweet> tweets = new ArrayList<Tweet>();
				try {
					tweets = getTweets(feedURL);
				} catch (Exception e) {
					Log.e(TAG, "showTweets " + feedURL, e);
				}
				final String[] items = new String[tweets.size()];
				for (int i = 0; i < items.length; i++) {
					// Each row reads "name: text".
					items[i] = tweets.get(i).username + ": " + tweets.get(i).message;
				}
				// An AlertDialog has to be built and shown on the UI thread, so the finished rows
				// are posted there.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("@" + profile)
								.setPositiveButton(android.R.string.ok, null);
						if (items.length == 0) {
							builder.setMessage("No Posts Found");
						} else {
							// The items get no click listener, so tapping one runs no action of
							// its own.
							builder.setItems(items, null);
						}
						builder.show();
					}
				});
			}
		}.start();
	}
}
