/*
 * Posts the edited text as a Twitter status, sending the user through OAuth sign-in in the browser
 * while no access token is stored. The Twitter client, request token and text are static so they
 * carry over from the instance that opens the browser to the instance that receives the callback
 * URI. onCreate trades the verifier in that URI for an access token and saves it in the
 * "macroview" preferences. onResume, which runs after onCreate, then rebuilds the client from the
 * stored token, and updateMessage sends the status and closes the screen. Once a token is saved,
 * isConnected skips the browser step.
 */
package com.talreria.core;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.talreria.core.model.ApplicationConfiguration;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class PostToTwitterActivity extends BaseAppActivity implements
	DialogInterface.OnDismissListener {
	@SuppressWarnings("unused")
	private static final String TAG = "PostToTwitterActivity";
	/**
	 * Name of the query parameter read from the callback URI.
	 */
	static final String IEXTRA_OAUTH_VERIFIER = "oauth_verifier";
	/**
	 * Keys in the "macroview" preferences for the saved access token and its secret.
	 */
	private static String AUTH_TOKEN = "auth_token";
	private static String AUTH_TOKEN_SECRET = "auth_token_secret";
	public static final String BODY = "body";
	private static Twitter twitter;
	private static RequestToken requestToken;
	/**
	 * Static so the text survives the browser round trip; it is only overwritten when an intent
	 * carries a "body" extra.
	 */
	private static String twitterText = "";
	private SharedPreferences prefs;
	private String twitter_consumer_key;
	private String twitter_consumer_secret;
	/**
	 * onCreate appends the package name, so the callback URI's host is the package name.
	 */
	private String twitter_callback_url = "oauth://";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (App.isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(R.layout.twitter_view);
		findViewById(R.id.post).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		// Resource values, replaced by the configuration's key and secret when a configuration is
		// loaded.
		this.twitter_consumer_key = getString(R.string.twitter_consumer_key);
		this.twitter_consumer_secret = getString(R.string.twitter_consumer_secret);
		this.twitter_callback_url = this.twitter_callback_url + getPackageName();

		this.prefs = getSharedPreferences("macroview", 0);

		ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
		if (applicationConfiguration != null) {
			this.twitter_consumer_key = applicationConfiguration.getTwitterConsumerKey();
			this.twitter_consumer_secret = applicationConfiguration.getTwitterConsumerSecret();
			initUI(applicationConfiguration);
		}

		// The token requests here and the posts in onClick reach Twitter on this thread.
		Utils.disableThreadPolicy();
		Intent intent = getIntent();
		Uri uri = intent.getData();
		// Only an intent whose data begins with the callback URL is taken as the return from
		// sign-in; the match is by prefix.
		if (uri != null && uri.toString().startsWith(this.twitter_callback_url)) {
			String verifier = uri.getQueryParameter(PostToTwitterActivity.IEXTRA_OAUTH_VERIFIER);
			try {
				// Uses the twitter client and requestToken that askOAuth left in the static
				// fields. Any failure is swallowed, so no token is saved and the check below
				// starts sign-in again.
				AccessToken accessToken = PostToTwitterActivity.twitter.getOAuthAccessToken(
					PostToTwitterActivity.requestToken, verifier);
				SharedPreferences.Editor e = PostToTwitterActivity.this.prefs.edit();
				e.putString(PostToTwitterActivity.AUTH_TOKEN, accessToken.getToken());
				e.putString(PostToTwitterActivity.AUTH_TOKEN_SECRET, accessToken.getTokenSecret());
				e.commit();
			} catch (Exception e) {
			}
		}

		// Without a stored token the browser sign-in starts as soon as the screen opens.
		if (!isConnected()) {
			askOAuth();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// App activation is logged only when a Facebook app id is known.
		if (ApplicationConfiguration.facebookAppId != null) {
			AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);
		}
		// Replaces the static client with one that carries the stored access token; since onResume
		// follows onCreate, a token saved in onCreate is used straight away.
		if (isConnected()) {
			final String oauthAccessToken = this.prefs.getString(
				PostToTwitterActivity.AUTH_TOKEN, "");
			final String oAuthAccessTokenSecret = this.prefs.getString(
				PostToTwitterActivity.AUTH_TOKEN_SECRET, "");
			ConfigurationBuilder confbuilder = new ConfigurationBuilder();
			Configuration conf = confbuilder.setOAuthConsumerKey(this.twitter_consumer_key)
					.setOAuthConsumerSecret(this.twitter_consumer_secret)
					.setOAuthAccessToken(oauthAccessToken)
					.setOAuthAccessTokenSecret(oAuthAccessTokenSecret)
					.build();
			twitter = new TwitterFactory(conf).getInstance();
		}
	}

	/**
	 * Only the token's presence is checked, not its secret or whether it still works.
	 */
	private boolean isConnected() {
		String str = this.prefs.getString(PostToTwitterActivity.AUTH_TOKEN, null);
		return str != null;
	}

	/**
	 * Builds a client with only the consumer key and secret, fetches a request token bound to the
	 * callback URL and opens its authentication URL in the browser. If fetching the token fails,
	 * the error is printed and no browser opens.
	 */
	private void askOAuth() {
		ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
		configurationBuilder.setOAuthConsumerKey(this.twitter_consumer_key);
		configurationBuilder.setOAuthConsumerSecret(this.twitter_consumer_secret);
		Configuration configuration = configurationBuilder.build();
		PostToTwitterActivity.twitter = new TwitterFactory(configuration).getInstance();

		try {
			PostToTwitterActivity.requestToken = PostToTwitterActivity.twitter.getOAuthRequestToken(
				this.twitter_callback_url);
			Toast.makeText(this, "Please authorize this app!", Toast.LENGTH_LONG).show();
			this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(PostToTwitterActivity.requestToken
					.getAuthenticationURL())));
		} catch (TwitterException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) {
		try {
			// Header config
			RelativeLayout header = (RelativeLayout) findViewById(R.id.headerContainer);
			Drawable headerBgdrawable = getNavigationBarDrawable(applicationConfiguration);
			header.setBackgroundDrawable(headerBgdrawable);

			RelativeLayout home = (RelativeLayout) findViewById(R.id.actionsContainer);
			Drawable homebg = getBottomNavigationBarDrawable(applicationConfiguration);
			home.setBackgroundDrawable(homebg);

			Button post = (Button) findViewById(R.id.post);
			Drawable postDrawable = getNavigationButtonsDrawable(applicationConfiguration);
			post.setBackgroundDrawable(postDrawable);
			Button cancel = (Button) findViewById(R.id.cancel);
			Drawable cancelDrawable = getNavigationButtonsDrawable(applicationConfiguration);
			cancel.setBackgroundDrawable(cancelDrawable);

			// The text is replaced only when this intent carries a "body" extra, so the callback
			// intent keeps the text from before.
			if (this.getIntent().getStringExtra("body") != null) {
				PostToTwitterActivity.twitterText = this.getIntent().getStringExtra("body");
			}

			EditText edit = (EditText) findViewById(R.id.TwitterText);
			edit.setText(PostToTwitterActivity.twitterText);

		} catch (Exception e) {
			Log.e("bug", "init activity", e);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.post) {
			try {
				updateMessage();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (v.getId() == R.id.cancel) {
			finish();
		}
	}

	@Override
	public void onDismiss(DialogInterface arg0) {
		// Posts the current text only while a token is stored.
		if (isConnected()) {
			try {
				updateMessage();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts the static twitterText with the file attached, not what is in the editor, then closes
	 * the screen.
	 */
	public void uploadPic(File file) throws Exception {
		StatusUpdate status = new StatusUpdate(PostToTwitterActivity.twitterText);
		status.setMedia(file);
		PostToTwitterActivity.twitter.updateStatus(status);
		Toast.makeText(this, "Message successfully posted on Twitter.", Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Posts what is in the editor. Errors propagate to the caller, which prints them, so no toast
	 * appears and the screen stays open.
	 */
	public void updateMessage() throws Exception {
		StatusUpdate status = new StatusUpdate(((EditText) findViewById(R.id.TwitterText)).getText().toString());
		PostToTwitterActivity.twitter.updateStatus(status); // here we
															// update
															// our
															// status
		Toast.makeText(this, "Message successfully posted on Twitter.", Toast.LENGTH_LONG).show();
		finish();
	}
}
