package com.welbebex.android.qbook.views;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The vertical scroll of a page. Scrolling can be turned off so that touches reach the page
 * content instead.
 */
public class PageScrollView extends ScrollView {

    private boolean scrollingEnabled = true;

    public PageScrollView(Context context) {
        super(context);
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When scrolling is off, touches are never intercepted here and reach the page content.
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false also keeps this view from taking the rest of the gesture.
        return scrollingEnabled && super.onTouchEvent(ev);
    }
}
