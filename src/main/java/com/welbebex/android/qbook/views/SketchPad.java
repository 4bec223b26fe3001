/*
 * Operations on a drawing surface: brush setup, background and sketch images, access to the drawn
 * bitmaps, clear, undo and bitmap release.
 */
package com.welbebex.android.qbook.views;

import android.graphics.Bitmap;

import com.welbebex.android.qbook.model.SketchImage;

public interface SketchPad {
	public void setSketchImage(SketchImage sketchImage);
	public void setBrushWidth(int width);
	public void setBrushColor(int color);
    public Bitmap getSketchBitmap();
	public Bitmap getPaintBitmap();
	public void recycle();
	public void setBackgroundBitmap(Bitmap bitmap);
	public void clear();
	public void undo();
}
