/*
 * Tests sharing one entry to Twitter and to Facebook. share() opens the "Spring garden festival"
 * entry from the start screen, clicks a target in the share pop-up and returns the activity that
 * follows. The Twitter test follows the OAuth redirect served on Device.PORT, edits the prefilled
 * text, posts it and reads the server's record at /_recorded. The Facebook test installs a
 * process-wide handler for https that writes every request into one buffer and answers from the
 * static answer field. It then feeds the SDK a token result by reflection, once per answer.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	/** Opens an entry from the start screen and picks a target in its share pop-up. */
	static Activity share(int target) {
		Activity main = Device.start();
		assertTrue(Device.tap(main, "Spring garden festival"));
		Activity entry = Device.next(main, 5000);
		entry.findViewById(R.id.shareButton).performClick();
		// The pop-up is not part of the entry's view tree, so it is found as the application's
		// latest popup window, and the target id is looked up inside its content.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(target).performClick();
		return Device.next(entry, 5000);
	}

	/**
	 * Redirects are not followed, so a redirect's Location header can be read instead of being
	 * fetched.
	 */
	static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		return c;
	}

	@Test
	public void typedTweetReachesTwitter() throws Exception {
		Activity twitter = share(R.id.toTwitter);
		assertEquals(PostToTwitterActivity.class, twitter.getClass());
		// the browser signs in at the stand-in and follows its redirect to the app's callback
		Intent signIn = shadowOf(twitter).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, signIn.getAction());
		// The sign-in page answers with a redirect whose Location is the app's oauth callback,
		// carrying the query the app needs to finish signing in.
		String callback = open(signIn.getDataString()).getHeaderField("Location");
		assertTrue(callback, callback.startsWith("oauth://com.talreria.core?"));
		// Launching PostToTwitterActivity with ACTION_VIEW and the callback as its data does what
		// the browser does when it hands the redirect back to the app.
		Activity signedIn = Device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)).setClass(twitter, PostToTwitterActivity.class));
		EditText text = (EditText) signedIn.findViewById(R.id.TwitterText);
		assertTrue(text.getText().toString().startsWith("Spring garden festival - "));
		text.setText("Off to the garden festival");
		assertTrue(Device.tap(signedIn, "Tweet"));
		InputStream in = open("http://127.0.0.1:" + Device.PORT + "/_recorded").getInputStream();
		// The "\A" delimiter matches only at the start of input, so next() returns the whole
		// response as one string.
		String recorded = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		assertTrue(recorded, recorded.contains("tweet Off to the garden festival"));
		assertTrue(signedIn.isFinishing());
	}

	/**
	 * Read by each fake connection when its input stream is opened, so setting it between loop
	 * rounds changes what the next Graph request gets back.
	 */
	static String answer = "false";

	@Test
	public void facebookPostAfterTheSignInGoesToTheFeed() throws Exception {
		// Graph requests leave the app over https: caught here, as Facebook's servers are not reached
		final ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// A URL stream handler factory can be set only once per JVM. Returning null for every
		// protocol but https leaves http, and so the local server, on the default handler.
		URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
			protected URLConnection openConnection(final URL u) {
				return new HttpURLConnection(u) {
					public void connect() {
					}

					public void disconnect() {
					}

					public boolean usingProxy() {
						return false;
					}

					public OutputStream getOutputStream() throws IOException {
						// Each call appends the URL and a newline before handing out the shared
						// buffer, so sent holds every request's URL followed by its body, in
						// order.
						sent.write((u + "\n").getBytes());
						return sent;
					}

					public InputStream getInputStream() {
						// A fresh stream is built on each call from the current answer.
						return new ByteArrayInputStream(answer.getBytes());
					}
				};
			}
		});
		Activity facebook = share(R.id.toFacebook);
		assertEquals(PostToFacebookActivity.class, facebook.getClass());
		assertTrue(((EditText) facebook.findViewById(R.id.FacebookText)).getText().toString().startsWith("Spring garden festival - "));
		// the SDK's sign-in answers with a token, as after a real sign-in
		Method token = Class.forName("com.facebook.AuthorizationClient$Result").getDeclaredMethod("createTokenResult",
				Class.forName("com.facebook.AuthorizationClient$AuthorizationRequest"), com.facebook.AccessToken.class);
		// createTokenResult is not public, so access must be opened before it is invoked; the "$"
		// names refer to classes nested in AuthorizationClient.
		token.setAccessible(true);
		// Facebook's answer "false" leaves the screen open; a post's id closes it
		for (String a : new String[] { "false", "{\"id\":\"1\"}" }) {
			answer = a;
			assertTrue(Device.tap(facebook, "Post"));
			Intent signIn = shadowOf(facebook).getNextStartedActivity();
			assertEquals(com.facebook.LoginActivity.class.getName(), signIn.getComponent().getClassName());
			// The method is static, so invoke takes null as its target; the request comes from the
			// login intent's "request" extra so that the result matches it.
			Object result = token.invoke(null, signIn.getSerializableExtra("request"),
					com.facebook.AccessToken.createFromExistingAccessToken("token-1", null, null, null, null));
			shadowOf(facebook).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginActivity:Result", (Serializable) result));
			Device.settle(1000);
			// Compares against a.startsWith("{"), so the first round expects false and the second
			// true.
			assertEquals(a.startsWith("{"), facebook.isFinishing());
		}
		String request = sent.toString();
		// Cuts the buffer at the feed request's URL line; if that request was never sent, indexOf
		// returns -1 and substring throws, failing the test.
		request = request.substring(request.indexOf("https://graph.facebook.com/me/feed\n"));
		// The message is sent as a multipart form field named "message", and its value is the
		// prefilled text that begins with the entry's title.
		assertTrue(request, request.contains("name=\"message\"\r\n\r\nSpring garden festival - "));
	}
}
