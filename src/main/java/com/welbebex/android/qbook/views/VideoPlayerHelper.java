/*
 * Halves a video view's box into one corner of that box and restores it on the next call. attach
 * stores the view and the corner and clears any saved box, so it must come before toggleMinimized;
 * a non-null originalParams marks the minimized state.
 */
package com.welbebex.android.qbook.views;

import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Shrinks a page's video into one corner of its box and back again.
 */
public class VideoPlayerHelper {

    private VideoView videoView;
    private boolean bottom;
    private boolean right;
    private FrameLayout.LayoutParams originalParams;

    /**
     * additionalInfo names the corner, as in "min_button;bottom;right".
     */
    public void attach(VideoView videoView, String additionalInfo) {
        this.videoView = videoView;
        // Only a trailing ";right" counts, so "min_button;bottom;right" gives bottom and right;
        // with neither, the margins stay and the video shrinks into the top-left corner.
        this.bottom = additionalInfo.contains(";bottom");
        this.right = additionalInfo.endsWith(";right");
        this.originalParams = null;
    }

    public void toggleMinimized() {
        if (originalParams != null) {
            videoView.setLayoutParams(originalParams);
            originalParams = null;
            return;
        }

        FrameLayout.LayoutParams current = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        originalParams = new FrameLayout.LayoutParams(current);
        FrameLayout.LayoutParams small = new FrameLayout.LayoutParams(current);
        small.width = current.width / 2;
        small.height = current.height / 2;
        if (right) {
            // Keeps the right edge: leftMargin 10 and width 401 give width 200 and leftMargin 211,
            // both ending at 411.
            small.leftMargin = current.leftMargin + current.width - small.width;
        }
        if (bottom) {
            small.topMargin = current.topMargin + current.height - small.height;
        }
        videoView.setLayoutParams(small);
    }
}
