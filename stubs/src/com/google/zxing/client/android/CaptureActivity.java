// Stand-in for the zxing Barcode Scanner's camera activity: it decodes a picture (a file path from the
// "picture" extra or typed in) with zxing core instead of a camera frame, stores the scan with QRManager
// and shows it in ViewQRItem; buttons open and clear the scan history.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.talreria.core.QRItemsHistory;
import com.talreria.core.ViewQRItem;
import com.talreria.core.model.QRItem;
import com.talreria.core.resources.QRManager;

import java.util.Date;

public class CaptureActivity extends Activity {
	public static final String PICTURE_EXTRA = "picture";
	private EditText path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		path = new EditText(this);
		path.setHint("Picture file");
		Button scan = new Button(this), history = new Button(this), clear = new Button(this);
		scan.setText("Scan");
		history.setText("History");
		clear.setText("Clear history");
		scan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				decode(path.getText().toString().trim());
			}
		});
		history.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(CaptureActivity.this, QRItemsHistory.class));
			}
		});
		root.addView(path);
		root.addView(scan);
		clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				QRManager.getInstance(CaptureActivity.this).clearQRItems();
			}
		});
		root.addView(history);
		root.addView(clear);
		setContentView(root);
		String picture = getIntent().getStringExtra(PICTURE_EXTRA);
		if (picture != null) {
			path.setText(picture);
			decode(picture);
		}
	}

	void decode(String file) {
		Bitmap bitmap = BitmapFactory.decodeFile(file);
		if (bitmap == null) {
			Toast.makeText(this, "Cannot read " + file, Toast.LENGTH_LONG).show();
			return;
		}
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		Result result;
		try {
			result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
		} catch (NotFoundException e) {
			Toast.makeText(this, "No code found in the picture", Toast.LENGTH_LONG).show();
			return;
		}
		QRItem item = new QRItem();
		item.setType(ResultParser.parseResult(result).getType().name());
		item.setContent(result.getText());
		item.setCreated(new Date());
		QRManager.getInstance(this).addItem(item);
		Intent view = new Intent(this, ViewQRItem.class);
		view.putExtra(ViewQRItem.QR_ITEM_PARAM_NAME, item);
		// No result ever goes back to the caller, unlike the Barcode Scanner, which answers a SCAN
		// intent through setResult with the decoded text.
		startActivity(view);
	}
}
