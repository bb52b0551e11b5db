/*
 * Drawable that paints a fixed five-pointed star, filled and then stroked. It is green with a
 * black edge when on, and grey with a darker grey edge otherwise.
 */
package com.talreria.core.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

public class StarShape extends Drawable
{
	/** Рисовать ли звезду зелёной (включённой) или серой */
	public boolean on = false;

	public StarShape(boolean on) { this.on = on; }

	@Override
	public void draw(Canvas canvas)
	{
		/** Вершины звезды */
		float xx = 24f;
		float yy = 24f;
		float[][] stars = new float[11][2];

		stars[0][0]  = 0f;              stars[0][1]  = 0.4f * yy;
		stars[1][0]  = xx / 3f;       stars[1][1]  = yy / 3f;
		stars[2][0]  = xx / 2f;       stars[2][1]  = 0f;
		stars[3][0]  = xx - xx / 3f;  stars[3][1]  = yy / 3f;
		stars[4][0]  = xx;            stars[4][1]  = 0.4f * yy;
		stars[5][0]  = xx - 6 * xx/25;stars[5][1]  = yy - yy / 3f;
		stars[6][0]  = xx - xx / 5f;  stars[6][1]  = yy;
		stars[7][0]  = xx / 2f;       stars[7][1]  = yy - 4 * yy / 25;
		stars[8][0]  = xx / 5f;       stars[8][1]  = yy;
		stars[9][0]  = 6 * xx/25;     stars[9][1]  = yy - yy / 3f;
		// The last vertex repeats the first, so the lineTo loop closes the outline without calling
		// close().
		stars[10][0] = 0f;            stars[10][1] = 0.4f * yy;

		Path path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);
		path.moveTo(stars[0][0], stars[0][1]);

		for (int i=1; i<=10; i++)
		{
			path.lineTo(stars[i][0], stars[i][1]);
		}

		Paint pinBorder = new Paint();

		pinBorder.setStyle(Paint.Style.STROKE);
		pinBorder.setStrokeWidth(2);
		pinBorder.setAntiAlias(true);
		pinBorder.setDither(true);

		Paint pin = new Paint();
		pin.setStyle(Paint.Style.FILL);
		pin.setAntiAlias(true);
		pin.setDither(true);

		if (on)
		{
			pinBorder.setColor(0xFF000000);
			pin.setColor(0xFF00FF00);
		}
		else
		{
			pinBorder.setColor(0xFF444444);
			pin.setColor(0xFF888888);
		}

		// Fill first, then stroke, so the 2px border draws over the edge of the fill.
		canvas.drawPath(path, pin);
		canvas.drawPath(path, pinBorder);
	}

	@Override
	public void setAlpha(int alpha) { }

	@Override
	public void setColorFilter(ColorFilter cf) { }

	@Override
	public int getOpacity() { return 0; }
}
