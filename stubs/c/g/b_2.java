// Stand-in for an audio player from outside code that no registry serves here: plays short
// sounds from the app's assets through android.media.MediaPlayer.
package c.g;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;
import java.io.IOException;

/** Plays one asset sound at a time; {@link #play} stops the sound before it. */
public class b_2 {
    private static final String TAG = "b_2";

    private final Context context;
    private MediaPlayer mediaPlayer;

    public b_2(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Plays the asset at assetPath (errors are logged, nothing plays). */
    public void play(String assetPath) {
        c();
        if (assetPath == null) {
            return;
        }
        String path = assetPath;
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        final MediaPlayer player = new MediaPlayer();
        try {
            AssetFileDescriptor fd = context.getAssets().openFd(path);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                closeQuietly(fd);
            }
            player.prepare();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot play " + assetPath, e);
            player.release();
            return;
        }
        player.setOnCompletionListener(mp -> {
            if (mediaPlayer == mp) {
                mediaPlayer = null;
            }
            mp.release();
        });
        mediaPlayer = player;
        player.start();
    }

    /** The player holds its own copy of the descriptor; a failed close must not stop the sound. */
    private static void closeQuietly(AssetFileDescriptor fd) {
        try {
            fd.close();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot close asset descriptor", e);
        }
    }

    /** Stops the sound that is playing, if any. */
    public void c() {
        if (mediaPlayer != null) {
            MediaPlayer player = mediaPlayer;
            mediaPlayer = null;
            try {
                player.stop();
            } catch (IllegalStateException e) {
                // not started: nothing to stop
            }
            player.release();
        }
    }
}
