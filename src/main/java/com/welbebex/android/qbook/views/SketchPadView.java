/*
 * A freehand drawing view. Touches build strokes that are drawn onto an off-screen paint layer and
 * also stored as point lists, so undo can clear the layer and replay the rest. onDraw paints
 * white, then the sketch image, then the background bitmap, then the paint layer. A brush change
 * builds a new Paint, so stored strokes keep the one they were drawn with.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import com.welbebex.android.qbook.model.SketchImage;

import java.util.ArrayList;
import java.util.List;

public class SketchPadView extends View implements SketchPad {

	/**
	 * One touch position, kept so strokes can be replayed after undo.
	 */
	private class Point {
	    public float x, y;
	
	    public Point(float x, float y) {
	        this.x = x;
	        this.y = y;
	    }
	}

	/**
	 * A finished stroke with the Paint it was drawn with; configurePaint always builds a new
	 * Paint, so later brush changes don't alter it.
	 */
	private class Stroke {
	    public Paint paint;
	    public List<Point> points;
	}

	private Paint strokePaint;
	private Path currentPath;
	private List<Point> currentPoints;
	/**
	 * Finished strokes in drawing order; undo removes the last one.
	 */
	private List<Stroke> strokes = new ArrayList<Stroke>();

	private Bitmap sketchBitmap; // sketch bitmap
	private Bitmap backgroundBitmap;
	/**
	 * Off-screen layer holding only the strokes, at the clip size given to the constructor; onDraw
	 * draws it over the images.
	 */
	private Bitmap paintBitmap;
	private Canvas paintCanvas;

	private SketchImage sketchImage;

	private float lastX;
	private float lastY;

	public SketchPadView(Context context, int clipWidth, int clipHeight, int brush_width, int brush_color) {
		super(context);
		configurePaint(brush_width, brush_color);
	
		paintBitmap = Bitmap.createBitmap(clipWidth, clipHeight, Bitmap.Config.ARGB_8888);
		paintCanvas = new Canvas(paintBitmap);
		currentPath = new Path();
	}

	/**
	 * Adds a quadratic curve to the midpoint toward (x, y), with the last point as control, and
	 * skips moves under 4 px on both axes: from (0,0) to (6,2) it curves to (3,1). The whole path
	 * is drawn again on every call.
	 */
	private void drawSmoothSegment(float x, float y, Paint paint) {
		final float TOUCH_TOLERANCE = 4;
		float dx = Math.abs(x - lastX);
		float dy = Math.abs(y - lastY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			lastX = x;
			lastY = y;
		}
		paintCanvas.drawPath(currentPath, paint);
	}

	private void startStroke(float x, float y, Paint paint) {
		currentPath.reset();
		currentPath.moveTo(x, y);
		lastX = x;
		lastY = y;
		paintCanvas.drawPath(currentPath, paint);
	}

	/**
	 * Closes the path at the last accepted point, which can fall short of the finger's final
	 * position when the last moves were under the tolerance.
	 */
	private void finishStroke(Paint paint) {
		currentPath.lineTo(lastX, lastY);
		paintCanvas.drawPath(currentPath, paint);
	}

	private void configurePaint(int brushWidth, int color) {
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeWidth(brushWidth);
		// -1 is also opaque white's int value; it gives a transparent brush, which with the SRC
		// mode below erases the layer.
		if (color == -1)
		{
			strokePaint.setColor(android.graphics.Color.TRANSPARENT);
		}
		else
		{
			// Caps alpha at 0xCC, so opaque colors become about 80% opaque. The cap holds when
			// setBrushWidth passes the color back, since 0xCC & 0xCC is 0xCC.
			strokePaint.setColor(color & 0xCCFFFFFF);
		}
	    // SRC writes the brush over the layer's pixels instead of blending with them.
	    strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	}

	private void redraw() {
		invalidate();
	}

	/**
	 * Recycles the bitmap it held before, so an earlier getSketchBitmap result can no longer be
	 * used.
	 */
	public void setSketchImage(SketchImage sketchImage) {
		this.sketchImage = sketchImage;
		if (sketchBitmap != null) {
			sketchBitmap.recycle();
		}
	
		sketchBitmap = sketchImage.getBitmap();
	
		redraw();
	}

	private void continueStroke(float x, float y) {
		currentPoints.add(new Point(x, y));
		drawSmoothSegment(x, y, strokePaint);
	}

	private void beginStroke(float x, float y) {
		currentPoints = new ArrayList<Point>();
		currentPoints.add(new Point(x, y));
		startStroke(x, y, strokePaint);
	}

	/**
	 * Stores the stroke with the Paint in use now, then closes its path on the layer.
	 */
	private void commitStroke() {
		Stroke stroke = new Stroke();
		stroke.paint = strokePaint;
		stroke.points = currentPoints;
		strokes.add(stroke);
	
		finishStroke(strokePaint);
	}

	/**
	 * White base, then the sketch image, then the background bitmap, each at the top-left corner.
	 */
	private void drawSketch(Canvas c) {
		c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		c.drawColor(Color.WHITE);
	
		if (sketchBitmap != null) {
			c.drawBitmap(sketchBitmap, 0, 0, null);
		}
		
		if (backgroundBitmap != null) {
			c.drawBitmap(backgroundBitmap, 0, 0, null);
		}
	}

	/**
	 * Redraws each stored stroke as touch did: the first point starts the path, each point adds a
	 * segment, and the path is then closed.
	 */
	private void replayStrokes() {
		for (int i = 0; i < strokes.size(); i++) {
			Stroke stroke = strokes.get(i);
	
			for (int j = 0; j < stroke.points.size(); j++) {
				Point point = stroke.points.get(j);
				if (j == 0) {
					startStroke(point.x, point.y, stroke.paint);
					drawSmoothSegment(point.x, point.y, stroke.paint); // render
																		// a
																		// segment
				} else {
					drawSmoothSegment(point.x, point.y, stroke.paint);
				}
			}
	
			finishStroke(stroke.paint);
		}
	}

	public void undo() {
		if (strokes.size() > 0) {
	        strokes.remove(strokes.size() - 1);

	        // Clears the paint layer before replaying, so it holds only the strokes; onDraw puts
	        // the white base and the images beneath it.
	        paintCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	        replayStrokes();

	        redraw();
		}
	}

	/**
	 * Also recycles and drops the background bitmap, so the caller's bitmap can't be used
	 * afterwards.
	 */
	public void clear() {
		paintCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		strokes.clear();
		
	    if (backgroundBitmap != null) {
	        backgroundBitmap.recycle();
	        backgroundBitmap = null;
	    }
	    
		redraw();
	}

	public void setBackgroundBitmap(Bitmap backgroundBitmap) {
		this.backgroundBitmap = backgroundBitmap;
		redraw();
	}

	/**
	 * Recycled bitmaps can't be drawn, so call this only when the view is done.
	 */
	public void recycle() {
		paintBitmap.recycle();
	
		if (sketchBitmap != null) {
			sketchBitmap.recycle();
		}
	
		sketchImage = null;
	}

	public Bitmap getPaintBitmap() {
		return paintBitmap;
	}

	public Bitmap getSketchBitmap() {
		return sketchBitmap;
	}

	public SketchImage getSketchImage() {
		return sketchImage;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawSketch(canvas);
		canvas.drawBitmap(paintBitmap, 0, 0, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Coordinates are truncated to whole pixels.
		int x = (int) event.getX();
		int y = (int) event.getY();
	
		switch (event.getAction()) {
		// Creates the point list that continueStroke and commitStroke use, so each gesture must
		// start here.
		case MotionEvent.ACTION_DOWN:
			beginStroke(x, y);
			break;
	
		case MotionEvent.ACTION_MOVE:
			continueStroke(x, y);
			break;
	
		case MotionEvent.ACTION_UP:
			commitStroke();
			break;
		}
	
		redraw();
	
		// Consumes every event, so the view keeps getting the rest of each gesture.
		return true;
	}

	public void setBrushColor(int color) {
		configurePaint((int) strokePaint.getStrokeWidth(), color);
	}

	public void setBrushWidth(int width) {
		configurePaint(width, strokePaint.getColor());
	}
}
