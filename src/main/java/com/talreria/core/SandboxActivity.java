/*
 * Lets a tester choose the API URL, app keys, change set, supported content types and a data
 * source before the normal start screen runs. onCreate fills each text field's dropdown from a
 * comma-joined history kept in the "macroview" preferences. The button handler writes the typed
 * values back into those histories, copies most of them into static App fields and starts
 * SplashScreenActivity.
 */
package com.talreria.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Spinner;

public class SandboxActivity extends Activity {
	private static final String TAG = "SandboxActivity";

	/**
	 * Each of these fields suggests earlier entries, read from its own BaseAppHelper.PREF_*
	 * history key.
	 */
	private AutoCompleteTextView txtApiUrl;
	private AutoCompleteTextView txtAppKey;
	private AutoCompleteTextView txtChangeSet;
	private AutoCompleteTextView txtSCT;
	private AutoCompleteTextView txtUAAppKey;
	private AutoCompleteTextView txtUAAppSecret;
	/**
	 * A Spinner, not a text field; no adapter is set here, and the text of its selected item
	 * becomes App.datasource on click.
	 */
	private Spinner txtDatasource;
	private Button button1;
	Context mContext;
	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sandbox_dialog);

		mContext = getBaseContext();

		txtApiUrl = (AutoCompleteTextView) findViewById(R.id.txtApiUrl);
		txtAppKey = (AutoCompleteTextView) findViewById(R.id.txtAppKey);
		txtChangeSet = (AutoCompleteTextView) findViewById(R.id.txtChangeSet);
		txtSCT = (AutoCompleteTextView) findViewById(R.id.txtSCT);
		txtUAAppKey = (AutoCompleteTextView) findViewById(R.id.txtUAAppKey);
		txtUAAppSecret = (AutoCompleteTextView) findViewById(R.id.txtUAAppSecret);
		txtDatasource = (Spinner) findViewById(R.id.txtDatasource);
		button1 = (Button) findViewById(R.id.button1);
		button1.setOnClickListener(buttonClickListener);

		// Mode 0 is Context.MODE_PRIVATE. A key that was never saved yields "", and "".split(",")
		// returns one empty string, so a fresh install shows a single blank suggestion.
		prefs = mContext.getSharedPreferences("macroview", 0);
		String appkeys = prefs.getString(BaseAppHelper.PREF_APP_KEYS, "");
		String apiUrl = prefs.getString(BaseAppHelper.PREF_API_URL, "");
		String changeSet = prefs.getString(BaseAppHelper.PREF_CHANGE_SET, "");
		String uaAppKey = prefs.getString(BaseAppHelper.PREF_UA_APP_KEY, "");
		String uaAppSecret = prefs.getString(BaseAppHelper.PREF_UA_APP_SECRET, "");
		String sct = prefs.getString(BaseAppHelper.PREF_SCT, "");

		// Histories are comma-joined, so a saved value that itself holds a comma comes back as two
		// separate suggestions.
		String[] appKeysArray = appkeys.split(",");
		String[] apiUrlArray = apiUrl.split(",");
		String[] changeSetArray = changeSet.split(",");
		String[] uaAppKeyArray = uaAppKey.split(",");
		String[] uaAppSecretArray = uaAppSecret.split(",");
		String[] sctArray = sct.split(",");

		ArrayAdapter<String> appKeyAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, appKeysArray);
		txtAppKey.setThreshold(0);// will start working from first character
		txtAppKey.setAdapter(appKeyAdapter);// setting the adapter data into
												// the
		// AutoCompleteTextView

		ArrayAdapter<String> apiUrlAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, apiUrlArray);
		txtApiUrl.setThreshold(0);// will start working from first character
		txtApiUrl.setAdapter(apiUrlAdapter);// setting the adapter data into the
												// AutoCompleteTextView

		ArrayAdapter<String> changeSetAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, changeSetArray);
		txtChangeSet.setThreshold(0);// will start working from first character
		txtChangeSet.setAdapter(changeSetAdapter);// setting the adapter data
													// into the
													// AutoCompleteTextView

		ArrayAdapter<String> sctAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, sctArray);
		txtSCT.setThreshold(0);// will start working from first character
		txtSCT.setAdapter(sctAdapter);// setting the adapter data into the
										// AutoCompleteTextView

		ArrayAdapter<String> uaAppKeyAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, uaAppKeyArray);
		txtUAAppKey.setThreshold(0);// will start working from first character
		txtUAAppKey.setAdapter(uaAppKeyAdapter);// setting the adapter data into
												// the
		// AutoCompleteTextView

		ArrayAdapter<String> uaAppSecretAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_dropdown_item_1line,
				uaAppSecretArray);
		txtUAAppSecret.setThreshold(0);// will start working from first
										// character
		txtUAAppSecret.setAdapter(uaAppSecretAdapter);// setting the adapter
														// data into the
														// AutoCompleteTextView

		App.forceGetInsanceId = true;
	}

	/**
	 * Runs when button1 is tapped. The splash screen it starts does not open the sandbox again,
	 * because App.isSandboxLoaded was set before this screen was launched.
	 */
	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			String appVersion = mContext.getString(R.string.app_version);
			String appKey = txtAppKey.getText().toString();
			String apiUrl = txtApiUrl.getText().toString();
			String changeSet = txtChangeSet.getText().toString();
			String uaAppKey = txtUAAppKey.getText().toString();
			String uaAppSecret = txtUAAppSecret.getText().toString();
			String sct = txtSCT.getText().toString();

			// The app key is also stored as the instance id for the current R.string.app_version
			// value.
			prefs.edit().putString("instanceId" + appVersion, appKey).commit();

			// Each history is rebuilt with the new value first and the old history after it:
			// typing "c" with "a,b" stored saves "c,a,b", so the newest entry leads the dropdown
			// next time.
			prefs.edit()
					.putString(
							BaseAppHelper.PREF_APP_KEYS,
							appendString(appKey,
									prefs.getString(BaseAppHelper.PREF_APP_KEYS, ""))).commit();
			prefs.edit()
					.putString(
							BaseAppHelper.PREF_API_URL,
							appendString(apiUrl,
									prefs.getString(BaseAppHelper.PREF_API_URL, ""))).commit();
			prefs.edit()
					.putString(
							BaseAppHelper.PREF_CHANGE_SET,
							appendString(changeSet,
									prefs.getString(BaseAppHelper.PREF_CHANGE_SET, "")))
					.commit();
			prefs.edit()
					.putString(
							BaseAppHelper.PREF_SCT,
							appendString(sct,
									prefs.getString(BaseAppHelper.PREF_SCT, ""))).commit();
			// The UA key and secret only go into preferences; unlike the other fields, they are
			// not copied into App.
			prefs.edit()
					.putString(
							BaseAppHelper.PREF_UA_APP_KEY,
							appendString(uaAppKey,
									prefs.getString(BaseAppHelper.PREF_UA_APP_KEY, "")))
					.commit();
			prefs.edit()
					.putString(
							BaseAppHelper.PREF_UA_APP_SECRET,
							appendString(uaAppSecret,
									prefs.getString(BaseAppHelper.PREF_UA_APP_SECRET, "")))
					.commit();

			// Datasource
			App.datasource = txtDatasource.getSelectedItem().toString();

			// Blank fields are copied as empty strings; nothing here checks them.
			App.serviceURL = apiUrl;
			App.appKey = appKey;
			App.changeSetID = changeSet;
			App.supportedContentTypes = sct;

			Intent intent = new Intent(SandboxActivity.this,
					SplashScreenActivity.class);
			startActivity(intent);
			finish();

		}
	};

	/**
	 * Returns str, then a comma and appendWith, unless str already contains all of appendWith, in
	 * which case str alone is returned. With an empty history, "x".contains("") is true, so the
	 * first save stores just "x" with no trailing comma.
	 */
	private String appendString(String str, String appendWith) {
		StringBuffer returnString = new StringBuffer(str);
		if (!(str.contains(appendWith))) {
			returnString.append(",").append(appendWith);
		}
		return returnString.toString();
	}

}
