/*
 * Immutable placement of one word, except subTextIndex, which is a public field that can change
 * after construction. PageElement.loadDetails builds these with coordinates already scaled to page
 * pixels.
 */
package com.welbebex.android.qbook.model;

import java.io.Serializable;

/**
 * Where a word of a text block stands on the page, in page pixels; start and length place it in
 * the text.
 */
public class WordRegion implements Serializable {
    /**
     * Back-reference to the owning element. Both classes are Serializable, so serializing a region
     * also serializes that element and its lists.
     */
    private final PageElement element;
    private final double x;
    private final double y;
    private final double width;
    private final double height;
    private final int start;
    private final int length;
    private final String word;
    /**
     * Matched against ElementLink ids to tie the word to a link of its text block.
     */
    private final int linkId;
    public int subTextIndex;

    public WordRegion(PageElement element, double x, double y, double width, double height,
                      int start, int length, String word, int linkId, int subTextIndex) {
        this.element = element;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.start = start;
        this.length = length;
        this.word = word;
        this.linkId = linkId;
        this.subTextIndex = subTextIndex;
    }

    public PageElement getElement() {
        return element;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return length;
    }

    public String getWord() {
        return word;
    }

    public int getLinkId() {
        return linkId;
    }
}
