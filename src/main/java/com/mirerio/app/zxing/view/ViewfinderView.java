/*
 * Draws a dimmed layer over the whole view with an oval hole in it, then a green outline around
 * the hole. The oval is recomputed on each draw from the current size and spans 15% to 85% of the
 * width and 20% to 70% of the height.
 */
package com.mirerio.app.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The face frame over the camera preview: an oval window in a dimmed screen.
 */
public final class ViewfinderView extends View {
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setColor(0x99000000);
        framePaint.setColor(Color.GREEN);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(6f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        RectF frame = new RectF(w * 0.15f, h * 0.2f, w * 0.85f, h * 0.7f);
        Path mask = new Path();
        // Even-odd fill leaves unpainted the area covered by both the rectangle and the oval,
        // which cuts the window out of the mask.
        mask.setFillType(Path.FillType.EVEN_ODD);
        mask.addRect(0, 0, w, h, Path.Direction.CW);
        mask.addOval(frame, Path.Direction.CW);
        canvas.drawPath(mask, maskPaint);
        canvas.drawOval(frame, framePaint);
    }

    /**
     * Only asks for a redraw; the frame's shape depends on nothing but the view size.
     */
    public void drawViewfinder() {
        invalidate();
    }
}
