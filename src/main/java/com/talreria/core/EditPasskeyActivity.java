/*
 * Lets the user enter or change the passkey, prefilled from an optional Passkey in the intent
 * extra under PASSKEY_PARAM. onCreate wires the save and cancel buttons, and initUI styles the
 * screen when a configuration exists. Saving a non-empty key removes any previous passkey and
 * stores the new one through PasskeysManager. It then flags both analytics trackers to start a new
 * session, requests the application configuration with the true flag and closes with a toast
 * naming the key.
 */
package com.talreria.core;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.PasskeysManager;

public class EditPasskeyActivity extends BaseAppActivity implements
		View.OnClickListener {

	public static final String PASSKEY_PARAM = "passkey";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_passkey_view);

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		ApplicationConfiguration config = getApplicationConfiguration();
		if (config != null) {
			initUI(config);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			String keyText = ((EditText) findViewById(R.id.KeyText)).getText()
					.toString().trim();
			// Whitespace-only input trims to length 0 and is refused, with the passkey label
			// lowercased inside the message.
			if (keyText.length() > 0) {
				PasskeysManager mgr = PasskeysManager.getInstance(this);

				Passkey oldKey = (Passkey) getIntent().getSerializableExtra(
						PASSKEY_PARAM);
				// With no passkey in the intent, nothing is removed and the new key is simply
				// added.
				if (oldKey != null) {
					mgr.removePasskey(oldKey);
				}

				Passkey passkey = new Passkey();
				passkey.setKey(keyText);
				mgr.savePasskey(passkey);
				
				 // Each tracker is optional; a non-null one is told to start a new session with
				 // its next hit, so analytics after the key change count as a fresh session.
				 if (App.mGaTracker != null) {
					 App.mGaTracker.setStartSession(true);
			       }
			       if (App.mBallyGaTracker != null) {
			    	   App.mBallyGaTracker.setStartSession(true);
			       }

				
				// This runs after the new key is saved, so the configuration is requested again
				// with the true argument once the stored passkey has changed; the returned value
				// is not used here.
				getApplicationConfiguration(true);

				Toast.makeText(
						this,
						getString(R.string.passkeySaved,
								getBaseAppActivityHelper().getPasskeyLabel(),
								passkey.getKey()), Toast.LENGTH_LONG).show();
				finish();
			} else {

				Toast.makeText(
						this,
						getString(R.string.passkeyEmpty, getBaseAppActivityHelper().getPasskeyLabel().toLowerCase()),
						Toast.LENGTH_LONG).show();
			}
		} else if (v.getId() == R.id.cancel) {
			finish();
		}
	}

	@Override
	public void initUI(final ApplicationConfiguration config) {
		// Any exception, for instance a missing "Passkeys" briefcase entry, is logged and skips
		// the rest of the setup, including the prefilled key and the prompt text.
		try {
			((RelativeLayout) findViewById(R.id.headerContainer))
					.setBackgroundDrawable(getNavigationBarDrawable(config));
			((RelativeLayout) findViewById(R.id.actionsContainer))
					.setBackgroundDrawable(getBottomNavigationBarDrawable(config));
			
			findViewById(R.id.container).setBackgroundColor(
					Utils.getColorValue(config.getBackgroundColor()));
		
			((TextView) findViewById(R.id.enterPasskeyText)).setTextColor(
					Utils.getColorValue(config.getNavBarTint()));
			
			
			((Button) findViewById(R.id.back))
					.setBackgroundDrawable(getNavigationButtonsDrawable(config));
			((Button) findViewById(R.id.cancel))
			.setBackgroundDrawable(getNavigationButtonsDrawable(config));
			
			((TextView) findViewById(R.id.toolsTitle))
					.setText(config.getBriefcaseItems()
							.get("Passkeys").getTitle());

			Passkey oldKey = (Passkey) getIntent().getSerializableExtra(
					PASSKEY_PARAM);
			if (oldKey != null) {
				((EditText) findViewById(R.id.KeyText)).setText(oldKey.getKey());
			}
			
			// The prompt wording comes from the configuration, so the label shown here follows the
			// configured passkey label rather than a fixed string.
			String passkeyLabelText = config.getPasskeyLabelText();
			((TextView) findViewById(R.id.enterPasskeyText)).setText(getString(R.string.enterPasskey,passkeyLabelText));

		} catch (Exception e) {
			Log.e("bug", "init activity", e);
		}
	}

	protected void onResume() {
		if (ApplicationConfiguration.facebookAppId != null) {
			AppEventsLogger.activateApp(this,
					ApplicationConfiguration.facebookAppId);
		}
		super.onResume();
	}

}
