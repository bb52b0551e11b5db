/*
 * Fetches a content item by the postcard id from the intent and shows each comma-separated image
 * URL in its detail text as a 300 by 300 tile. Tapping a tile opens PostcardActivity with that
 * tile's URL. Loading starts before the server request. finishLoading runs when the last tile is
 * added, or when setting up the request throws. Without a postcard id, the layout is left empty
 * and loading never starts.
 */
package com.talreria.core;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.ContentItem;
import com.talreria.core.resources.XmlResourceLoadedCallback;

public class TemplateActivity extends BaseAppActivity {
	public static final String POSTCARD_ID = "postcardId";
	private LinearLayout templates;
	private ContentItem contentItem;
	/**
	 * Makes sure tiles are built only from the first item the callback delivers, even if it fires
	 * again.
	 */
	private boolean calledOnce = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.templates);

		templates = (LinearLayout) findViewById(R.id.templates);
		String postcardId = getIntent().getStringExtra(POSTCARD_ID);
		// Clears any children the layout already has before tiles are added.
		templates.removeAllViews();
		if (postcardId != null) {
			try {
				startLoading();
				final String sessionId = getSessionId(false);
				BaseAppHelper.getResourceManager().getContentItemFromServerOnly(sessionId, postcardId,
						new XmlResourceLoadedCallback<ContentItem>() {
							@Override
							public void xmlResourceLoaded(ContentItem resource) {

								TemplateActivity.this.contentItem = resource;

								// Example: detail " u1, u2 " trims to "u1, u2" and splits into
								// "u1" and " u2"; each part is trimmed again when its image is
								// loaded.
								String contentDetail = TemplateActivity.this.contentItem.getContentDetail().trim();
								if (!calledOnce) {
									calledOnce = true;
									final String[] imageURLs = contentDetail.split(",");
									Utils.disableThreadPolicy();

									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											for (int i = 0; i < imageURLs.length; i++) {
												final int j = i;
												Utils.setSpecialDrawable(imageURLs[i].trim(), new Utils.Action() {

													// This flag belongs to each tile's action and
													// shadows the activity field. It lets action add at
													// most one image per URL.
													boolean calledOnce = false;

													@Override
													public void action(final Drawable d) {
														Utils.disableThreadPolicy();
														runOnUiThread(new Runnable() {

															@Override
															public void run() {
																if (!calledOnce) {
																	Drawable drawable = d;
																	fastAction(drawable);
																	calledOnce = true;
																}
															}
														});
													}

													@Override
													public void fastAction(Drawable d) {
														ImageView imageView = new ImageView(TemplateActivity.this);
														imageView.setImageDrawable(d);

														imageView.setLayoutParams(new LinearLayout.LayoutParams(300,
																300));
														imageView.setOnClickListener(new View.OnClickListener() {

															@Override
															public void onClick(View v) {
																Intent intent = new Intent(TemplateActivity.this,
																		PostcardActivity.class);
																intent.putExtra("imageURL",
																		imageURLs[j]);
																startActivity(intent);
															}
														});
														templates.addView(imageView);
														// finishLoading is tied to the last index's tile, so
														// it runs when that tile is added, whether or not
														// earlier tiles are done.
														if (j == imageURLs.length - 1)
															finishLoading();
													}
												}, TemplateActivity.this);

											}
										}
									});

								}
							}
						});
			} catch (Exception e) {
				// The error is logged and reported, and the loading state ends so the screen is
				// not left waiting.
				Log.e("BaseAppActivity", "onCreate", e);
				Utils.sendExceptionToDeveloper(this, e);
				finishLoading();
			}
		}
	}

	/**
	 * Required by the base class. This screen is built entirely in onCreate.
	 */
	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) throws Exception {
	}
}
