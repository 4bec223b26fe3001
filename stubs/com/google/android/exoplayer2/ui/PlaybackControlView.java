// Stand-in for the video player library's playback control view, which no registry serves
// here: a dark bar holding the full-screen button (exo_fullscreen_button / exo_fullscreen_icon).
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.welbebex.android.qbook.TAN0009.R;

public class PlaybackControlView extends FrameLayout {

    public PlaybackControlView(Context context) {
        super(context);
        setBackgroundColor(Color.argb(0xCC, 0x21, 0x21, 0x21));

        int size = dp(48);
        int padding = dp(12);

        FrameLayout button = new FrameLayout(context);
        button.setId(R.id.exo_fullscreen_button);
        button.setClickable(true);
        button.setContentDescription("Full screen");

        ImageView icon = new ImageView(context);
        icon.setId(R.id.exo_fullscreen_icon);
        icon.setImageResource(R.drawable.exo_fullscreen_icon);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setPadding(padding, padding, padding, padding);
        button.addView(icon, new LayoutParams(size, size));

        addView(button, new LayoutParams(size, size, Gravity.END | Gravity.CENTER_VERTICAL));
    }

    /** Height of the bar in pixels. */
    public int getBarHeight() {
        return dp(48);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
