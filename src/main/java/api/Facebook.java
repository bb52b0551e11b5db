/*
 * Wraps Graph API calls around Social.send with the stored access token, and runs a WebView login
 * that trades the redirect's code for a token and expiry kept in the "facebook-auth" preferences.
 * showAuthorization clears the token and builds FacebookAuth. Its run is posted back through the
 * handler: it reports a stored error, exchanges the code on a worker thread while the token is
 * null, and otherwise saves the token and expiry.
 */
package api;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.URLEncoder;

public class Facebook extends Social {
	
	private String appId;
	private String appSecret;
	private String token;
	/**
	 * Absolute expiry in epoch milliseconds; it is 0 when nothing is stored, so isAuthorized is
	 * false.
	 */
	private long expires;

	/**
	 * Returns the text from just after the first match of name up to the next '&' or the end. For
	 * example, "access_token=abc&expires=3600" with "expires=" gives "3600". Returns null when
	 * name is absent.
	 */
	private static String getParam(String query, String name) {
		int start = query.indexOf(name);
		
		if (start == -1)
			return null;

		start += name.length();

		int end = query.indexOf('&', start);

		return end == -1 ? query.substring(start) : query.substring(start, end);
	}

	public Facebook(Context context, String appId, String appSecret) {
		super(context);
		
		this.appId = appId;
		this.appSecret = appSecret;

		SharedPreferences settings = context.getSharedPreferences("facebook-auth",
			Context.MODE_PRIVATE);

		this.token = settings.getString("token", null);
		this.expires = settings.getLong("expires", 0L);
	}

	public String get(String function, Object... params) throws Exception {
		return send(false, "https://graph.facebook.com/" + function, params, token);
	}

	public boolean isAuthorized() {
		return token != null && expires >= System.currentTimeMillis();
	}

	public String post(String function, Object... params) throws Exception {
		return send(true, "https://graph.facebook.com/" + function, params, token);
	}

	public Dialog showAuthorization(String scope) {
		return new FacebookAuth(scope);
	}
	
	private class FacebookAuth extends Authorization {
		
		private static final String siteUrl = "https://www.facebook.com/connect/login_success.html";
		
		private String code;

		public FacebookAuth(String scope) {
			// Clearing the token sends run into the exchange branch and stops get/post from
			// sending an old token in the meantime.
			token = null;

			loadUrl("https://m.facebook.com/dialog/oauth?client_id=" + appId + "&redirect_uri="
					+ URLEncoder.encode(siteUrl) + "&scope=" + scope);
		}

		@Override
		void pageStarted(WebView webView, String url) {
			if (url.startsWith(siteUrl)) {
				webView.stopLoading();

				code = Uri.parse(url).getQueryParameter("code");

				if (code != null) {
					((ViewGroup) webView.getParent()).removeView(webView);
					new Thread(this).start();
				} else
					cancel();
			}
		}

		public void run() {
			if (!handleException())
				if (token == null)
					try {
						String url = "https://graph.facebook.com/oauth/access_token?client_id=" + appId
								+ "&redirect_uri=" + Uri.parse(siteUrl) + "&client_secret=" + appSecret
								+ "&code=" + code;
						String response = send(false, url, null, null);
		
						token = getParam(response, "access_token=");
						// expires is given in seconds, so "expires=3600" gives now plus 3,600,000
						// ms. A missing value makes parseLong throw, and the catch reports it.
						expires = System.currentTimeMillis() + Long.parseLong(getParam(response, "expires=")) * 1000;
		
						postHandler(null);
					} catch (Throwable exc) {
						postHandler(exc);
					}
				else
					dismiss("facebook-auth", "token", token, "expires", expires);
		}
	}
}
