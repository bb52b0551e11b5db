/*
 * Shows one stored photo at reduced size, turned upright from its EXIF orientation, and lets the
 * user delete it, add another photo by camera or gallery, or share a watermarked copy. New photos
 * are named after the next number above the largest numeric .jpg name in the photo folder, and
 * every add or delete path opens the thumbnails activity and finishes this one. Sharing first
 * builds a logo URL from the configured overlay URL and the last stored passkey into
 * constructedURL. When an option is picked, it downloads that logo, draws it onto a copy of the
 * shown bitmap bm, writes the copy as a timestamped JPEG in external storage, and hands its path
 * to the chosen share screen or an email chooser.
 */
package com.talreria.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.PasskeysManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class FullScreen extends BaseAppActivity{
	ImageView iv;
	Button btnDelete, btnShare, btnTakePhoto;
	File file;
	Bitmap bm;
	AlertDialog.Builder shareBuilder, photoBuilder;
	/**
	 * Logo URL read by watermark; it stays a single space until a share click finds a non-empty
	 * overlay URL and constructURL replaces it.
	 */
	String constructedURL = " ";
	/**
	 * Set to 1 once a share click finds a non-empty overlay URL.
	 */
	int validUrl = 0;
	/**
	 * Copy of the last downloaded logo, set in DownloadImageTask.onPostExecute; being static, it
	 * is shared by every instance of this activity.
	 */
	static Bitmap logoBitmap;
	/**
	 * Number used for the next new photo's file name, so 7 gives "7.jpg"; static, and recomputed
	 * before each camera or gallery request and again when a gallery result arrives.
	 */
	static int id_2 = 0;	//image name/id
	String folder = "/acmeoutlets";
	String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
	/**
	 * The photo folder under the external storage root; fullImagesDir points at the same directory
	 * and is listed to find the numbers already in use.
	 */
	File myNewFolder = new File(extStorageDirectory + folder);
	File fullImagesDir = new File(myNewFolder.getPath());
	String outletName = "";
	String formattedLoc = "";
	private String filename;
	String filePath = "";
	/**
	 * Folder listing taken in callCamera or callGallery; the gallery result handler reuses this
	 * same array rather than listing again.
	 */
	File[] imagesThumbnails;
	
	/**
	 * Request codes matched in onActivityResult to tell a camera result from a gallery result.
	 */
	final int CAMERA_REQUEST = 1; 
	final int PICK_FROM_GALLERY = 2;
	/**
	 * The share dialog's which index 0, 1 and 2 selects these entries in this order.
	 */
	final CharSequence shareOptions[] = new CharSequence[] {"Facebook", "Twitter", "Gmail"};
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photoshare_fullscreen);
	
		// initUI runs only when a configuration exists, and after setContentView so its view
		// lookups can succeed.
		ApplicationConfiguration applicationConfiguration = this.getApplicationConfiguration();
		if(applicationConfiguration != null) {
			initUI(applicationConfiguration);
		}
		
		iv = (ImageView) findViewById(R.id.fullimageView);
		btnDelete = (Button) findViewById(R.id.deletePhoto);
		shareBuilder = new AlertDialog.Builder(this);
		btnShare = (Button) findViewById(R.id.sharePhoto);
		btnTakePhoto = (Button) findViewById(R.id.btnAddPhotoFromFullScreen);
		
		// The launching intent must carry a "filename" extra holding the photo's file path; it is
		// used for decoding, the EXIF read and deletion.
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		
		//RESIZE FULL-SIZE IMAGE
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		// inSampleSize 2 decodes at half width and half height, so a 2000x1500 file becomes a
		// 1000x750 bitmap.
		bfo.inSampleSize = 2;
		bfo.outWidth = 480;
		bfo.outHeight = 400;
		
		//GET FILENAME
		filename = extras.getString("filename");
		Log.d("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~`filename", filename);
			
		//ROTATION OF FULL-SIZE IMAGE, TAKEN FROM EXIF ORIENTATION
		int rotate = 0;
		
		/*************************   CAMERA / GALLERY   *************************/
		String option [] = new String[2];
		option[0] = "Take from Camera";
		option[1] = "Select from Gallery";
		
		//Set listener
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, option);
  		// The list order matches the option array: index 0 opens the camera, index 1 the gallery.
  		photoBuilder = new AlertDialog.Builder(this);
  		photoBuilder
  		.setTitle("Select Option")
  		.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.e("Selected Item", String.valueOf(which));
				if(which == 0) {
					callCamera();
				}
				if(which == 1) {
					callGallery();
				}
				
			}
  		});
  		
  		// The dialog is built once here and shown again on each tap of the add-photo button.
  		final AlertDialog dialog = photoBuilder.create();
  		
  		btnTakePhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	    			  		
				dialog.show();
			}
		});
		
		try{
			File imageFile = new File(filename);
			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			Log.d("exif path", "exif" + imageFile.getAbsolutePath());
			// A missing tag reads as 1 (normal), which leaves rotate at 0, as do the mirrored
			// orientations; any failure reading EXIF is caught, and the image is then shown
			// unrotated.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
			
			switch (orientation){
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			}
			Log.d("Exif orientation: ", "orientation" + orientation);
		}catch(Exception e1){
			e1.printStackTrace();
		}
		//CREATE MATRIX OBJECT FOR ROTATION
		Matrix matrix = new Matrix(); 
		// For ORIENTATION_ROTATE_90, rotate is 90, so the bitmap is turned 90 degrees clockwise.
		matrix.postRotate(rotate);
		
		//DECODE IMAGE FROM FILENAME
		bm = BitmapFactory.decodeFile(filename, bfo);
		//ROTATE IMAGE USING DEFINED MATRIX OBJECT
		bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		// bm is the downsampled, rotated bitmap, and watermark later copies it, so shared images
		// have this reduced size rather than the file's full size.
		iv.setImageBitmap(bm);
		
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//FIND AND DELETE FILE
				File file = new File(filename);
				// The result of the delete is only logged; the screen returns to the thumbnails
				// either way.
				boolean deleted = file.delete();
				Log.d("Delete", filename.toString() + " " + deleted);
				Intent i = new Intent(FullScreen.this, ImageThumbnailsActivity.class);
				startActivity(i);
				finish();
			}
		});
		
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuffer fileName;
				//Get photo overlay url
				String photoURL = getPhotoOverlayURL(getApplicationConfiguration());
				Log.e("Photo share", photoURL);
				Log.e("BTN SHARE -- photo Overlay", photoURL);
				// A null or empty overlay URL skips constructURL, so constructedURL keeps its
				// earlier value, initially a single space, and watermark still tries to download
				// it.
				if(!TextUtils.isEmpty(photoURL) ) {
					validUrl = 1;
					//Construct logo url
					Log.d("btn share", "constructing url");
					constructURL(photoURL);
				}
				else {
					Log.d("btnshare", "photo url empty");
				}

				// A fresh buffer is made on each share click; the list listener captures it, so
				// every share target builds the same path as the file written below.
				fileName = new StringBuffer("");
				fileName.delete(0, fileName.length());
				// The name is the folder prefix followed by the current time in milliseconds, such
				// as prefix1234567890123, and ".jpg" is added when the path is built.
				fileName.append("acmeoutlets" + new Date().getTime());
				
				shareBuilder
					.setTitle("Share photo to..")
					.setItems(shareOptions, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Each of the three options first writes the watermarked JPEG to the
							// external storage root; write errors are only printed, and the share
							// step still runs.
							if(which == 0||which == 1 || which == 2){
								try {
									file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + fileName.toString() + ".jpg");

									OutputStream os = new FileOutputStream(file);

									Log.i("Filepath", "File PATH = file://" + Environment.getExternalStorageDirectory().getPath() + "/" + fileName.toString() + ".jpg");
									// watermark waits for the logo download to finish before
									// returning.
									Bitmap watermarkedImg = watermark(bm);
									watermarkedImg.compress(Bitmap.CompressFormat.JPEG, 100, os);
									os.flush();
									os.close();

								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								
							}
							// The second option passes the written file's absolute path; the first
							// and third rebuild the same path from fileName.
							if (which == 1) {
								shareToTwitter(file.getAbsolutePath());							
							}
							if(which == 2){
								Toast.makeText(getApplicationContext(), (CharSequence)fileName, Toast.LENGTH_SHORT).show();
								shareToEmail(fileName);
							}
							if(which == 0){
								Toast.makeText(getApplicationContext(), (CharSequence)fileName, Toast.LENGTH_SHORT).show();
								shareToFacebook(fileName);
							}
						}
					});

				AlertDialog dialog = shareBuilder.create();
				dialog.show();
			}
		});
	}
	
	public void shareToFacebook(StringBuffer fileName) {
		Intent fbIntent = new Intent(FullScreen.this, PostToFacebookActivity.class);					
		fbIntent.putExtra("isImage", true);
		fbIntent.putExtra("body", getApplicationConfiguration().getPhotoSharingPreamble());
		fbIntent.putExtra("path", Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath() + "/" + fileName.toString() + ".jpg"));
		startActivity(fbIntent);
	}
	
	public void shareToTwitter(String imagePath) {
		Intent twitterIntent = new Intent(FullScreen.this, PostToTwitterActivity.class);					
		twitterIntent.putExtra("isImage", true);
		twitterIntent.putExtra("file", imagePath);
		twitterIntent.putExtra("body", getApplicationConfiguration().getPhotoSharingPreamble());
		startActivity(twitterIntent);
	}
	
	public void shareToEmail(StringBuffer fileName) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// EXTRA_STREAM attaches the written JPEG, and the chooser lets the user pick the sending
		// app.
		emailIntent.setType("application/image");
		emailIntent .putExtra(Intent.EXTRA_EMAIL, "email");
		emailIntent .putExtra(Intent.EXTRA_SUBJECT, getApplicationConfiguration().getClientName()+":"+ getResources().getString(R.string.photoShareTitle));
		emailIntent .putExtra(Intent.EXTRA_TEXT, getApplicationConfiguration().getPhotoSharingPreamble());
		emailIntent .putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath() + "/" + fileName.toString() + ".jpg"));
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}
	
	public void callCamera(){
		Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		imagesThumbnails = fullImagesDir.listFiles();
		//checks if there are existing thumbnails
		if (imagesThumbnails.length > 0) {
			// With 1.jpg, 3.jpg and 4.jpg in the folder, id_2 becomes 5; an empty folder gives 0 +
			// 1 = 1.
			id_2 = findGreatestID(imagesThumbnails) + 1;
		}
		else {
			id_2 = imagesThumbnails.length + 1;
		}
		File file = new File(Environment.getExternalStorageDirectory() + "/" + folder, Integer.toString(id_2) + ".jpg");
		Uri imgUri = Uri.fromFile(file);
		// EXTRA_OUTPUT asks the camera to write the picture straight into the folder as id_2.jpg,
		// so the result handler only navigates and copies nothing.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
		startActivityForResult(cameraIntent, CAMERA_REQUEST);
	}
	
	public void callGallery(){
		Intent photoPicker = new Intent(Intent.ACTION_GET_CONTENT);
		imagesThumbnails = fullImagesDir.listFiles();
		//checks if there are existing thumbnails
		if (imagesThumbnails.length > 0) {
			id_2 = findGreatestID(imagesThumbnails) + 1;
		}
		else {
			id_2 = imagesThumbnails.length + 1;
		}
		Log.d("FILE NAME FROM CALL GALLERY", Integer.toString(id_2));
		File file = new File(Environment.getExternalStorageDirectory() + "/" + folder, Integer.toString(id_2) + ".jpg");
		Uri imgUri = Uri.fromFile(file);
		Log.d("URI from callgallery", imgUri.toString());
		photoPicker.setType("image/*");
		// The picker receives the same target Uri, but the copy into the folder is done in
		// onActivityResult from the picked file's path.
		photoPicker.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
		photoPicker.putExtra("return-data", true);
		photoPicker.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
		startActivityForResult(photoPicker, PICK_FROM_GALLERY);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// A cancelled or failed result does nothing, and this screen stays open.
		if(resultCode == RESULT_OK) {
			switch(requestCode) {
				case CAMERA_REQUEST: 
					Log.d("ID from camera_request", Integer.toString(id_2));
					Toast.makeText(getApplicationContext(), "New Image Captured", Toast.LENGTH_LONG).show();
					Intent i = new Intent(this, ImageThumbnailsActivity.class);
					// CLEAR_TOP returns to an existing thumbnails activity in the back stack and
					// removes the activities above it.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				break;
				
				case PICK_FROM_GALLERY:
					String imagePath = data.getData().toString();
					Log.d("onActivityResult","uriImagePath Gallary :"+ imagePath);
					// The picked content Uri is turned into a file path so the file can be copied
					// with file channels.
					String realPath = getRealPathFromURI(data.getData());
					Log.d("REAL PATH", realPath);
					
					File source = new File(realPath);
					
					//checks if there are existing thumbnails
					if (imagesThumbnails.length > 0) {
						id_2 = findGreatestID(imagesThumbnails) + 1;
					}
					else {
						id_2 = imagesThumbnails.length + 1;
					}
					Log.d("FILE NAME FROM CALL GALLERY", Integer.toString(id_2));
					// The copy is named id_2.jpg inside the photo folder; copy errors are only
					// printed, and the screen still returns to the thumbnails.
					File destination = new File(Environment.getExternalStorageDirectory() + "/" + folder, Integer.toString(id_2) + ".jpg");
					try {
						copyFile(source, destination);
					}
					catch (IOException e) {
						e.printStackTrace();
					}

					Intent gallIntent = new Intent(this, ImageThumbnailsActivity.class);
					gallIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(gallIntent);
					finish();
					
					break;
			}
			
		}
	}
	
    /**
     * Reads the DATA column of the first row for the Uri; the cursor comes from managedQuery,
     * which leaves its lifecycle to the activity.
     */
    public String getRealPathFromURI(Uri contentUri) {
    	String path = null;
    	try{
    	    String[] proj = { MediaStore.Images.Media.DATA };
    	    @SuppressWarnings("deprecation")
			Cursor cursor = managedQuery(contentUri, proj, null, null, null);
    	    // If the media query fails, for example when the URI has no DATA column, the catch
    	    // falls back to the URI's own path, as does an empty DATA value.
    	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    	    cursor.moveToFirst();
    	    path = cursor.getString(column_index);
    	    if (path == null) {
    	    	path = contentUri.getPath();
    	    }
    	}catch(Exception e){
    		path = contentUri.getPath();
    	}
        return path;
    }
    
    private void copyFile(File sourceFile, File destFile) throws IOException {
    	// A missing source file makes this return without copying and without an exception.
    	if(sourceFile.exists()){
    		FileChannel source, destination;
    		source = new FileInputStream(sourceFile).getChannel();
    		destination = new FileOutputStream(destFile).getChannel();
    		if(destination != null && source != null) {
    			// FileOutputStream creates or truncates the destination, and transferFrom writes
    			// source.size() bytes starting at position 0.
    			destination.transferFrom(source, 0, source.size());
    			Log.d("COPY FILE", "file copied");
    		}
    		if(source != null) {
    			source.close();
    		}
    		if(destination != null) {
    			destination.close();
    		}
    	}
    }
    
	public String getPhotoOverlayURL(ApplicationConfiguration applicationConfiguration) {
		// Returns the configuration's overlay string unchanged; the configuration passed in must
		// be non-null.
		String overlayURL = applicationConfiguration.getPhotoOverlay();
		overlayURL = applicationConfiguration.getPhotoOverlay();
		Log.e("overlay url", overlayURL);
		
		return overlayURL;
	}
	/**
	 * Takes the text between the last '/' and the last ".jpg" of each path and parses it as an
	 * int, so ".../12.jpg" gives 12; every file must be named by digits with .jpg, and the array
	 * must be non-empty, or parseInt or get throws.
	 */
	public int findGreatestID(File[] imgThumbnails) {
		ArrayList<Integer> idArray = new ArrayList<Integer>();
		for (int i = 0; i < imgThumbnails.length; i++) {
			String img = imgThumbnails[i].toString();
			String idName = img.substring(img.toString().lastIndexOf('/') + 1, img.toString().lastIndexOf(".jpg"));
			idArray.add(Integer.parseInt(idName));
		}
		// After the ascending sort, the last element is the largest number.
		Collections.sort(idArray);
		int largest = idArray.get(idArray.size() - 1);
		return largest;
	}
	
	/**
	 * Builds the logo url from the last stored passkey's outlet name.
	 * If passkeygoeshere is found inside the passed url, the part before PASSKEYGOESHERE
	 * is concatenated with the outlet name and ".jpg"
	 * Otherwise, the same string is used
	 * @param photoURL is the url passed using the AppConfiguration
	 */
	public void constructURL(String photoURL) {
		String hiddenKey = "";
		List<Passkey> keys = PasskeysManager.getInstance(getApplicationContext()).getAllPasskeys();
		if(!keys.isEmpty()) {			 
			// Only the key of the last passkey in the list remains in hiddenKey after the loop.
			for(Passkey pk : keys) {
				hiddenKey = pk.getKey();
				Log.e("Hidden key", hiddenKey);
			}
			String delStr = "hidden-center%7C%7C";
			Log.e("hidden key", hiddenKey);
			String origStr = hiddenKey;
			// The first replace removes the upper-case prefix; if a lower-case form remains, the
			// second replace works on the original key, so "hidden-center%7c%7cMall" becomes
			// "Mall".
			outletName = origStr.replace(delStr, "");
			formattedLoc = " , " + outletName ;
			if(outletName.contains("hidden-center%7")) {
				outletName = origStr.replace("hidden-center%7c%7c", "");
				formattedLoc = " , " + outletName ;
				Toast.makeText(getApplicationContext(), formattedLoc, Toast.LENGTH_LONG).show();
			}
			Log.e("Location name", outletName);
			
			//Outlet name is only added to a url containing passkeygoeshere
			if( (!photoURL.contains("passkeygoeshere")) && (!photoURL.contains("PASSKEYGOESHERE"))) {
				constructedURL = photoURL;
				Log.e("CONSTRUCT URL --- constructed url", constructedURL);
				return;
			}
			else {
				Log.e("CONSTRUCT URL -- passkey", "passkeygoeshere found");
				constructedURL = photoURL.substring(photoURL.indexOf('h'), photoURL.toUpperCase().indexOf("PASSKEYGOESHERE"));
				Log.e("CONSTRUCT URL --- before location name url", constructedURL);
				constructedURL = constructedURL + outletName + ".jpg";
				
				Log.e("CONSTRUCT URL --- constructed url", constructedURL);
				return;
			}
		}
		else {
			Log.e("Construct URL", "Empty passkey list");
			// With no passkeys, the URL is used as given, even if it contains the placeholder.
			constructedURL = photoURL;
		}
	}
	
	/**
	 * Draws the downloaded logo, half transparent, in the bottom right corner of a copy of the photo.
	 * @param bmp the photo
	 * @return the watermarked copy, or the plain copy if no logo was downloaded
	 */
	public Bitmap watermark(Bitmap bmp) {
		int bmpW = bmp.getWidth();
		int bmpH = bmp.getHeight();
		// The copy is ARGB_8888 and the same size as the photo, which is drawn first so the logo
		// lands on top of it.
		Bitmap resultBitmap = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(resultBitmap);
		c.drawBitmap(bmp, 0, 0, null);
		try{
			// get() blocks the calling thread until the task returns; a failed download yields
			// null, and the plain copy is returned.
			Bitmap logo = new DownloadImageTask().execute(constructedURL).get();
			if(logo == null){
				Log.e("Full Image", "Didnt download logo");
			}
			else{
				Log.d("watermark","logo not null");
				Paint p = new Paint();
				// Alpha 150 out of 255 draws the logo at about 59 percent opacity.
				p.setAlpha(150);

				//RESIZES THE LOGO
				Log.d("fullsize image", "height: " + bmpH);
				Log.d("fullsize image", "width: " + bmpW);
				logo = scaleBmp(logo, bmpW, bmpH);
				// A 1000x750 photo and a 320x130 logo give left 680 and top 620, so the logo sits
				// flush in the bottom-right corner; a photo smaller than the logo gives negative
				// offsets, and the logo is clipped.
				int logoTop = bmpH - logo.getHeight();
				int logoLeft = bmpW - logo.getWidth();
				
				Log.d("fullsize image", "height: " + bmpH);
				Log.d("fullsize image", "width: " + bmpW);
				Log.d("logo width", "" + logo.getWidth());
				Log.d("logo height", "" + logo.getHeight());
				Log.d("logo top", "" + logoTop);
				Log.d("logo left", "" + logoLeft);
				//Draw logo on photo
				c.drawBitmap(logo, logoLeft, logoTop, p);       	
				Toast.makeText(getApplicationContext(), "return logo with watermark", Toast.LENGTH_SHORT).show();
			}
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		catch (ExecutionException e) {
			e.printStackTrace();
		}
		return resultBitmap;
	}
	
	/**
	 * Stretches the logo to a fixed 320 by 130 pixels whatever its aspect ratio; w and h only
	 * appear in the log.
	 */
	public Bitmap scaleBmp(Bitmap logoBmp, int w, int h){
		Log.e("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!W", " " + w);
		Log.e("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!h", " " + h);
		int newW = 320;
		int newH = 130;
		Log.e("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!newW", " " + newW);
		Log.e("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!newW", " " + newH);
		
		Bitmap newBmp = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(newBmp);
		Matrix m = new Matrix();
		// Scale factors are computed per axis, so a 640x130 source is scaled by 0.5 horizontally
		// and 1.0 vertically.
		m.setScale(  ((float)newW / (float)logoBmp.getWidth()), ((float)newH / (float)logoBmp.getHeight()));
		c.drawBitmap(logoBmp, m, new Paint());
		return newBmp;
	}
	
	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) {
		
		try{
			LinearLayout main = (LinearLayout)this.findViewById(R.id.photoshareLayout);
			main.setBackgroundColor(Color.WHITE);

			RelativeLayout header = (RelativeLayout)this.findViewById(R.id.fullScreenButtonsContainer);
			header.setBackgroundDrawable(this.getNavigationButtonsDrawable(applicationConfiguration));
		}catch(Exception e){
			Log.d("init ui for full screen", ":"+e);
		}
	}

	/**
	 * Downloads one bitmap from the first URL argument on a background thread while a progress
	 * dialog is shown, and returns null on any error.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap>{
		private ProgressDialog mDialog;

		public DownloadImageTask(){
		}

                @Override
		protected void onPreExecute() {
			// An indeterminate dialog that stays up until onPostExecute dismisses it.
			mDialog = ProgressDialog.show(FullScreen.this, "Please wait...", "Watermarking...", true);
		}

		protected Bitmap doInBackground(String... urls){
			String logoUrl = urls[0];
			Bitmap logoImg = null;
			Log.d("Logo url", logoUrl);
			try {
				InputStream in = new java.net.URL(logoUrl).openStream();
				// decodeStream returns null when the downloaded bytes are not an image, and then
				// the task returns null.
				logoImg = BitmapFactory.decodeStream(in);
				Log.d("doInBackground", "returning logo image");
			} catch (Exception e) {
				Log.e("Error", "image download error");
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return logoImg;
		}

		protected void onPostExecute(Bitmap result){
			if(result != null){
				// Keeps a copy of the logo in the static field; the bitmap passed to get() in
				// watermark is the one returned from doInBackground.
				logoBitmap = Bitmap.createBitmap(result);
			}
			else{
				logoBitmap = null;
			}
			mDialog.dismiss();
		}
	}
}
