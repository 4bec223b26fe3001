/*
 * Callback for clicks and selection state on image views kept in a table keyed by string.
 */
package com.welbebex.android.qbook.callbacks;

import android.view.View;
import android.widget.ImageView;

import java.util.Hashtable;

public interface ImageViewCallback {
    void onClick(View v);
    void setImageSelected(ImageView imageView, Boolean b);
    Hashtable<String, ImageView> getImageViews();
}
