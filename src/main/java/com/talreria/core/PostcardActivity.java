/*
 * Shows the chosen postcard image and, on Send, builds a plain-text e-mail whose body is the typed
 * message, a blank line and the image URL.
 */
package com.talreria.core;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.talreria.core.model.ApplicationConfiguration;

/**
 * Shows the postcard template picked in TemplateActivity ("imageURL") with a message field; Send
 * opens an e-mail chooser with the message and the template's URL.
 */
public class PostcardActivity extends BaseAppActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.postcard);

		// The imageURL extra must be present, since it is trimmed at once; the same trimmed URL is
		// both loaded into the view and sent in the mail.
		final String imageURL = getIntent().getStringExtra("imageURL").trim();
		Utils.setDrawable(this, (ImageView) findViewById(R.id.postcardImage), imageURL, 0, 0);
		findViewById(R.id.postcardSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String message = ((EditText) findViewById(R.id.postcardMessage)).getText().toString();
				// No recipient is filled in and the app name is the subject; with the message
				// Hello the body is Hello, a blank line, then the URL.
				Utils.sendEmail(PostcardActivity.this, "", getString(R.string.app_name),
						message + "\n\n" + imageURL, Utils.EMAIL_CONTENT_TYPE_PLAIN);
			}
		});
	}

	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) throws Exception {
	}
}
