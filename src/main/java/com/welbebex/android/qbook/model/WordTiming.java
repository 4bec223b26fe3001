package com.welbebex.android.qbook.model;

import java.io.Serializable;

/**
 * When a word of a text block is spoken in its narration, in seconds; start and length place the
 * word in the text.
 */
public class WordTiming implements Serializable {
    /**
     * Character offset and length in the block's text; the highlight span is built from them.
     */
    private final int start;
    private final int length;
    /**
     * Seconds into the narration file. A word ends at time + duration: for example, 2.5 + 0.4 =
     * 2.9 s.
     */
    private final double time;
    private final double duration;
    private final String color;

    public WordTiming(int start, int length, double time, double duration, String color) {
        this.start = start;
        this.length = length;
        this.time = time;
        this.duration = duration;
        this.color = color;
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return length;
    }

    public double getTime() {
        return time;
    }

    public double getDuration() {
        return duration;
    }

    /** The word's own highlight colour, or null for the block's. */
    public String getColor() {
        return color;
    }
}
