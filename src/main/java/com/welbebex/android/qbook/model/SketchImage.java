package com.welbebex.android.qbook.model;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * A picture from the book's assets to draw over; each call decodes a new bitmap, which the sketch
 * pad owns and recycles.
 */
public class SketchImage {
    private final AssetManager assets;
    private final String path;

    public SketchImage(AssetManager assets, String path) {
        this.assets = assets;
        this.path = path;
    }

    /**
     * Decodes anew on every call. Returns null when the asset cannot be opened or decoded.
     */
    public Bitmap getBitmap() {
        try (InputStream in = assets.open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
