package com.mirerio.antifake;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageUtil {

    /**
     * A new bitmap: the given one turned clockwise by degrees.
     */
    public static Bitmap getRotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering smooths the turned pixels; at 90 or 270 degrees the result has width and
        // height swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The given bitmap scaled down, keeping its proportions, to fit maxWidth by maxHeight; the
     * bitmap itself when it fits already.
     */
    public static Bitmap getFitBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        // Capping at 1 keeps small bitmaps from growing; 1280x960 into 640x640 gives min(0.5,
        // 0.667) = 0.5, so 640x480.
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }
}
