package com.welbebex.android.qbook.model;

import java.io.Serializable;

/**
 * A link in a text block; the words whose region carries its id belong to it.
 */
public class ElementLink implements Serializable {
    /**
     * Equals WordRegion.getLinkId of the words that make up this link.
     */
    private final int id;

    public ElementLink(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
