/*
 * Shows the instance id, session id and installed app version, with buttons that copy the ids to
 * the clipboard. The action bar gets the configured navigation background and, once loaded, the
 * configuration's logo scaled up as its icon. Any failure while filling the fields is printed and
 * the screen stays open.
 */
package com.talreria.core;

import android.app.ActionBar;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.talreria.core.model.ApplicationConfiguration;

public class AppInfoActivity extends SherlockBaseAppActivity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_info);

		final TextView tvInstanceId = (TextView) findViewById(R.id.instanceId);
		final TextView tvSessionId = (TextView) findViewById(R.id.sessionId);
		TextView tvAppVersion = (TextView) findViewById(R.id.appVersion);
		ImageView imgCopyInstanceId = (ImageView) findViewById(R.id.copyInstanceId);
		ImageView imgCopySessionId = (ImageView) findViewById(R.id.copySessionId);
		// One fade animation, from full opacity to 0.3, is shared by both copy buttons as press
		// feedback.
		final AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.3F);
		
		imgCopyInstanceId.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					v.startAnimation(buttonClick);
					// The id is fetched again rather than read from the text view; the session
					// button copies the displayed text.
					copyText("InstanceId", getInstanceId());
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		imgCopySessionId.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					v.startAnimation(buttonClick);
					copyText("SessionId", tvSessionId.getText().toString());
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		try {
			tvInstanceId.setText(getInstanceId());
			// If one setter throws, the fields after it in this block stay unset.
			tvSessionId.setText(getSessionId(true));
			tvAppVersion.setText(getAppVersion());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);
		
		setLogo();

	}

	private void setLogo() {

		// The logo is requested at 390dp square. action moves the work onto the UI thread and then
		// calls fastAction.
		Utils.setDrawable(
				getApplicationConfiguration().getLogoImage(),
				Utils.fromDipToPixels(this, 390), Utils.fromDipToPixels(this,
						390), new Utils.Action() {

					@Override
					public void fastAction(final Drawable d) {
						try {
							Bitmap bitmapOrg = ((BitmapDrawable) d).getBitmap();
							Matrix matrix = new Matrix();
							// Scales the bitmap by 4.5 in both directions, so a 40x40 logo becomes
							// 180x180.
							matrix.postScale(4.5f, 4.5f);
							Bitmap finalBitmap = Bitmap
									.createBitmap(bitmapOrg, 0, 0,
											bitmapOrg.getWidth(),
											bitmapOrg.getHeight(), matrix, true);
							BitmapDrawable bd = new BitmapDrawable(finalBitmap);
							getActionBar().setIcon(bd);

						} catch (OutOfMemoryError e) {
						} catch (Exception e) {
							getActionBar()
							.setIcon(
									getResources().getDrawable(
											R.drawable.icon));
						}

					}

					@Override
					public void action(final Drawable d) {
						Utils.disableThreadPolicy();
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								fastAction(d);

							}
						});
					}
				});

	}
	
	

	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration)
			throws Exception {
		 getActionBar()
         .setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));
	}



	private String getAppVersion(){
		String appVersion = "";
		try {
			// Returns the manifest versionName, or "" if the package lookup fails.
			appVersion = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appVersion;
	}
	
	private void copyText(String label,String text) {
		// Replaces the clipboard's primary clip with plain text under the given label.
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
		ClipData clip = ClipData.newPlainText(label, text);
		clipboard.setPrimaryClip(clip);
	}
}
