// Stand-in for the video player library's playback control view, which no registry serves
// here: a dark bar holding the play/pause button (exo_play_pause) and the full-screen button
// (exo_fullscreen_button / exo_fullscreen_icon).
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import c.b.a.a.v0;
import com.welbebex.android.qbook.TAN0009.R;

/**
 * Unlike the library's control view, this bar never hides after a timeout, and it has only a
 * Context constructor, so it cannot be inflated from XML.
 */
public class PlaybackControlView extends FrameLayout {
    private final ImageView playPause;
    private v0 player;

    public PlaybackControlView(Context context) {
        super(context);
        setBackgroundColor(Color.argb(0xCC, 0x21, 0x21, 0x21));

        int size = dp(48);
        int padding = dp(12);

        playPause = new ImageView(context);
        playPause.setId(R.id.exo_play_pause);
        playPause.setScaleType(ImageView.ScaleType.FIT_CENTER);
        playPause.setPadding(padding, padding, padding, padding);
        playPause.setOnClickListener(view -> togglePlayback());
        addView(playPause, new LayoutParams(size, size, Gravity.START | Gravity.CENTER_VERTICAL));
        showState();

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

    /** The player that play/pause acts on; the button shows its state. */
    public void setPlayer(v0 player) {
        this.player = player;
        if (player != null) {
            player.setListener(this::showState);
        }
        showState();
    }

    /** Pauses a playing player; otherwise plays, preparing a stopped player's source again. */
    private void togglePlayback() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.setPlayWhenReady(false);
        } else {
            player.prepare();
            player.setPlayWhenReady(true);
        }
    }

    private void showState() {
        boolean playing = player != null && player.isPlaying();
        playPause.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        playPause.setContentDescription(playing ? "Pause" : "Play");
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
