package com.welbebex.android.qbook.model;

import java.io.Serializable;

/**
 * Starts the animation whose identifier equals the name, time milliseconds into the page, or
 * names the button or anchor an element triggers.
 */
public class AnimationTrigger implements Serializable {
    private final String name;
    /**
     * Milliseconds from the page start. Triggers are read in this order.
     */
    private final int time;
    private final boolean autoStart;
    /**
     * Not final: it can be changed after the trigger is read.
     */
    public boolean hasButton;

    public AnimationTrigger(String name, int time, boolean autoStart, boolean hasButton) {
        this.name = name;
        this.time = time;
        this.autoStart = autoStart;
        this.hasButton = hasButton;
    }

    public String getName() {
        return name;
    }

    public int getTime() {
        return time;
    }

    public boolean isAutoStart() {
        return autoStart;
    }
}
