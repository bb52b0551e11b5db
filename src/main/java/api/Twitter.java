/*
 * Signs in to the Twitter API with three-legged OAuth 1.0 and then sends HMAC-SHA1 signed REST
 * requests. TwitterAuth runs on a background thread as a state machine: which of token, verifier
 * and tokenSecret are still null decides whether run() fetches a request token, opens the
 * authorize page, swaps the verifier for an access token, or finishes. The token and tokenSecret
 * fields are shared state. call() reads them to add oauth_token and to build the signing key, and
 * the constructor reloads them from the "twitter-auth" preferences that dismiss() is given. get()
 * and post() send key/value argument pairs through the same signing path.
 */
package api;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides access to the Twitter REST API.
 */
public class Twitter extends Social {
	private String consumerKey;
	private String consumerSecret;
	private String callbackURL;
	/**
	 * Holds the request token during sign-in and the access token afterwards; call() adds
	 * oauth_token only while this is non-null.
	 */
	private String token;
	/**
	 * Stays null until the access-token step, so the signing key ends in a bare '&' before then.
	 */
	private String tokenSecret;
	
	private class TwitterAuth extends Social.Authorization {
		private String verifier;
		public void run() {
			// If handleException() returns true, run() does nothing else.
			if (handleException()) {
			} else if (token == null) {
				try {
					// After this step token is set but verifier is still null, so the next run()
					// opens the authorize page.
					String response = call("https://api.twitter.com/oauth/request_token",
									   "oauth_callback", callbackURL);
					token = getParam(response, "oauth_token=");
					postHandler(null);
				} catch (Throwable t) {
					postHandler(t);
				}
			} else if (verifier == null) {
				loadUrl("https://api.twitter.com/oauth/authorize?oauth_token=" + token);
			} else if (tokenSecret == null) {
				try {
					String url = "https://api.twitter.com/oauth/access_token";
					// The token is still the request token and tokenSecret is null, so the signing
					// key is just consumerSecret plus '&'.
					String response = call(url,
								"oauth_callback", callbackURL,
								"oauth_verifier", verifier);
					token = getParam(response, "oauth_token=");
					tokenSecret = getParam(response, "oauth_token_secret=");
					postHandler(null);
				} catch (Throwable t) {
					postHandler(t);
				}
			} else {
				// These keys match the ones the Twitter constructor reads back from preferences.
				dismiss("twitter-auth", "token", token, "secret", tokenSecret);
			}
		}
		
		/**
		 * Catches the redirect to callbackURL before it loads; a redirect without oauth_verifier
		 * cancels the dialog.
		 */
		void pageStarted(WebView view, String url) {
			if (url.startsWith(callbackURL)) {
				view.stopLoading();
				verifier = getParam(url, "oauth_verifier=");
				if (verifier == null) {
					cancel();
				} else {
					ViewGroup parent = (ViewGroup) view.getParent();
					parent.removeView(view);
					// With verifier now set and tokenSecret null, this run() takes the
					// access-token branch.
					new Thread(this).start();
				}
			}
		}
		
		public TwitterAuth() {
			// Clearing both forces a fresh request token, and isAuthorized() stays false until the
			// flow completes.
			token = tokenSecret = null;
			new Thread(this).start();
		}
	}
	
	public Twitter(Context context, String consumerKey, String consumerSecret,
			String callbackURL) {
		super(context);
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.callbackURL = callbackURL;
		SharedPreferences prefs = context.getSharedPreferences("twitter-auth", 0);
		token = prefs.getString("token", null);
		tokenSecret = prefs.getString("secret", null);
	}
	
	/**
	 * Output length is ((n + 2) / 3) * 4; for example, 4 bytes give 8 chars, and the last block
	 * has count 1, so it ends in "==".
	 */
	private static String base64Encode(byte[] input) {
		class BlockEncoder {
			final String base64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
			// count is the number of input bytes still available for this block
			String encodeBlock(int[] block, int count) {
				char enc[] = new char[] {
					base64.charAt(block[0] >> 2),
					base64.charAt(((block[0] & 0x03) << 4) + ((count < 2) ? 0 : block[1] >> 4)),
					(count < 2) ? '=' : base64.charAt(((block[1] & 0x0F) << 2) + ((count < 3) ? 0 : block[2] >> 6)),
					(count < 3) ? '=' : base64.charAt(block[2] & 0x3F)
				};
				return new String(enc);
			}
		}
		BlockEncoder encoder = new BlockEncoder();
		
		int length = input.length;
		char[] encoded = new char[((length + 2) / 3) * 4];
		int[] block = new int[3];
		for (int inputIndex = 0, outputIndex = 0; outputIndex < encoded.length;) {
			for (int i = 0; i < block.length; ++i) {
				// Maps a signed byte to the range 0..255 (-1 becomes 255) and fills positions past
				// the end with 0.
				block[i] = (inputIndex + i < length) ? ((int) input[inputIndex + i] < 0 ? (int) input[inputIndex + i] + 256 : (int) input[inputIndex + i]) : 0;
			}
			// Count may exceed 3 here; encodeBlock only tests for values below 2 and below 3.
			char[] enc = encoder.encodeBlock(block, length - inputIndex).toCharArray();
			for (char ch : enc) encoded[outputIndex++] = ch;
			inputIndex += block.length;
		}
		return new String(encoded);
	}
	
	/**
	 * POSTs with every argument in the OAuth header; the sign-in steps use this form.
	 */
	private String call(String url, Object... args) throws Exception {
		return call(true, url, true, args);
	}
	
	/*
	 * Signs the request with OAuth HMAC-SHA1. When inHeader is true the
	 * arguments go into the OAuth header, otherwise into the query or body.
	 */
	private String call(boolean post, String url, boolean inHeader, Object[] args)
					throws Exception {
		List<String> list = new ArrayList<String>();
		// Args are key/value pairs, so the array length must be even, and pairs with a null value
		// are left out.
		if (inHeader) for (int i = 0; i < args.length; i += 2) {
			if (args[i + 1] != null) {
				list.add(args[i].toString());
				list.add(encode(args[i + 1].toString()));
			}
		}
		list.add("oauth_consumer_key");
		list.add(consumerKey);
		list.add("oauth_nonce");
		// The time in milliseconds serves as the nonce.
		list.add(Long.toString(System.currentTimeMillis(), 36));
		list.add("oauth_signature_method");
		list.add("HMAC-SHA1");
		list.add("oauth_timestamp");
		// The time in seconds.
		list.add(String.valueOf(System.currentTimeMillis() / 1000));
		list.add("oauth_version");
		list.add("1.0");
		if (token != null) {
			// The token does not exist the first time this is called.
			list.add("oauth_token");
			list.add(token);
		}
		
		StringBuffer sb = new StringBuffer("OAuth ");
		Map<String, String> map = new HashMap<String, String>();
		// Builds the Authorization header and also collects every OAuth parameter for the
		// signature.
		for (int i = 0, size = list.size(); i < size; i += 2) {
			String key = list.get(i);
			String value = list.get(i + 1);
			if (i > 0) sb.append(',');
			sb.append(key);
			sb.append("=\"");
			sb.append(value);
			sb.append('"');
			map.put(key, value);
		}
		boolean multipart = false;
		// Any InputStream value makes the request multipart.
		if (!inHeader) for (int i = 1; i < args.length; i += 2) {
			if (args[i] instanceof InputStream) {
				multipart = true;
				break;
			}
		}
		StringBuffer sb2 = new StringBuffer();
		if (!inHeader) for (int i = 0; i < args.length; i += 2) {
			if (args[i + 1] != null &&
					!(args[i + 1] instanceof InputStream)) {
				String key = args[i].toString();
				String value = encode(args[i + 1].toString());
				if (i > 0) sb2.append('&');
				sb2.append(key);
				sb2.append('=');
				sb2.append(value);
				// Multipart form fields are not signed; only the OAuth parameters are.
				if (!multipart) map.put(key, value);
			}
		}

		// Signature base string: method, URL and sorted parameters.
		StringBuffer base = new StringBuffer(post ? "POST" : "GET");
		base.append('&');
		base.append(encode(url));
		base.append('&');
		// Keys are unique in the map, so a repeated key keeps only its last value.
		list = new ArrayList<String>(map.keySet());
		Collections.sort(list);
		StringBuffer sb3 = new StringBuffer();
		for (int i = 0, size = list.size(); i < size; i++) {
			String key = list.get(i);
			String value = map.get(key);
			if (i > 0) sb3.append('&');
			sb3.append(key);
			sb3.append('=');
			sb3.append(value);
		}
		base.append(encode(sb3.toString()));
		
		sb3 = new StringBuffer(consumerSecret);
		sb3.append('&');
		if (tokenSecret != null) sb3.append(tokenSecret);
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(sb3.toString().getBytes(),
								   "HmacSHA1"));
		// The base64 signature is percent-encoded again because it goes inside the header.
		String signature = encode(base64Encode(
								mac.doFinal(base.toString().getBytes())));
		sb.append(",oauth_signature=\"");
		sb.append(signature);
		sb.append('"');
		// A GET carries its parameters in the query string, while a POST passes them to send() for
		// the body.
		String s = !post && sb2.length() > 0 ? url + "?" + sb2 : url;
		return send(post, multipart, true, s, sb2.toString(),
					sb.toString(), args);
	}

	/**
	 * Turns URLEncoder's form encoding into OAuth percent-encoding; for example, "a b*~" becomes
	 * "a%20b%2A~".
	 */
	private static String encode(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8")
							.replace("*", "%2A")
							.replace("+", "%20")
							.replace("%7E", "~");
	}
	
	/**
	 * Returns the text from after key up to the next '&' or the end; for example,
	 * "oauth_token=abc&x=1" with key "oauth_token=" gives "abc", and a missing key gives null.
	 */
	private static String getParam(String s, String key) {
		int start = s.indexOf(key);
		if (start == -1) return null;
		start += key.length();
		int end = s.indexOf('&', start);
		return (end == -1) ? s.substring(start) : s.substring(start, end);
	}
	
	/**
	 * Becomes true once the access-token step has run, or when a saved secret was loaded in the
	 * constructor.
	 */
	public boolean isAuthorized() {
		return tokenSecret != null;
	}
		
	public Dialog showAuthorization() {
		return new TwitterAuth();
	}
	
	public String get(String path, Object... args) throws Exception {
		String url = "https://api.twitter.com/1/" + path + ".json";
		return call(false, url, false, args);
	}
	
	/**
	 * Args go in the body; an InputStream value switches the request to multipart.
	 */
	public String post(String path, Object... args) throws Exception {
		String url = "https://api.twitter.com/1/" + path + ".json";
		return call(true, url, false, args);
	}
}
