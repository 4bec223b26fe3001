/*
 * Checks SketchPadView's paint layer under Robolectric with native graphics, so its bitmaps hold
 * real pixels. Each test drives the view with synthetic touch sequences through stroke, then reads
 * the paint bitmap with pixel or draws the whole view onto a fresh canvas. The cases cover stroke
 * pixels, undo order, clearing, the eraser and brush colour.
 */
package com.welbebex.android.qbook.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import com.welbebex.android.qbook.model.SketchImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SketchPadViewTest {
    private static final int RED = 0xCCFF0000; // Color.RED as the brush paints it

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so every test starts with a fresh empty 100x100
     * pad with brush width 10.
     */
    private final SketchPadView pad = new SketchPadView(context, 100, 100, 10, Color.RED);

    private void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        pad.onTouchEvent(event);
        // Recycling returns the event to the shared pool, so the pad must not keep it after
        // onTouchEvent.
        event.recycle();
    }

    private void stroke(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    private int pixel(int x, int y) {
        return pad.getPaintBitmap().getPixel(x, y);
    }

    @Test
    public void touchLeavesStroke() {
        stroke(10, 20, 90, 20);
        // A width-10 line at y=20 covers (20,20) and (85,20), which lie between x=10 and x=90;
        // (50,60) is 40 pixels below it.
        assertEquals(RED, pixel(20, 20));
        assertEquals(RED, pixel(85, 20));
        assertEquals(0, pixel(50, 60));
    }

    @Test
    public void undoRemovesLastStrokeAndKeepsOnlyStrokesInThePaintLayer() {
        pad.setSketchImage(new SketchImage(context.getAssets(), "images/p1_background.png"));
        stroke(10, 50, 90, 50);
        stroke(10, 80, 90, 80);

        pad.undo();
        assertEquals(RED, pixel(50, 50));
        assertEquals(0, pixel(50, 80));
        // (60,10) lies off both strokes, so 0 there shows the asset image stays out of the paint
        // layer.
        assertEquals(0, pixel(60, 10));
        // A background set after the undo shows beneath the strokes
        Bitmap square = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.BLUE);
        pad.setBackgroundBitmap(square);
        Bitmap shown = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        pad.draw(new Canvas(shown));
        // (5,5) lies inside the 30x30 square and away from the stroke at y=50, so the composite
        // shows pure blue there.
        assertEquals(Color.BLUE, shown.getPixel(5, 5));

        // This second undo removes the y=50 stroke, so setting the background added no undo step.
        pad.undo();
        assertEquals(0, pixel(50, 50));
    }

    @Test
    public void clearEmptiesPaintLayerAndDropsBackground() {
        Bitmap background = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        pad.setBackgroundBitmap(background);
        stroke(10, 20, 90, 20);

        pad.clear();
        assertEquals(0, pixel(50, 20));
        assertTrue(background.isRecycled());
        // No strokes are left to undo, and drawing must not touch the recycled background.
        pad.undo();
        assertEquals(0, pixel(50, 60));
        // Passes if drawing throws nothing.
        pad.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void eraserDrawsTransparent() {
        stroke(10, 20, 90, 20);
        // A brush colour of -1 selects the eraser.
        pad.setBrushColor(-1);
        pad.setBrushWidth(12); // the eraser survives a width change
        stroke(50, 5, 50, 40);
        assertEquals(0, pixel(50, 20));
        assertEquals(RED, pixel(20, 20));
    }

    @Test
    public void brushColourKeepsRgbWithAlphaCC() {
        pad.setBrushColor(Color.rgb(0x0F, 0x50, 0xA0));
        pad.setBrushWidth(12); // a width change keeps the colour
        stroke(10, 20, 90, 20);
        // The RGB 0x0F, 0x50, 0xA0 stays as set, but the alpha becomes 0xCC.
        assertEquals(0xCC0F50A0, pixel(50, 20));
    }
}
