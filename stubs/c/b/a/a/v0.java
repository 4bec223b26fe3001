// Stand-in for the video player library's player, which no registry serves here:
// plays through android.media.MediaPlayer.
package c.b.a.a;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import c.b.a.a.f1.z;
import java.io.IOException;

/**
 * A player for one media source. Like the library's player it reports preparation errors
 * instead of throwing them: after a failed {@link #t0} it stays unprepared and {@link #g()}
 * returns 0. Play/pause follows {@link #setPlayWhenReady}, which may be set before preparing.
 * A listener is told each time playback starts or stops.
 */
public class v0 {
    private static final String TAG = "v0";

    private final Context context;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean playWhenReady;
    private long positionMs;
    /** Target of a seek the MediaPlayer has not finished yet, or -1. */
    private long seekingToMs = -1;
    private SurfaceHolder display;
    private z source;
    private Runnable listener;

    public v0(Context context) {
        this.context = context;
    }

    /** Prepares the source: {@code asset:///<path>} from the app's assets, other URIs as given. */
    public void t0(z source) {
        releasePlayer();
        this.source = source;
        positionMs = 0;
        final MediaPlayer player = new MediaPlayer();
        try {
            Uri uri = source.getUri();
            if ("asset".equals(uri.getScheme())) {
                String path = uri.getPath() == null ? "" : uri.getPath();
                while (path.startsWith("/")) {
                    path = path.substring(1);
                }
                AssetFileDescriptor fd = context.getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    closeQuietly(fd);
                }
            } else {
                player.setDataSource(source.getContext(), uri);
            }
            if (display != null) {
                player.setDisplay(display);
            }
            player.prepare();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot prepare " + source.getUri(), e);
            player.release();
            return;
        }
        player.setOnSeekCompleteListener(mp -> {
            if (mp == mediaPlayer) {
                seekingToMs = -1;
            }
        });
        player.setOnCompletionListener(mp -> notifyListener());
        mediaPlayer = player;
        prepared = true;
        if (playWhenReady) {
            mediaPlayer.start();
            notifyListener();
        }
    }

    /** Prepares the last source again once {@link #stop()} has unprepared it. */
    public void prepare() {
        if (!prepared && source != null) {
            t0(source);
        }
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void setListener(Runnable listener) {
        this.listener = listener;
    }

    /** The current window index: there is only one source. */
    public int M() {
        return 0;
    }

    /** The current position in ms; 0 before the source is prepared. */
    public long g() {
        if (prepared) {
            positionMs = seekingToMs >= 0 ? seekingToMs : mediaPlayer.getCurrentPosition();
        }
        return positionMs;
    }

    public void seekTo(long positionMs) {
        this.positionMs = Math.max(0, positionMs);
        if (prepared) {
            seekingToMs = this.positionMs;
            mediaPlayer.seekTo((int) Math.min(Integer.MAX_VALUE, this.positionMs));
        }
    }

    /** Starts (true) or pauses (false) playback; before preparing it is kept for later. */
    public void setPlayWhenReady(boolean play) {
        playWhenReady = play;
        if (!prepared) {
            return;
        }
        if (play && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        } else if (!play && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        notifyListener();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** Where the picture goes; null detaches it. */
    public void setDisplay(SurfaceHolder holder) {
        display = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    /** Stops playback; the source must be prepared again to play. The position is kept. */
    public void stop() {
        g();
        releasePlayer();
        notifyListener();
    }

    public void release() {
        releasePlayer();
        display = null;
    }

    /** The player holds its own copy of the descriptor; a failed close must not stop playback. */
    private static void closeQuietly(AssetFileDescriptor fd) {
        try {
            fd.close();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot close asset descriptor", e);
        }
    }

    private void notifyListener() {
        if (listener != null) {
            listener.run();
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        seekingToMs = -1;
    }
}
