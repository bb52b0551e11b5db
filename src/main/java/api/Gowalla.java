/*
 * Gowalla API client with a login that either refreshes using a saved refresh token or, when there
 * is none, shows the OAuth page in a WebView and exchanges the returned code. Both paths post to
 * api/oauth/token from a worker thread. The handler then reruns the dialog on the UI thread, which
 * saves the token, refresh token and expiry to "gowalla-auth" or reports the failure.
 */
package api;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.URLEncoder;

import org.json.JSONObject;

public class Gowalla extends Social {
	
	private String apiKey;
	private String secretKey;
	private String callbackURL;
	private String token;
	/**
	 * Saved as "refresh"; when present it selects the refresh grant instead of the browser login.
	 */
	private String refreshToken;
	private long expires;

	public Gowalla(Context context, String apiKey, String secretKey, String callbackURL) {
		super(context);
		
		this.apiKey = apiKey;
		this.secretKey = secretKey;
		this.callbackURL = callbackURL;

		SharedPreferences settings = context.getSharedPreferences("gowalla-auth", Context.MODE_PRIVATE);

		token = settings.getString("token", null);
		refreshToken = settings.getString("refresh", null);
		expires = settings.getLong("expires", 0L);
	}

	public String get(String function, Object... params) throws Exception {
		return send(false, "https://api.gowalla.com/" + function, params, token);
	}

	public boolean isAuthorized() {
		return token != null && expires >= System.currentTimeMillis();
	}

	public String post(String function, Object... params) throws Exception {
		return send(true, "https://api.gowalla.com/" + function, params, token);
	}

	public Dialog showAuthorization(String scope) {
		return new GowallaAuth(scope);
	}

	private class GowallaAuth extends Authorization {
		
		private String code;

		public GowallaAuth(String scope) {
			token = null;

			// With a refresh token no page is loaded and the exchange thread starts straight away.
			if (refreshToken == null)
				loadUrl("https://gowalla.com/api/oauth/new?client_id=" + apiKey
						+ "&response_type=code&redirect_uri=" + URLEncoder.encode(callbackURL) + "&scope=" + scope);
			else
				new Thread(this).start();
		}

		@Override
		void pageStarted(WebView webView, String url) {
			if (url.startsWith(callbackURL)) {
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
						// post runs while token is already null, so the request is a plain form
						// body with no oauth_token.
						JSONObject data = new JSONObject(refreshToken == null ? post("api/oauth/token",
								"client_id", apiKey, "client_secret", secretKey, "grant_type",
								"authorization_code", "redirect_uri", callbackURL, "code", code) : post(
								"api/oauth/token", "client_id", apiKey, "client_secret", secretKey,
								"grant_type", "refresh_token", "refresh_token", refreshToken));
		
						token = data.getString("access_token");
						refreshToken = data.getString("refresh_token");
						// expires_in counts seconds, so 7200 gives now plus 7,200,000 ms.
						expires = System.currentTimeMillis() + data.getLong("expires_in") * 1000;
		
						postHandler(null);
					} catch (Throwable exc) {
						// Dropping the refresh token makes the next showAuthorization use the full
						// browser login.
						refreshToken = null;
						postHandler(exc);
					}
				else
					dismiss("gowalla-auth", "token", token, "refresh", refreshToken, "expires", expires);
		}
	}
}
