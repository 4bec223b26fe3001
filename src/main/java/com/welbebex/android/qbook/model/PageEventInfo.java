package com.welbebex.android.qbook.model;

import java.io.Serializable;

/**
 * Names the text block whose end also ends its page when the book reads itself aloud.
 */
public class PageEventInfo implements Serializable {
    /**
     * The id of the text block element whose end ends the page.
     */
    private final int elementId;

    public PageEventInfo(int elementId) {
        this.elementId = elementId;
    }

    public int getElementId() {
        return elementId;
    }
}
