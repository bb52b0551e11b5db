/*
 * Forwards its incoming intent, with its extras and data, to one of two entry view activities and
 * closes itself.
 */
package com.talreria.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class RedirectActivity extends Activity {

    static public String CLASS_NAME = "class_name";

    static public String LIST_VIEW_ACTIVITY = "ListViewActivity";
    static public String ENTRY_VIEW_ACTIVITY = "EntryViewActivity";
    static public String ENTRY_VIEW_FRAGMENT_ACTIVITY = "EntryViewFragmentActivity";

    String TAG = "RedirectActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	Intent i = getIntent();
	i.getStringExtra(RedirectActivity.CLASS_NAME);

	// Boolean.parseBoolean gives true only for "true", ignoring case; any other text in the
	// resource means false.
	boolean createWithNewUI = Boolean.parseBoolean(getString(R.string.createWithNewUI));
	// The fragment-based screen is used only on API 13 (HONEYCOMB_MR2) or later and when the flag
	// is on.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && createWithNewUI) {
	    i.setClass(this, EntryViewFragmentActivity.class);
	} else {
	    i.setClass(this, EntryViewActivity.class);
	}
	// Reusing the received intent passes its extras on; finish keeps this screen out of the back
	// stack.
	startActivity(i);
	finish();
    }
}
