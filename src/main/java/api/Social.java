/*
 * Shared HTTP and login plumbing for the service clients. send turns alternating name/value params
 * and an optional token into a query string, a form body or a multipart upload over
 * HttpURLConnection, and returns the response body as text. Authorization is a dialog that puts a
 * WebView over a spinner. Subclasses react to page starts, run token exchanges on a worker thread
 * and call postHandler. postHandler reruns the same Runnable on the thread that built the dialog,
 * so handleException or dismiss can touch the UI.
 */
package api;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

abstract class Social {
	
	private Context context;
	
	private static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, "UTF-8");
	}
	
	/**
	 * Decodes the whole stream as UTF-8 one char at a time, then closes it.
	 */
	private static String read(InputStream input) throws Exception {
		StringBuffer buffer = new StringBuffer();
		Reader reader = new InputStreamReader(new BufferedInputStream(input), "UTF-8");

		for (int ch = reader.read(); ch != -1; ch = reader.read())
			buffer.append((char) ch);

		reader.close();

		return buffer.toString();
	}

	public Social(Context context) {
		this.context = context;
	}

	/**
	 * params alternate name and value. Null values are skipped, and InputStream values only mark
	 * the body as multipart. For GET or multipart, the token and encoded values form the query:
	 * token "t" with {"q","a b"} gives function?oauth_token=t&q=a+b. A plain POST keeps the URL as
	 * it is and sends the same string as the body.
	 */
	String send(boolean post, String function, Object[] params, String token) throws Exception {
		StringBuffer oauthParams = new StringBuffer();
		boolean multipart = false;

		if (token != null) {
			oauthParams.append("oauth_token=");
			oauthParams.append(token);
		}

		if (params != null)
			for (int i = 0; i < params.length; i += 2) {
				if (params[i + 1] != null)
					if (params[i + 1] instanceof InputStream)
						multipart = true;
					else {
						if (oauthParams.length() > 0)
							oauthParams.append('&');

						oauthParams.append(params[i]);
						oauthParams.append('=');
						oauthParams.append(encode(params[i + 1].toString()));
					}
				
			}

		// Multipart calls pass textParts as false, so their text values travel only in the query.
		return send(post, multipart, false, (post && !multipart) || oauthParams.length() <= 0 ? function : function + "?"
				+ oauthParams, oauthParams.toString(), null, params);
	}

	String send(boolean post, boolean multipart, boolean textParts, String function, String oauthParams,
			String oauthHeader, Object[] params) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(function).openConnection();

		connection.setDoInput(true);
		connection.setRequestMethod(post ? "POST" : "GET");
		connection.setRequestProperty("Accept", "application/json");

		if (oauthHeader != null)
			connection.addRequestProperty("Authorization", oauthHeader);

		if (multipart) {
			// Base-36 time keeps the boundary short. The header declares "----" plus the boundary,
			// and each delimiter line adds the two leading dashes that multipart requires.
			String boundary = Long.toString(System.currentTimeMillis(), 36);
			InputStream input;
			int ch;

			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=----" + boundary);
			connection.setDoOutput(true);

			DataOutputStream output = new DataOutputStream(connection.getOutputStream());

			for (int param = 0; param < params.length; param += 2)
				if (params[param + 1] != null)
					if (params[param + 1] instanceof InputStream) {
						output.writeBytes("------" + boundary + "\r\n");
						output.writeBytes("Content-Disposition: form-data; name=\"" + params[param]
								+ "\"; filename=\"" + params[param] + "\"\r\n");
						output.writeBytes("Content-Type: application/octet-stream\r\n\r\n");

						// Copies the stream into the part byte by byte and then closes it, so the
						// caller's stream is used up.
						for (input = new BufferedInputStream((InputStream) params[param + 1]), ch = input.read(); ch != -1; ch = input
							.read())
							output.write(ch);

						input.close();
						output.writeBytes("\r\n");
					} else if (textParts) {
						output.writeBytes("------" + boundary + "\r\n");
						output.writeBytes("Content-Disposition: form-data; name=\"" + params[param] + "\"\r\n");
						output.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
						output.write(params[param + 1].toString().getBytes("UTF-8"));
						output.writeBytes("\r\n");
					}

			output.writeBytes("------" + boundary + "--\r\n\r\n");
			output.flush();
			output.close();
		} else if (post) {
			byte[] data = oauthParams.getBytes("UTF-8");

			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", String.valueOf(data.length));
			connection.setDoOutput(true);

			OutputStream output = connection.getOutputStream();

			output.write(data);
			output.flush();
			output.close();
		}

		// Any status other than 200, including other 2xx codes, throws with the code, the message
		// and the error body.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IllegalArgumentException(connection.getResponseCode() + " "
					+ connection.getResponseMessage() + " " + read(connection.getErrorStream()));

		return read(connection.getInputStream());
	}

	/**
	 * The dialog is already shown when a subclass constructor runs and loads its URL.
	 */
	abstract class Authorization extends Dialog implements Runnable {
		
		private Handler handler;
		private Throwable exc;
		private WebView webView;

		Authorization() {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Clears the dim-behind flag so the app is not dimmed behind the dialog.
			getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			getWindow().getAttributes().gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

			FrameLayout frameLayout = new FrameLayout(context);

			frameLayout.setBackgroundColor(Color.WHITE);

			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			ProgressBar progressBar = new ProgressBar(context);

			frameLayout.addView(progressBar, layoutParams);

			// The minimum size is 320×420 density-independent pixels; for example, density 1.5
			// gives 480×630 px.
			final float scale = context.getResources().getDisplayMetrics().density;

			webView = new WebView(context);
			webView.setVerticalScrollbarOverlay(true);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					pageStarted(view, url);
				}
			});

			layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

			// Added after the spinner, the WebView draws on top of it. Subclasses remove the
			// WebView to show the spinner during the token exchange.
			frameLayout.addView(webView, layoutParams);

			frameLayout.setMinimumWidth((int) (320 * scale));
			frameLayout.setMinimumHeight((int) (420 * scale));
			
			setContentView(frameLayout);

			// Bound to the looper of the thread that builds the dialog, which is where postHandler
			// reruns run.
			handler = new Handler();

			setCanceledOnTouchOutside(true);
			show();
		}

		/**
		 * Stores each String or Long value under its name in the key's preferences and skips other
		 * values, including nulls. It commits synchronously, then closes the dialog.
		 */
		void dismiss(String key, Object... params) {
			SharedPreferences.Editor editor = context.getSharedPreferences(key, Context.MODE_PRIVATE).edit();

			for (int i = 0; i < params.length; i += 2) {
				String name = params[i].toString();
				Object value = params[i + 1];

				if (value instanceof String)
					editor.putString(name, (String) value);
				else if (value instanceof Long)
					editor.putLong(name, (Long) value);
			}

			editor.commit();
			dismiss();
		}

		/**
		 * Returns true after showing the stored error's stack trace in a toast, logging it and
		 * cancelling the dialog; returns false when the last step succeeded.
		 */
		boolean handleException() {
			if (exc == null)
				return false;

			StringWriter stringWriter = new StringWriter();

			exc.printStackTrace(new PrintWriter(stringWriter));

			Toast.makeText(context, stringWriter.toString(), Toast.LENGTH_LONG).show();
			exc.printStackTrace();
			cancel();

			return true;
		}

		void loadUrl(String url) {
			webView.requestFocus(View.FOCUS_DOWN);
			webView.loadUrl(url);
		}

		abstract void pageStarted(WebView webView, String url);

		/**
		 * Records the outcome before posting, so the rerun sees it through handleException.
		 */
		void postHandler(Throwable exc) {
			this.exc = exc;
			handler.post(this);
		}
	}
}
