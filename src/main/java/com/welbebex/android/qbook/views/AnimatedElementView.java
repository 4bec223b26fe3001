package com.welbebex.android.qbook.views;

import android.content.Context;

import com.welbebex.android.qbook.model.PageElement;

/**
 * An animation element of a page that the page starts by name, on autoplay or on a tap.
 */
public class AnimatedElementView extends ElementAnimation {

    /**
     * startDelay is the wait, in seconds, between start() and the animation running.
     */
    public AnimatedElementView(Context context, PageElement element, double startDelay) {
        super(context, element);
        // Rounded to whole milliseconds. For example, 0.25 s becomes 250 ms.
        this.startDelay = Math.round(startDelay * 1000);
    }

    public String getIdentifier() {
        return element.getName();
    }

    public boolean isAutoPlay() {
        return element.isAutoPlay();
    }

    public boolean isStopped() {
        // Also true after a non-looping run has stopped on its last frame.
        return !running;
    }
}
