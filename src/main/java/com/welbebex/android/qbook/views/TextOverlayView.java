package com.welbebex.android.qbook.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.welbebex.android.qbook.model.PageElement;

/**
 * A transparent area of a page that only receives taps for its element.
 */
public class TextOverlayView extends View {

    public final PageElement element;

    public TextOverlayView(Context context, PageElement element) {
        super(context);
        this.element = element;
        // Transparent so the picture drawn for the element shows through.
        setBackgroundColor(Color.TRANSPARENT);
        // Clickable, so the view consumes taps within its bounds even without a listener.
        setClickable(true);
    }
}
