/*
 * Walks the photo-sharing flow. A camera capture adds a thumbnail, tapping the thumbnail opens
 * FullScreen on that file, and a gallery pick with no file path goes back to the thumbnails.
 * Deleting the photo then removes both the file and its thumbnail. Media is registered under
 * MediaStore.AUTHORITY so the app's media-store requests are answered inside the test. Cloud,
 * registered under "cloud", answers queries with a row whose DATA column is null. photos() counts
 * the thumbnail grid's items through its adapter.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	/** The device's media scanner, to which the camera intent hands its file; it gives the file back. */
	public static class Media extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the method name and returns EXTRA_STREAM as a file URI built from arg, so the
		 * caller gets back the path it passed in; the remaining methods store nothing and return
		 * null or 0.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** A provider, such as a cloud store's, that has no file path for its pictures. */
	public static class Cloud extends Media {
		/**
		 * Every query gives exactly one row whose DATA column is null, so a file path looked up
		 * through this column comes back empty.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { null });
			return c;
		}
	}

	/**
	 * Counts adapter entries rather than laid-out child views, so the count holds even when the
	 * grid has not been drawn.
	 */
	static int photos(Activity thumbs) {
		return ((GridView) thumbs.findViewById(R.id.thumbnailsGrid)).getAdapter().getCount();
	}

	@Test
	public void photoTakenIsShownFullScreenAndDeleted() throws Exception {
		// Registered before the app starts so that media-store calls made during the flow reach
		// Media.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		Activity main = Device.start();
		assertTrue(Device.actionMenu(main, "Photo sharing"));
		Activity thumbs = Device.next(main, 5000);
		assertEquals(ImageThumbnailsActivity.class, thumbs.getClass());
		// The grid must start empty for the later counts of 1 and 0 to hold.
		assertEquals(0, photos(thumbs));

		thumbs.findViewById(R.id.btnAddPhoto).performClick();
		Intent camera = shadowOf(thumbs).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera writes its picture where it was told
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		FileOutputStream out = new FileOutputStream(photo);
		// A real 64 by 48 JPEG at quality 90 is written, so anything that decodes the file for a
		// thumbnail gets valid image data.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The grid is read again only after the activity resumes, as it would on return from the
		// camera, so the count becomes 1 here.
		Device.resume(thumbs);
		assertEquals(1, photos(thumbs));

		GridView grid = (GridView) thumbs.findViewById(R.id.thumbnailsGrid);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Activity full = Device.next(thumbs, 5000);
		assertEquals(FullScreen.class, full.getClass());
		// FullScreen receives the photo's absolute path in its "filename" extra, the same path the
		// camera intent named.
		assertEquals(photo.getAbsolutePath(), full.getIntent().getStringExtra("filename"));
		// a picture picked from the gallery that has no file path returns to the thumbnails
		Robolectric.setupContentProvider(Cloud.class, "cloud");
		full.findViewById(R.id.btnAddPhotoFromFullScreen).performClick();
		// Item 1 of the add-photo dialog is the gallery choice, which the ACTION_GET_CONTENT check
		// below confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(full).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(full).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://cloud/1")));
		assertEquals(ImageThumbnailsActivity.class.getName(), shadowOf(full).getNextStartedActivity().getComponent().getClassName());

		// Deleting from the full screen removes the file on disk and starts the thumbnails again,
		// where the grid is expected to be empty.
		full.findViewById(R.id.deletePhoto).performClick();
		assertFalse(photo.exists());
		assertEquals(0, photos(Device.next(full, 5000)));
	}
}
