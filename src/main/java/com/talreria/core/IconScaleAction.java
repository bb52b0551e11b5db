/*
 * Enlarges a loaded menu icon and makes its menu item run the configuration's primary function
 * URL. action is the entry point. It passes the drawable to fastAction on the UI thread of the
 * fragment's activity, and drops the request if the fragment has no activity. fastAction scales
 * the bitmap, sets it as the item's icon and installs a click listener, in that order. An
 * exception or OutOfMemoryError in any step is caught and ignored, and steps that already ran keep
 * their effect.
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

class IconScaleAction implements Utils.Action {
    final LoaderCursorSupport.CursorLoaderListFragment fragment;
			private final MenuItem item;
			private final ApplicationConfiguration configuration;
			
			IconScaleAction(
                    final LoaderCursorSupport.CursorLoaderListFragment fragment,
                    final MenuItem item,
                    final ApplicationConfiguration configuration) {
                this.fragment=fragment;
				this.item = item;
				this.configuration = configuration;
			}

			@Override
			public void fastAction(Drawable d) {

                try {
                    Paint paint = new Paint();
                    paint.setFilterBitmap(true);
                    // A drawable that is not a BitmapDrawable throws ClassCastException here,
                    // which is swallowed, so the icon is left unchanged.
                    Bitmap bitmapOrg = ((BitmapDrawable) d).getBitmap();
                    // createa matrix for the manipulation, larger on wide screens
                    Matrix matrix = new Matrix();

                    // A width above 900 scales by 3.5, so 32x32 becomes 112x112. Otherwise the
                    // factor is 2.5, giving 80x80.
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
                        // The URL is read at click time and passed to doAction unchanged, unlike
                        // the secondary URL, which AltIconScaleAction rewrites.
                        public boolean onMenuItemClick(MenuItem item) {
                            ((SherlockBaseAppActivity) fragment.getActivity())
                                    .getBaseAppActivityHelper().doAction(null,
                                            null, configuration.getPrimaryFunctionUrl());

                            // Returns false so the click is reported as not consumed after
                            // doAction.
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
				// A detached fragment has no activity, so the scaling is dropped.
				if (activity == null) {
					return;
				}
				// runOnUiThread runs fastAction immediately on the UI thread, or queues it there
				// from any other thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						fastAction(d);
					}
				});
			}
		}
