/*
 * The Facebook client is made in onCreate from the app id in the string resource, replaced by the
 * configuration's id when a configuration is loaded. The Post button starts authorization; its
 * result returns through onActivityResult, and PostListener.onComplete then builds the request
 * from the edited text and an optional image and sends it synchronously. The screen closes only
 * after a non-blank response or on Cancel.
 */
package com.talreria.core;

import android.content.Intent;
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

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.talreria.core.model.ApplicationConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the user edit a message and post it after authorizing: with an image from the "path" extra
 * to the user's photos, else to the user's feed.
 */
public class PostToFacebookActivity extends BaseAppActivity {
	@SuppressWarnings("unused")
	private static final String TAG = "PostToFacebookActivity";

	/**
	 * Requested anew on each tap of Post.
	 */
	private String[] mPermissions = { "publish_stream", "read_stream",
			"offline_access" };

	public Facebook facebook;

	public static final String BODY = "body";

	/**
	 * Holds the resource value until onCreate replaces it with the configuration's id.
	 */
	String facebook_app_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(App.isTablet){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		setContentView(R.layout.facebook_view);

		findViewById(R.id.post).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		this.facebook_app_id = getString(R.string.facebook_app_id);

		ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();

		if (applicationConfiguration != null) {
			this.facebook_app_id = applicationConfiguration.getFacebookAppId();
			initUI(applicationConfiguration);
		}
		// Built after the id is settled, so the configuration's id wins when present.
		this.facebook = new Facebook(this.facebook_app_id);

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

			EditText edit = (EditText) findViewById(R.id.FacebookText);
			// Prefills the editor from the same "body" key as BODY.
			edit.setText(this.getIntent().getStringExtra("body"));
			Log.e("facebook text", this.getResources().getString(R.id.FacebookText));

		} catch (Exception e) {
			Log.e("bug", "init activity", e);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.post) {
			post();
		} else if (v.getId() == R.id.cancel) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The sign-in's result completes the authorization that post() started.
		this.facebook.authorizeCallback(requestCode, resultCode, data);
	}

	public void post() {
		// Each tap runs authorization again; PostListener does the posting once it completes.
		this.facebook.authorize(this, this.mPermissions, new PostListener());
	}

	public class PostListener implements Facebook.DialogListener {

		@Override
		public void onComplete(Bundle values) {
			try {
				EditText input_bar = (EditText) findViewById(R.id.FacebookText);
				String bodyContent = input_bar.getText().toString();

				// A Uri extra named "path" is posted as a photo; without it the message goes to the feed.
				Uri imgFile = (Uri) getIntent().getExtras().get("path");
				Bundle bundle = new Bundle();
				if (imgFile != null) {
					InputStream iStream = getContentResolver().openInputStream(imgFile);
					// The whole image is read into memory and sent as the "picture" bytes.
					byte[] imageInBytes = getBytes(iStream);
					bundle.putByteArray("picture", imageInBytes);
				}
				bundle.putString("message", bodyContent);
				// The access token is passed in the request parameters along with the message.
				bundle.putString("access_token", PostToFacebookActivity.this.facebook.getAccessToken());
				// This listener runs on the UI thread, where the request is made.
				Utils.disableThreadPolicy();
				String response = PostToFacebookActivity.this.facebook.request(imgFile != null ? "me/photos" : "me/feed", bundle, "POST");

				// A blank or "false" response is logged and leaves the screen open, without the
				// success toast.
				if (response == null || response.equals("") || response.equals("false")) {
					Log.v("Error", "Blank response");
					return;
				}

				Toast.makeText(PostToFacebookActivity.this, "The content is shared on your facebook wall.",
						Toast.LENGTH_LONG).show();

				// Reached only after a non-blank response, so a failed post leaves the text in
				// place for another try.
				finish();

			} catch (Exception e) {
				// Failures reading the image or sending the request are printed and leave the
				// screen open without a toast.
				e.printStackTrace();
			}

		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onError(DialogError e) {
			e.printStackTrace();
		}

		@Override
		public void onFacebookError(FacebookError e) {
			e.printStackTrace();
		}

		/**
		 * Reads the stream in 1024-byte chunks until read returns -1 and joins them: a 2500-byte
		 * image is read as 1024, 1024 and 452 bytes. An empty stream gives an empty array.
		 */
		public byte[] getBytes(InputStream is) throws IOException {
			int len;
			int size = 1024;
			byte[] buf;

			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			buf = new byte[size];
			while ((len = is.read(buf)) != -1) {
				byteBuffer.write(buf, 0, len);
			}
			return byteBuffer.toByteArray();
		}

	}
}
