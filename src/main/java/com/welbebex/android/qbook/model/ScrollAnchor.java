/*
 * Immutable named point whose name and coordinates are fixed in the constructor and only read
 * afterwards; the coordinates use the same page pixels as element positions.
 */
package com.welbebex.android.qbook.model;

import java.io.Serializable;

/**
 * A named scroll position on a page, in page pixels.
 */
public class ScrollAnchor implements Serializable {
    private final String name;
    private final double x;
    private final double y;

    public ScrollAnchor(String name, double x, double y) {
        this.name = name;
        this.x = x;
        this.y = y;
    }

    public String getName() {
        return name;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
