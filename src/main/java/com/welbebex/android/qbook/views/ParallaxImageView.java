/*
 * Redraws the image whenever anything in its view tree scrolls. When drawing, it shifts the image
 * sideways by its on-screen x position times the intensity.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.graphics.Canvas;
import android.view.ViewTreeObserver;

import com.welbebex.android.qbook.model.ElementAsset;

/**
 * An image element that shifts sideways with its position on screen, so it seems to move at
 * another speed than the page while the pages are swiped.
 */
public class ParallaxImageView extends ImageElementView {

    private double intensity = 0;
    private final int[] location = new int[2];

    /**
     * The listener only invalidates; onDraw works out the offset again each time.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            invalidate();
        }
    };

    public ParallaxImageView(Context context, ElementAsset asset) {
        super(context, asset);
    }

    public void setParallaxIntensity(double intensity) {
        this.intensity = intensity;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is registered only while the view is attached and removed on detach, so a
        // detached view leaves no listener on the tree.
        getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getLocationOnScreen(location);
        canvas.save();
        // With the view at x 200 on screen and intensity 0.5, the image is drawn 100 pixels
        // further right; at x -200 it is drawn 100 pixels left.
        canvas.translate((float) (location[0] * intensity), 0);
        super.onDraw(canvas);
        canvas.restore();
    }
}
