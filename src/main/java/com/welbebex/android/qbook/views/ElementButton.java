package com.welbebex.android.qbook.views;

import android.content.Context;
import android.widget.Button;

/**
 * A button element of a page that can be toggled selected, and deselected later by resetTask.
 */
public class ElementButton extends Button {

    public String name;
    public boolean selected;
    /**
     * Only held here; this class never runs it.
     */
    public Runnable resetTask;

    public ElementButton(Context context) {
        super(context);
    }
}
