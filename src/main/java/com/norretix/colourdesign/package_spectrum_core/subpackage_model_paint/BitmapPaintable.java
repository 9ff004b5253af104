/*
 * Draws a bitmap stretched into a sub-rectangle of a parent rectangle, where offsets and sizes are
 * fractions of the parent's size and the target is recomputed on each draw.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

public class BitmapPaintable implements Paintable
{
	//Create a bitmap that can be drawn onto a specific area.
	private Bitmap sourceBitmap;
	private float xoffset, yoffset, width, height;
	/**
	 * One reused target rectangle, overwritten on every draw call.
	 */
	private RectF actual;
	
	public BitmapPaintable(final Bitmap source, final float xoffset, final float yoffset, final float width, final float height)
	{
		this.sourceBitmap = source;
		this.xoffset = xoffset;
		this.yoffset = yoffset;
		this.width = width;
		this.height = height;
		
		this.actual = new RectF();
	}
	public void draw(Canvas canvas, RectF parent)
	{
		float absolutewidth = parent.width(), absoluteheight = parent.height();
		// Example: parent (100,200,500,400), offsets 0.25 and 0.5, sizes 0.5 and 0.25 give the
		// target (200,300,400,350).
		actual.set(parent.left + xoffset * absolutewidth, parent.top + yoffset * absoluteheight, parent.left + (absolutewidth * (xoffset + width)), parent.top + (absoluteheight * (yoffset + height)));
		canvas.drawBitmap(sourceBitmap, null, actual, null);
	}
	public float getWidth()
	{
		return width;
	}
	public float getHeight()
	{
		return height;
	}
}
