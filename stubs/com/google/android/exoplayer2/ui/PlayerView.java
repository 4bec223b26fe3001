// Stand-in for the video player library's player view, which no registry serves here: a
// SurfaceView for the picture of a c.b.a.a.v0 and a PlaybackControlView (exo_controller).
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import c.b.a.a.v0;
import com.welbebex.android.qbook.TAN0009.R;

/**
 * Unlike the library's PlayerView, this stub keeps its control bar always shown over the bottom of
 * the picture, with no auto-hide timeout or touch toggling, and has no artwork, subtitle or
 * buffering views.
 */
public class PlayerView extends FrameLayout {
    private final SurfaceView surfaceView;
    private final PlaybackControlView controller;
    private v0 player;
    private boolean surfaceReady;

    public PlayerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                if (player != null) {
                    player.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false;
                if (player != null) {
                    player.setDisplay(null);
                }
            }
        });
        addView(surfaceView, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        controller = new PlaybackControlView(context);
        controller.setId(R.id.exo_controller);
        addView(controller, new LayoutParams(
                LayoutParams.MATCH_PARENT, controller.getBarHeight(), Gravity.BOTTOM));
    }

    /** Shows this player's picture here; the surface goes to the player once it exists. */
    public void setPlayer(v0 player) {
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.setDisplay(null);
        }
        this.player = player;
        controller.setPlayer(player);
        if (player != null && surfaceReady) {
            player.setDisplay(surfaceView.getHolder());
        }
    }

    public v0 getPlayer() {
        return player;
    }
}
