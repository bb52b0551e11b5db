/*
 * Enlarges a loaded menu icon and makes its menu item open a link built from the configuration's
 * secondary function URL. action is the entry point. It passes the drawable to fastAction on the
 * UI thread of the fragment's activity, and drops the request if the fragment has no activity.
 * fastAction scales the bitmap, sets it as the item's icon and installs a click listener, in that
 * order. An exception or OutOfMemoryError in any of these steps is caught and ignored, and steps
 * that already ran keep their effect.
 */
package com.talreria.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.view.MenuItem;
import com.talreria.core.model.ApplicationConfiguration;

class AltIconScaleAction implements Utils.Action {
    /**
     * Its activity supplies the screen width, the UI thread and, on click, the
     * SherlockBaseAppActivity whose helper runs the action.
     */
    final LoaderCursorSupport.CursorLoaderListFragment fragment;
			private final MenuItem item;
			private final ApplicationConfiguration configuration;
			
			AltIconScaleAction(
                    final LoaderCursorSupport.CursorLoaderListFragment fragment,
                    final MenuItem item,
                    final ApplicationConfiguration configuration) {
                this.fragment = fragment;
				this.item = item;
				this.configuration = configuration;
			}

			@Override
			public void fastAction(Drawable d) {

                try {
                    Paint paint = new Paint();
                    paint.setFilterBitmap(true);
                    // The cast requires a BitmapDrawable. Any other drawable throws
                    // ClassCastException, which the catch below swallows, so the icon stays as it
                    // was.
                    Bitmap bitmapOrg = ((BitmapDrawable) d).getBitmap();
                    // createa matrix for the manipulation, larger on wide screens
                    Matrix matrix = new Matrix();

                    // For example, a width above 900 gives a factor of 3.5, so a 32x32 bitmap
                    // becomes 112x112. A width of 900 or less gives 2.5, which makes it 80x80.
                    if (Utils.getScreenWidth(fragment.getActivity()) > 900) {
                        matrix.postScale(3.5f, 3.5f);
                    } else {
                        matrix.postScale(2.5f, 2.5f);
                    }

                    // recreate the new Bitmap
                    Bitmap finalBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
                            bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix,
                            true);

                    BitmapDrawable bd = new BitmapDrawable(finalBitmap);

                    item.setIcon(bd);

                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            // The URL is read when the item is clicked, not when the listener is
                            // installed. replaceAll treats "ContentGroup" as a regular expression
                            // with no special characters, so every occurrence is replaced
                            // literally; ".../ContentGroup?id=5" becomes ".../ContentList?id=5".
                            String dfmpURL = configuration
                                    .getSecondaryFunctionUrl();
                            dfmpURL = dfmpURL.replaceAll("ContentGroup",
                                    "ContentList");
                            ((SherlockBaseAppActivity) fragment.getActivity())
                                    .getBaseAppActivityHelper().doAction(null,
                                            null, dfmpURL);

                            // Returning false reports the click as not consumed, after doAction
                            // has already been called.
                            return false;
                        }
                    });

                } catch (OutOfMemoryError oe) {

                } catch (Exception x) {

                }
			}
			@Override
			public void action(final Drawable d) {
				Utils.disableThreadPolicy();
				final Activity activity = fragment.getActivity();
				// getActivity is null while the fragment is detached, and the icon is then left
				// unscaled.
				if (activity == null) {
					return;
				}
				// runOnUiThread runs fastAction at once when called on the UI thread; otherwise it
				// queues it there, so the menu item is only touched on that thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						fastAction(d);
					}
				});
			}
		}
