/*
 * Ties the camera preview to this view's surface through the shared CameraInterface. Creating the
 * surface starts the preview, and destroying it stops the preview and releases the camera.
 */
package com.mirerio.app.zxing.camera.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mirerio.app.zxing.camera.CameraInterface;

/**
 * Starts the camera preview when its surface comes and releases the camera when the surface goes.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registering itself as the holder's callback is what lets the surface events below reach
        // the camera; without it no preview would start.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Does nothing when no camera is open yet, so the camera has to be opened before the
        // surface is created.
        CameraInterface.getInstance().doStartPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        CameraInterface.getInstance().doStopCamera();
    }
}
