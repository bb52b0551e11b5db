/*
 * Forwards two calls to an optional class that is looked up by name at run time, so this code runs
 * whether or not that class is present. Each call loads the class, builds a new instance through
 * its no-argument constructor, finds the method by its exact parameter types and invokes it. A
 * missing class, or any other reflective failure, is logged and swallowed.
 */
package com.talreria.core.tools;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.talreria.core.BaseAppActivityHelper;

import java.lang.reflect.Method;

/**
 * Class provides reflection operation to create an instance of Bump
 * helper class and invoke needed operations.
 * If the Bump library is not available, the operations do nothing.
 */
public class BumpHelperDelegator {

	private static final String TAG = "BumpHelperDelegator";

	public static void bumpLinkClicked(BaseAppActivityHelper activityHelper, Activity mActivity, String contentListId) {
		try {
			Class<?> bumpHelper = Class.forName("com.bump.api.BumpHelper");
			Object bumpObject = bumpHelper.getConstructor().newInstance();
			// The parameter types must match the target's declared signature exactly; otherwise
			// getMethod throws NoSuchMethodException, which the generic catch logs.
			Method method = bumpHelper.getMethod("bumpLinkClicked", BaseAppActivityHelper.class, Activity.class, String.class);
			method.invoke(bumpObject, activityHelper, mActivity, contentListId);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "No bumpHelper class - do nothing", e);
		} catch (Exception e) {
			Log.e(TAG, "trying to invoke bumpLinkClicked operation failed", e);
		}
	}

	public static void onActivityResult(Activity mActivity, int requestCode, int resultCode, Intent data) {
		try {
			Class<?> bumpHelper = Class.forName("com.bump.api.BumpHelper");
			Object bumpObject = bumpHelper.getConstructor().newInstance();
			// int.class is needed because Integer.class would not match an int parameter; invoke
			// unboxes the boxed arguments.
			Method method = bumpHelper.getMethod("onActivityResult", Activity.class, int.class, int.class, Intent.class);
			method.invoke(bumpObject, mActivity, requestCode, resultCode, data);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "No bumpHelper class - do nothing ", e);
		} catch (Exception e) {
			Log.e(TAG, "trying to invoke onActivityResult operation failed", e);
		}
	}
}
