/*
 * Shows OverlayItems as map markers, sorted by latitude, and draws a text bubble over one chosen
 * item only. That item is tappedItem: it is set to the first item added until a tap replaces it,
 * and it falls back to the first listed item when unset. A tap opens a dialog with three buttons
 * that this class handles itself in onClick, passing the tapped point to MapHandler. The mutators
 * are synchronized and each one calls populate after changing the list.
 */
package com.talreria.core.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.talreria.core.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ShowPointsOverlay extends ItemizedOverlay<OverlayItem> implements View.OnClickListener {

	public interface MapHandler {
		void showPath(GeoPoint p);

		void directions(GeoPoint p);

		void navigate(GeoPoint p);
	}

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private MapHandler mapHandler;
	/**
	 * This is the item whose bubble is drawn and whose point the dialog actions send.
	 */
	private OverlayItem tappedItem;
	private Context context;
	private Drawable defaultMarker;
	/**
	 * Holds the last dialog shown, so onClick can dismiss it.
	 */
	private AlertDialog dialog;

	public ShowPointsOverlay(Context context, MapHandler mapHandler, Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
		this.defaultMarker = defaultMarker;
		this.context = context;
		this.mapHandler = mapHandler;
		populate();
	}

	public synchronized void addOverlay(OverlayItem overlay) {
		// Only the first item added, while nothing is selected, becomes the default selection.
		if (tappedItem == null) {
			tappedItem = overlay;
		}
		mOverlays.add(overlay);
		sort();
		setLastFocusedIndex(-1);
		populate();
	}

	/**
	 * Unlike addOverlay, this leaves tappedItem unchanged.
	 */
	public synchronized void addCurrentItem(OverlayItem overlay) {
		mOverlays.add(overlay);
		sort();
		setLastFocusedIndex(-1);
		populate();
	}

	public synchronized void addOverlays(ArrayList<OverlayItem> overlays) {
		// An empty list returns early, without sorting or repopulating.
		if (!overlays.isEmpty()) {
			if (tappedItem == null) {
				tappedItem = overlays.get(0);
			}
			mOverlays.addAll(overlays);
			sort();
			setLastFocusedIndex(-1);
			populate();
		}
	}

	public synchronized void clear() {
		// Clearing the selection lets the next add pick a new default; an empty list needs no
		// sort.
		tappedItem = null;
		mOverlays.clear();
		setLastFocusedIndex(-1);
		populate();
	}

	public synchronized void removeOverlay(OverlayItem overlay) {
		mOverlays.remove(overlay);
		sort();
		setLastFocusedIndex(-1);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		// The item is stored before the dialog is built, because onClick reads it later.
		tappedItem = mOverlays.get(index);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(tappedItem.getTitle());
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = layoutInflater.inflate(R.layout.route_dialog, null);
		// All three buttons route to this overlay's onClick, which tells them apart by view id.
		v.findViewById(R.id.showOnMap).setOnClickListener(this);
		v.findViewById(R.id.directions).setOnClickListener(this);
		v.findViewById(R.id.navigate).setOnClickListener(this);
		builder.setView(v);
		builder.setMessage(R.string.path_action_question).setCancelable(true);

		// The cancel button has no action of its own; the dialog closes on its own when the button
		// is pressed.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// do nothing
			}
		});

		dialog = builder.create();
		dialog.show();
		return super.onTap(index);
	}

	public void sort() {
		Collections.sort(mOverlays, new Comparator<OverlayItem>() {
			@Override
			public int compare(OverlayItem i1, OverlayItem i2) {
				GeoPoint p1 = i1.getPoint();
				GeoPoint p2 = i2.getPoint();
				int lat1 = p1.getLatitudeE6();
				int lat2 = p2.getLatitudeE6();
				// Orders by descending latitudeE6: 40000000 comes before 39000000, and equal
				// values compare as 0.
				return lat1 == lat2 ? 0 : lat1 > lat2 ? -1 : 1;
			}
		});
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		final float scale = context.getResources().getDisplayMetrics().density;
		final int widthInPx = (int) (200 * scale + 0.5f);
		final int heightInPx = (int) (40 * scale + 0.5f);
		final int textSize = (int) (16 * scale + 0.5f);
		int DY = defaultMarker.getIntrinsicHeight();
		NinePatchDrawable myNinePatchDrawable;
		// The field is read once into a local; if it is unset, the first sorted item is used, and
		// with no items nothing is drawn.
		OverlayItem oi = tappedItem;
		if (oi == null && !mOverlays.isEmpty()) {
			oi = mOverlays.get(0);
		}
		if (oi != null) {
			Point point = new Point();
			(mapView.getProjection()).toPixels(oi.getPoint(), point);
			// A bubble is drawn only when the point projects within 0 to 1499 px on both axes.
			if (point.x >= 0 && point.x < 1500 && point.y >= 0 && point.y < 1500) {
				myNinePatchDrawable = (NinePatchDrawable) context.getResources().
						getDrawable(R.drawable.bubble);
				myNinePatchDrawable.setBounds(point.x - widthInPx / 2,
						point.y - heightInPx - DY, point.x + widthInPx / 2, point.y - DY);
				myNinePatchDrawable.draw(canvas);
				Paint paint = new Paint();
				// This is a character count, compared against how many characters breakText says
				// fit.
				final int deziredWidth = oi.getTitle().length();
				paint.setAntiAlias(true);
				int tSize = textSize;
				int actualWidth;
				// Shrinks the text size by one each pass until the whole title fits in the bubble
				// width minus 20 px.
				do {
					paint.setTextSize(tSize);
					actualWidth = paint.breakText(oi.getTitle(), true, widthInPx - 20, null);
					tSize--;
				} while (deziredWidth > actualWidth);
				canvas.drawText(oi.getTitle(),
						point.x - widthInPx / 2 + 10,
						point.y - heightInPx / 2 - DY + 5, paint);
			}
		}
	}

	/**
	 * Each recognised button calls its handler with the tapped point and then dismisses the
	 * dialog; any other view id is ignored.
	 */
	public void onClick(View v) {
		// dialog actions
		if (v.getId() == R.id.showOnMap) {
			mapHandler.showPath(tappedItem.getPoint());
			dialog.dismiss();
		} else if (v.getId() == R.id.directions) {
			mapHandler.directions(tappedItem.getPoint());
			dialog.dismiss();
		} else if (v.getId() == R.id.navigate) {
			mapHandler.navigate(tappedItem.getPoint());
			dialog.dismiss();
		}
	}
}
