/*
 * Reads the screen's pixel size from the display metrics and returns it either as a point or as
 * the ratio of height to width.
 */
package com.mirerio.app.zxing.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class DisplayUtil {

    public static Point getScreenMetrics(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Screen height over width.
     */
    public static float getScreenRate(Context context) {
        Point p = getScreenMetrics(context);
        // On a 1080 by 1920 portrait screen this gives 1920/1080, about 1.78.
        return (float) p.y / p.x;
    }
}
