/*
 * Foursquare v2 API client whose get and post unwrap the JSON envelope, plus a WebView login that
 * exchanges the redirect code for a token kept in "foursquare-auth". The auth dialog's run reports
 * a stored error, fetches the token on a worker thread while it is null, and otherwise saves it
 * once the handler reruns it on the UI thread. No expiry is tracked, so any stored token counts as
 * authorized.
 */
package api;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Foursquare extends Social {
	
	private String clientId;
	private String clientSecret;
	private String callbackURL;
	private String token;
	
	/**
	 * Accepts only bodies whose meta.code reads "200" and returns the inner response object;
	 * anything else throws an IllegalArgumentException with no message.
	 */
	private static JSONObject getResponse(String json) throws JSONException {
		JSONObject data = new JSONObject(json);
		
		if (!"200".equals(data.getJSONObject("meta").getString("code")))
			throw new IllegalArgumentException();
		
		return data.getJSONObject("response");
	}

	public Foursquare(Context context, String clientId, String clientSecret, String callbackURL) {
		super(context);
		
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.callbackURL = callbackURL;

		this.token = context.getSharedPreferences("foursquare-auth", Context.MODE_PRIVATE).getString(
			"token", null);
	}

	public JSONObject get(String function, Object... params) throws Exception {
		return getResponse(send(false, "https://api.foursquare.com/v2/" + function, params, token));
	}

	public boolean isAuthorized() {
		return token != null;
	}

	public JSONObject post(String function, Object... params) throws Exception {
		return getResponse(send(true, "https://api.foursquare.com/v2/" + function, params, token));
	}

	public Dialog showAuthorization() {
		return new FoursquareAuth();
	}
	
	private class FoursquareAuth extends Authorization {
		
		private String code;

		public FoursquareAuth() {
			// A null token sends the first run to the exchange and leaves the client unauthorized
			// until the exchange succeeds.
			token = null;

			loadUrl("https://foursquare.com/oauth2/authenticate?client_id=" + clientId
					+ "&response_type=code&redirect_uri=" + URLEncoder.encode(callbackURL) + "&display=touch");
		}

		@Override
		void pageStarted(WebView webView, String url) {
			// Matching the callback prefix catches the redirect as it starts. A redirect with no
			// code, such as a refused login, cancels the dialog.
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
						String url = "https://foursquare.com/oauth2/access_token?client_id=" + clientId
								+ "&client_secret=" + clientSecret + "&grant_type=authorization_code"
								+ "&redirect_uri=" + URLEncoder.encode(callbackURL) + "&code=" + code;
		
						// The exchange passes no token, so send adds no oauth_token to this URL.
						token = new JSONObject(send(false, url, null, null)).getString("access_token");
		
						postHandler(null);
					} catch (Throwable exc) {
						postHandler(exc);
					}
				else
					dismiss("foursquare-auth", "token", token);
		}
	}
}
