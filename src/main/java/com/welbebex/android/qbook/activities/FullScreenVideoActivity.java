package com.welbebex.android.qbook.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.exoplayer2.ui.PlayerView;

import c.b.a.a.v0;

/**
 * Plays a page video full screen, from the position the page's player had reached.
 */
public class FullScreenVideoActivity extends Activity {
    private v0 player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // VideoFile is required, since a null name fails at toLowerCase below. A missing position
        // starts the video at 0.
        String videoFile = getIntent().getStringExtra("VideoFile");
        long resumePosition = getIntent().getLongExtra("mResumePosition", 0);

        PlayerView playerView = new PlayerView(this);
        setContentView(playerView);

        // One source, so window mResumeWindow is always its only window.
        player = c.b.a.a.x.b(this);
        playerView.setPlayer(player);
        c.b.a.a.i1.s dataSource = new c.b.a.a.i1.s(this, c.b.a.a.j1.i0.T(this, "TAN0009"));
        // The name is lower-cased, so the video assets must be stored under lower-case names.
        player.t0(new c.b.a.a.f1.z.a_2(dataSource).a(Uri.parse("asset:///" + videoFile.toLowerCase())));
        // The seek is made before play is asked for, so the video starts at the page's position.
        player.seekTo(resumePosition);
        player.setPlayWhenReady(true);
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }
}
