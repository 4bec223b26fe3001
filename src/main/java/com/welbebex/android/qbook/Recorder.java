package com.welbebex.android.qbook;

/**
 * A recording control of a page; the page starts and finishes it through its own type.
 */
public interface Recorder {
}
