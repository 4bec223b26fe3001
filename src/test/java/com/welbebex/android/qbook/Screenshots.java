/*
 * Draws a view at its current size into an ARGB bitmap and writes it as a lossless PNG at the
 * given path, creating any missing parent folders.
 */
package com.welbebex.android.qbook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Draws a view into a bitmap and writes it as PNG. */
final class Screenshots {
    private Screenshots() {}

    static File save(View view, String path) throws IOException {
        // The view must already be laid out, because a width or height of zero makes createBitmap
        // throw.
        Bitmap bitmap =
                Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(path);
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
