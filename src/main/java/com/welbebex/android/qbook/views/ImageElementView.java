/*
 * Decodes one or two image assets once, in the constructor, and shows the first. toggleImage then
 * flips between the two bitmaps on each call without decoding again.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.welbebex.android.qbook.model.ElementAsset;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image element of a page, stretched to its box. With a second image it can switch between a
 * normal and a selected look.
 */
public class ImageElementView extends ImageView {

    /**
     * Either bitmap is null when its asset was null or could not be read or decoded.
     */
    private final Bitmap normalImage;
    private final Bitmap selectedImage;
    private boolean showingSelected = false;

    public ImageElementView(Context context, ElementAsset asset) {
        this(context, asset, null);
    }

    public ImageElementView(Context context, ElementAsset normal, ElementAsset selected) {
        super(context);
        // FIT_XY stretches the image to fill the element's box, ignoring its aspect ratio.
        setScaleType(ScaleType.FIT_XY);
        normalImage = decodeAsset(context, normal);
        selectedImage = decodeAsset(context, selected);
        setImageBitmap(normalImage);
    }

    public void toggleImage() {
        // The view starts unselected, so the first call shows the selected bitmap and the second
        // shows the normal one again.
        showingSelected = !showingSelected;
        setImageBitmap(showingSelected ? selectedImage : normalImage);
    }

    private static Bitmap decodeAsset(Context context, ElementAsset asset) {
        if (asset == null) {
            return null;
        }
        try (InputStream in = context.getAssets().open(asset.getPath())) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.w("ImageElementView", "Cannot load " + asset.getPath() + ": " + e.getMessage());
            return null;
        }
    }
}
