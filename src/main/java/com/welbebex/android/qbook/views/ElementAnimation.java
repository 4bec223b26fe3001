/*
 * Decodes an element's image assets into frames up front and keeps the first audio asset as its
 * sound. start clears anything pending, shows the first frame, and after startDelay posts
 * beginTask, which starts the sound and schedules frameTask. frameTask moves to the next frame,
 * wraps to the first when the element loops, and reschedules itself with that frame's duration.
 * All timing goes through one main-thread Handler, so removing its callbacks in start and stop
 * cancels every pending step at once.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.welbebex.android.qbook.model.ElementAsset;
import com.welbebex.android.qbook.model.PageElement;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A frame animation of a page element: its image assets shown one after another, each for its
 * duration, with the element's sound playing alongside.
 */
public class ElementAnimation extends View implements View.OnClickListener {

    protected final PageElement element;
    protected final List<Bitmap> frames = new ArrayList<>();
    /**
     * Parallel to frames: the entry at each index is how many milliseconds the frame at that index
     * stays on screen.
     */
    protected final List<Long> frameDurations = new ArrayList<>();
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected long startDelay = 0;
    protected int frameIndex = 0;
    /**
     * True from start until stop is called, until a non-looping animation passes its last frame,
     * or until scheduling finds no frames.
     */
    protected boolean running = false;

    private final ElementAsset sound;
    /**
     * Created anew in playSound, then released and cleared by stopSound.
     */
    private MediaPlayer player;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect bounds = new Rect();

    private final Runnable beginTask = new Runnable() {
        @Override
        public void run() {
            playSound();
            scheduleNextFrame();
        }
    };

    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            if (frameIndex + 1 < frames.size()) {
                frameIndex++;
            } else if (element.isLooping()) {
                frameIndex = 0;
            } else {
                // A finished animation stays on its last frame; its sound plays to its end.
                running = false;
                return;
            }
            invalidate();
            scheduleNextFrame();
        }
    };

    public ElementAnimation(Context context, PageElement element) {
        super(context);
        this.element = element;

        ElementAsset audio = null;
        // Assets are taken in query order, so the frames follow asset ids. An image that fails to
        // decode is skipped together with its duration, which keeps the two lists aligned.
        for (ElementAsset asset : element.getAssets()) {
            if (asset.getType().contains("image")) {
                Bitmap bitmap = decodeAsset(context, asset.getPath());
                if (bitmap != null) {
                    frames.add(bitmap);
                    // Durations are in seconds; 0 means the default of 100 ms.
                    frameDurations.add(asset.getDuration() > 0 ? Math.round(asset.getDuration() * 1000) : 100L);
                }
            } else if (audio == null && asset.getType().contains("audio")) {
                audio = asset;
            }
        }
        sound = audio;
    }

    /**
     * Restarts from the first frame and the start of the sound, after startDelay milliseconds.
     */
    public void start() {
        // Clearing pending tasks first means a tap on a running animation restarts it instead of
        // running two frame chains.
        handler.removeCallbacksAndMessages(null);
        stopSound();
        frameIndex = 0;
        running = true;
        invalidate();
        handler.postDelayed(beginTask, startDelay);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        stopSound();
        running = false;
        frameIndex = 0;
        invalidate();
    }

    @Override
    public void onClick(View v) {
        start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frames.isEmpty()) {
            return;
        }
        bounds.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(frames.get(frameIndex), null, bounds, paint);
    }

    private void scheduleNextFrame() {
        if (frames.isEmpty()) {
            // Nothing to animate: only the sound plays.
            running = false;
        } else {
            // The current frame's own duration sets when the next frame appears: durations of 0.2
            // s and then 0 show the first frame for 200 ms and the second for 100 ms.
            handler.postDelayed(frameTask, frameDurations.get(frameIndex));
        }
    }

    private void playSound() {
        if (sound == null) {
            return;
        }
        try {
            player = new MediaPlayer();
            AssetFileDescriptor fd = getContext().getAssets().openFd(sound.getPath());
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The descriptor may be closed once setDataSource has returned.
            fd.close();
            // A looping element's sound loops too, so it keeps going as long as the frames do.
            player.setLooping(element.isLooping());
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.w("ElementAnimation", "Cannot play " + sound.getPath() + ": " + e.getMessage());
            // Releases a player that was left half set up, so a later start begins from nothing.
            stopSound();
        }
    }

    private void stopSound() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private static Bitmap decodeAsset(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.w("ElementAnimation", "Cannot load " + path + ": " + e.getMessage());
            return null;
        }
    }
}
