/*
 * Drawable that paints a solid color bar along the bottom of the canvas clip; the bar is taller
 * when selectedState equals SELECTED.
 */
package com.talreria.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TabIndicator extends Drawable
{
	private int color = Color.WHITE;
	/**
	 * Any value other than SELECTED, not just UNSELECTED, draws the thin bar.
	 */
	private int selectedState = 0;
	public static int SELECTED = 0;
	public static int UNSELECTED= 1;
	private Context mContext;

	public TabIndicator(int color, int selectedState, Context c)
	{
		this.color = color;
		mContext = c;
		this.selectedState = selectedState;
	}

	@Override
	public void draw(Canvas canvas)
	{
		final Rect bounds = canvas.getClipBounds();

		int x = bounds.left;
		int y = bounds.top;
		int xx = bounds.right;
		int yy = bounds.bottom;

		Paint dPaint;
		dPaint = new Paint();
		dPaint.setColor(color);

		if (selectedState == SELECTED) {
			// With clip top 0 and bottom 100, the selected bar spans y 85 to 100 and the
			// unselected bar spans y 93 to 100.
			canvas.drawRect(x, (int)Math.round(y+yy*0.85), xx, (int)yy, dPaint);
		} else {
			canvas.drawRect(x, (int) Math.round(y + yy * 0.93), xx, (int) yy, dPaint);
		}

		mutate();
	}

	@Override
	public int getOpacity()
	{
		return 0;
	}

	@Override
	public void setAlpha(int alpha)
	{
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
	}
}
