/*
 * A ViewPager whose swiping can be turned off. While isScrollEnabled is false it neither
 * intercepts nor handles touches, so they pass to child views and pages change only from code.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class QBookViewPager extends ViewPager {
    /**
     * True by default; changed through setIsScrollEnabled.
     */
    private boolean isScrollEnabled = true;

    public QBookViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        if (isScrollEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (isScrollEnabled) {
        	return super.onTouchEvent(event);
        }

        return false;
    }

    public void setIsScrollEnabled(final boolean isScrollEnabled) {
        this.isScrollEnabled = isScrollEnabled;
    }
}
