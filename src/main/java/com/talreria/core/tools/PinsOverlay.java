/*
 * Shows a list of Pin objects as map markers, each with a text bubble drawn above it. The pins are
 * kept sorted by latitude, and every change resets focus and calls populate so the base overlay
 * rebuilds its items from size() and createItem(). Tapping a marker opens a dialog whose two
 * buttons pass the pin, or its point, back through PinHandler.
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

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.talreria.core.R;
import com.talreria.core.model.Pin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PinsOverlay extends ItemizedOverlay<OverlayItem> {

	public interface PinHandler {
		void deletePin(Pin p);

		void showPath(GeoPoint gp);
	}

	private ArrayList<Pin> pins;
	private PinHandler pinHandler;
	private Context context;
	private Drawable defaultMarker;

	public PinsOverlay(Context context, PinHandler pinHandler, Drawable defaultMarker) {
		// boundCenterBottom sets the marker bounds so that the drawable's bottom centre sits on
		// the geographic point.
		super(boundCenterBottom(defaultMarker));
		this.defaultMarker = defaultMarker;
		this.context = context;
		this.pinHandler = pinHandler;
		pins = new ArrayList<Pin>();
		// populate has to run after every change to the data, even for an empty list, so that the
		// base class reads size() and createItem() again.
		populate();
	}

	/**
	 * Only the reference is stored, so sorting, addPin and dropPin all change the caller's list in
	 * place.
	 */
	public void setPins(ArrayList<Pin> pins) {
		this.pins = pins;
		sort();
		// Sorting and size changes shift indexes, so the previously focused index would no longer
		// name the same pin.
		setLastFocusedIndex(-1);
		populate();
	}

	public void addPin(Pin pin) {
		pins.add(pin);
		sort();
		setLastFocusedIndex(-1);
		populate();
	}

	public void dropPin(Pin pin) {
		// Removal matches by Pin.equals; if nothing matches, the list stays the same but is still
		// re-sorted and repopulated.
		pins.remove(pin);
		sort();
		setLastFocusedIndex(-1);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		final Pin pin = pins.get(i);
		GeoPoint point = new GeoPoint(pin.getLatitude(), pin.getLongitude());
		OverlayItem result = new OverlayItem(point, pin.getTitle(), null);
		return result;
	}

	@Override
	public int size() {
		return pins.size();
	}

	public void sort() {
		Collections.sort(pins, new Comparator<Pin>() {
			@Override
			public int compare(Pin p1, Pin p2) {
				int lat1 = p1.getLatitude();
				int lat2 = p2.getLatitude();
				// Orders by descending latitude: a pin at latitude 10 comes before one at 5, and
				// equal latitudes compare as 0.
				return lat1 == lat2 ? 0 : lat1 > lat2 ? -1 : 1;
			}
		});
	}

	@Override
	protected boolean onTap(int index) {
		// Tap indexes follow createItem's order, so they index the sorted list directly.
		final Pin pin = pins.get(index);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(pin.getTitle());
		builder.setMessage(R.string.path_action_question)
				.setCancelable(true)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						pinHandler.deletePin(pin);
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.show_path, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						GeoPoint p = new GeoPoint(pin.getLatitude(), pin.getLongitude());
						pinHandler.showPath(p);
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
		// The dialog is shown and the base tap handling still runs; its result is returned.
		return super.onTap(index);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		final float scale = context.getResources().getDisplayMetrics().density;
		// Converts dp to pixels with rounding: at density 1.5, 200 * 1.5 + 0.5 = 300.5, which
		// becomes 300 px.
		final int widthInPx = (int) (200 * scale + 0.5f);
		final int heightInPx = (int) (40 * scale + 0.5f);
		final int textSize = (int) (16 * scale + 0.5f);

		NinePatchDrawable myNinePatchDrawable;
		// The bubble is raised by the marker's height so that it sits above the marker.
		int DY = defaultMarker.getIntrinsicHeight();

		for (Pin pin : pins) {
			Point point = new Point();
			GeoPoint p = new GeoPoint(pin.getLatitude(), pin.getLongitude());
			(mapView.getProjection()).toPixels(p, point);
			// Only points that project within 0 to 1500 px on both axes get a bubble.
			if (point.x >= 0 && point.x <= 1500 && point.y >= 0 && point.y <= 1500) {
				myNinePatchDrawable = (NinePatchDrawable) context.getResources().
						getDrawable(R.drawable.bubble);
				myNinePatchDrawable.setBounds(point.x - widthInPx / 2,
						point.y - heightInPx - DY, point.x + widthInPx / 2, point.y - DY);
				myNinePatchDrawable.draw(canvas);
				Paint paint = new Paint();
				final int deziredWidth = pin.getTitle().length();
				paint.setAntiAlias(true);
				int tSize = textSize;
				int actualWidth;
				// Shrinks the text size by one on each pass until breakText reports that all of
				// the title's characters fit within the bubble width minus 20 px.
				do {
					paint.setTextSize(tSize);
					actualWidth = paint.breakText(pin.getTitle(), true, widthInPx - 20, null);
					tSize--;
				} while (deziredWidth > actualWidth);
				// The 10 px x offset matches half of the 20 px margin; y places the baseline near
				// the middle of the bubble.
				canvas.drawText(pin.getTitle(),
						point.x - widthInPx / 2 + 10,
						point.y - heightInPx / 2 - DY + 5, paint);
			}
		}
	}
}
