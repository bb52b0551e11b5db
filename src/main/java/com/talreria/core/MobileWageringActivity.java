/*
 * On leaving the wagering screen, restarts the pager activity whose class name came in the
 * ActivityName extra and passes it the current tab position.
 */
package com.talreria.core;

import android.content.Intent;

/**
 * The wagering lobby opened in place of a pager (showMobileWagering finishes the pager): leaving it
 * starts the pager named by the "ActivityName" extra again.
 */
public class MobileWageringActivity extends WageringActivity {

	@Override
	public void finish() {
		// WageringActivity may call finish() twice on one back press; start the pager once, on
		// the tab it showed.
		if (!isFinishing()) {
			try {
				Intent intent = new Intent(this, Class.forName(getIntent().getStringExtra("ActivityName")));
				intent.putExtra(FragmentTabsPager.ITEM_POSITION, FragmentTabsPager.itemPosition);
				startActivity(intent);
			} catch (Exception e) {
				// A missing or unknown class name ends here; it is reported and the screen still
				// finishes.
				Utils.sendExceptionToDeveloper(this, e);
			}
		}
		super.finish();
	}
}
