/*
 * Shows an element's text as a spannable string and plays its narration, the first audio asset,
 * through one MediaPlayer that is reused between plays. play seeks to a start time and posts
 * stopTask for the length of the span. readAloud adds one highlight task per word timing plus a
 * final task, all on the same main-thread Handler, so stopPlayback cancels every pending highlight
 * and stop at once.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.welbebex.android.qbook.model.ElementAsset;
import com.welbebex.android.qbook.model.ElementLink;
import com.welbebex.android.qbook.model.PageElement;
import com.welbebex.android.qbook.model.WordTiming;

import java.util.ArrayList;
import java.util.List;

/**
 * A text block of a page. It plays its narration, or part of it, and highlights the words being
 * read using the element's word timings.
 */
public class TextBlockView extends TextView {

    /**
     * A fixed colour for the highlight span. The element's own highlight colour goes to
     * defaultColor instead and is not used by this span.
     */
    private static final int HIGHLIGHT_COLOR = Color.parseColor("#FFF59D");

    public final PageElement element;
    public final List<TextClickListener> textClickListeners = new ArrayList<>();
    public String defaultColor;
    public final boolean endsPage;
    public boolean isAutoPlayOn;

    private final SpannableString spannable;
    /**
     * A single span object that is moved rather than added again, so it marks only one range at a
     * time.
     */
    private final BackgroundColorSpan highlightSpan = new BackgroundColorSpan(HIGHLIGHT_COLOR);
    /**
     * Spans handed to addSpan. removeSpanTask detaches one of them from the text and drops it from
     * this list.
     */
    private final List<Object> spans = new ArrayList<>();
    private final ElementAsset narration;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;

    private final Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            stopPlayer();
        }
    };

    public TextBlockView(Context context, PageElement element, boolean endsPage, boolean isAutoPlayOn) {
        super(context);
        this.element = element;
        this.endsPage = endsPage;
        this.isAutoPlayOn = isAutoPlayOn;
        this.defaultColor = element.getHighlightColor();

        for (ElementLink link : element.getLinks()) {
            textClickListeners.add(new TextClickListener(link));
        }

        ElementAsset audio = null;
        for (ElementAsset asset : element.getAssets()) {
            // The first asset whose type contains "audio" becomes the narration. Without one,
            // isSelectable is false and readAloud only runs its callback.
            if (asset.getType().contains("audio")) {
                audio = asset;
                break;
            }
        }
        narration = audio;

        spannable = new SpannableString(element.getText());
        setTextColor(Color.parseColor(element.getTextColor()));
        // The font size is already in page pixels, so it is set in raw pixels rather than scaled
        // sp.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) element.getFontSize());
        setGravity(Gravity.TOP | Gravity.LEFT);
        updateText();
    }

    public boolean isPlaceholder() {
        return element.getText().isEmpty();
    }

    public boolean isSelectable() {
        return !getTimmings().isEmpty() && narration != null;
    }

    public void clearSelection() {
        spannable.removeSpan(highlightSpan);
        updateText();
    }

    /**
     * Highlights, as one span, the words timed from from to to. Does nothing when either timing
     * belongs to another block.
     */
    public void highlightRange(WordTiming from, WordTiming to) {
        List<WordTiming> timings = getTimmings();
        // contains compares with equals, which WordTiming does not override, so from and to must
        // be the very objects in this element's list.
        if (!timings.contains(from) || !timings.contains(to)) {
            return;
        }

        int start = -1;
        int end = -1;
        for (WordTiming timing : timings) {
            // Words are chosen by time, and the span runs from the smallest start to the largest
            // end. Timings at 1.0 s (start 0, length 3) and 1.5 s (start 4, length 5) highlight
            // characters 0 to 9.
            if (timing.getTime() >= from.getTime() && timing.getTime() <= to.getTime()) {
                if (start < 0 || timing.getStart() < start) {
                    start = timing.getStart();
                }
                end = Math.max(end, timing.getStart() + timing.getLength());
            }
        }

        spannable.removeSpan(highlightSpan);
        if (start >= 0) {
            spannable.setSpan(highlightSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        updateText();
    }

    public List<WordTiming> getTimmings() {
        return element.getTimings();
    }

    /**
     * Plays the narration from the start of from to the end of to. Does nothing when either timing
     * belongs to another block.
     */
    public void playRange(WordTiming from, WordTiming to) {
        List<WordTiming> timings = getTimmings();
        if (!timings.contains(from) || !timings.contains(to)) {
            return;
        }
        // This also cancels any readAloud in progress, including its onFinished task.
        stopPlayback();
        play(from.getTime(), to.getTime() + to.getDuration());
    }

    public Spannable getSpannableText() {
        return spannable;
    }

    public String getWordColor(WordTiming timing, String defaultColor) {
        return timing.getColor() != null ? timing.getColor() : defaultColor;
    }

    public void addSpan(Object span) {
        spans.add(span);
    }

    public Runnable removeSpanTask(final Object span) {
        return new Runnable() {
            @Override
            public void run() {
                spannable.removeSpan(span);
                spans.remove(span);
                updateText();
            }
        };
    }

    public void updateText() {
        setText(spannable, BufferType.SPANNABLE);
    }

    /**
     * Reads the whole narration, highlighting each word at its time, then clears the highlight and
     * runs onFinished. stopPlayback cancels it without running onFinished.
     */
    public void readAloud(final Runnable onFinished) {
        // Runs onFinished at once when there is nothing to read, so a caller waiting on it still
        // moves on.
        if (!isSelectable()) {
            onFinished.run();
            return;
        }
        stopPlayback();

        List<WordTiming> timings = getTimmings();
        WordTiming first = timings.get(0);
        WordTiming last = timings.get(timings.size() - 1);
        double end = last.getTime() + last.getDuration();
        // Word times are offsets into the narration file. With the first word at 1.0 s and the
        // last at 4.5 s lasting 0.5 s, audio plays from 1.0 s to 5.0 s, the first highlight fires
        // at once and the finish task runs after 4000 ms.
        play(first.getTime(), end);

        for (final WordTiming timing : timings) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    highlightRange(timing, timing);
                }
            }, toMillis(timing.getTime() - first.getTime()));
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clearSelection();
                onFinished.run();
            }
        }, toMillis(end - first.getTime()));
    }

    public void stopPlayback() {
        handler.removeCallbacksAndMessages(null);
        // The player is stopped but kept, so play can reset and reuse it; only release frees it.
        stopPlayer();
    }

    public void release() {
        stopPlayback();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Plays the narration between two times in seconds, stopping it with a delayed task.
     */
    private void play(double from, double to) {
        try {
            if (player == null) {
                player = new MediaPlayer();
            } else {
                // reset returns a reused player to its idle state so that a new data source can be
                // set.
                player.reset();
            }
            AssetFileDescriptor fd = getContext().getAssets().openFd(narration.getPath());
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            player.prepare();
            player.seekTo(toMillis(from));
            player.start();
            // stopTask ends the span: playing from 1.2 s to 2.0 s seeks to 1200 ms and stops 800
            // ms later.
            handler.postDelayed(stopTask, toMillis(to - from));
        } catch (Exception e) {
            Log.w("TextBlockView", "Cannot play " + narration.getPath() + ": " + e.getMessage());
        }
    }

    private void stopPlayer() {
        // Stops the player only while it is playing, so calling this before any play or after
        // playback has ended does nothing.
        if (player != null && player.isPlaying()) {
            player.stop();
        }
    }

    private static int toMillis(double seconds) {
        return (int) Math.round(seconds * 1000);
    }
}
