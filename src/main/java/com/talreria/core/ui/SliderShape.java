/*
 * Drawable that paints a raised trapezoid standing on a baseline. The fill is a vertical gradient,
 * and stroked segments edge the baseline and the top. Sizes come from the canvas clip plus fixed
 * dip widths converted by Utils.fromDipToPixels.
 */
package com.talreria.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.talreria.core.Utils;

public class SliderShape extends Drawable
{
	private int startColor = Color.BLACK;
	private int endColor = Color.WHITE;
	private int borderColor = Color.BLACK;
	private Context mContext;

	public SliderShape(int startColor, int endColor, int borderColor, Context c)
	{
		this.startColor = startColor;
		this.endColor = endColor;
		this.borderColor = borderColor;
		mContext = c;
	}

	@Override
	public void draw(Canvas canvas)
	{
		// Geometry follows the canvas clip, not getBounds().
		final Rect bounds = canvas.getClipBounds();

		int x = bounds.left;
		int y = bounds.top;

		//ширина дна
		int bottomeSpace = Utils.fromDipToPixels(mContext, 80);

		//ширина между верхним основанием и верхней гранью
		int topSpace = Utils.fromDipToPixels(mContext, 20);

		//ширина бортика
		int borderWidth = Utils.fromDipToPixels(mContext, 2);

		int xx = bounds.right;
		int yy = bounds.bottom;

		Path p = new Path();
		Paint dPaint;

		p.setFillType(Path.FillType.EVEN_ODD);

		// The outline has flat 80dp bottom margins at both ends, 20dp slanted sides and a top edge
		// between them. At density 1 with bounds 0..400 wide, the slopes meet the base at 80 and
		// 320 and the top corners sit at 100 and 300. Bounds narrower than 200dp make the top
		// corners cross.
		p.moveTo(x, yy);
		p.lineTo(x + bottomeSpace, yy);
		p.lineTo(x + bottomeSpace + topSpace, y);
		p.lineTo(xx - bottomeSpace - topSpace, y);
		p.lineTo(xx - bottomeSpace, yy);
		p.lineTo(xx, yy);
		p.lineTo(x, yy);

		p.close();

		// fill the Shape
		dPaint = new Paint();
		dPaint.setStyle(Paint.Style.FILL);
		dPaint.setAntiAlias(true);
		dPaint.setDither(true);
		// The gradient runs from canvas y 0 to two thirds of the bottom edge; CLAMP paints
		// endColor below that.
		dPaint.setShader(new LinearGradient(0, 0, 0, yy * 2 / 3, startColor, endColor, Shader.TileMode.CLAMP));
		canvas.drawPath(p, dPaint);

		//Draw border
		Path borderPath = new Path();
		borderPath.setFillType(Path.FillType.EVEN_ODD);

		// Each moveTo starts a separate subpath, so only the two baseline margins and the top edge
		// are stroked; the slanted sides get no border.
		borderPath.moveTo(x, yy);
		borderPath.lineTo(x + bottomeSpace + borderWidth, yy);

		borderPath.moveTo(x + bottomeSpace + topSpace, y);
		borderPath.lineTo(xx - bottomeSpace - topSpace - borderWidth, y);

		borderPath.moveTo(xx - bottomeSpace, yy);
		borderPath.lineTo(xx, yy);

		p.close();

		dPaint = new Paint();
		dPaint.setColor(borderColor);
		dPaint.setStrokeWidth(Utils.fromDipToPixels(mContext, 2));
		dPaint.setStyle(Paint.Style.STROKE);
		dPaint.setAntiAlias(true);
		dPaint.setDither(true);
		canvas.drawPath(borderPath, dPaint);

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
