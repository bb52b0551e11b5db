/*
 * Shows the photo folder on external storage as a grid of thumbnails and lets the user open a
 * photo full screen or take a new one with the camera. onCreate creates the folder and wires both
 * listeners. onResume lists and sorts the folder into the photos array, and the item listener
 * indexes that same array, so a tap always refers to the latest listing. A new photo is named one
 * past the highest existing number, so the camera writes straight into the folder.
 */
package com.talreria.core;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.talreria.core.model.ApplicationConfiguration;

import java.io.File;
import java.util.Arrays;

/**
 * Thumbnails of the photos FullScreen keeps (N.jpg in its folder); a tap opens FullScreen with the
 * "filename" extra, and the add button takes a new photo with the camera into that folder.
 */
public class ImageThumbnailsActivity extends BaseAppActivity {
	final int CAMERA_REQUEST = 1;
	File folder = new File(Environment.getExternalStorageDirectory() + "/acmeoutlets");
	File[] photos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_thumbnails);
		// Runs before any listing, so listFiles below reads an existing directory; mkdirs does
		// nothing when the folder already exists.
		folder.mkdirs();

		findViewById(R.id.btnAddPhoto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// As FullScreen.callCamera: the greatest id plus one.
				int id = 0;
				for (File f : folder.listFiles()) {
					// Every file must be named N.jpg, because the name without .jpg is parsed as
					// an int; with 1.jpg and 4.jpg present the new photo is 5.jpg, and an empty
					// folder gives 1.jpg.
					id = Math.max(id, Integer.parseInt(f.getName().replace(".jpg", "")));
				}
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(folder, (id + 1) + ".jpg")));
				startActivityForResult(cameraIntent, CAMERA_REQUEST);
			}
		});

		((GridView) findViewById(R.id.thumbnailsGrid)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(ImageThumbnailsActivity.this, FullScreen.class);
				intent.putExtra("filename", photos[position].getAbsolutePath());
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listed again on each resume, so photos taken or deleted meanwhile show.
		photos = folder.listFiles();
		// File sorts by path name as text, so 10.jpg comes before 2.jpg; the grid and the tap
		// listener both use this array, so their positions agree.
		Arrays.sort(photos);
		((GridView) findViewById(R.id.thumbnailsGrid)).setAdapter(new ArrayAdapter<File>(this, 0, photos) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled view when the grid offers one, but the bitmap is decoded
				// again on every call.
				ImageView iv = convertView != null ? (ImageView) convertView : new ImageView(getContext());
				iv.setLayoutParams(new GridView.LayoutParams(Utils.fromDipToPixels(getContext(), 100),
						Utils.fromDipToPixels(getContext(), 100)));
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at one eighth of the width and height, about 1/64 of the pixels, for the
				// 100 dp cells.
				options.inSampleSize = 8;
				iv.setImageBitmap(BitmapFactory.decodeFile(getItem(position).getPath(), options));
				return iv;
			}
		});
	}

	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) throws Exception {
	}
}
