package com.mirerio.app.zxing.camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Holds the one open camera: opened by the capture screen, previewed and released by its surface view.
 */
public class CameraInterface {
    private static CameraInterface instance;
    private Camera mCamera;

    public interface CamOpenOverCallback {
        void cameraHasOpened();
    }

    private CameraInterface() {
    }

    public static synchronized CameraInterface getInstance() {
        if (instance == null) {
            instance = new CameraInterface();
        }
        return instance;
    }

    public void doOpenCamera(CamOpenOverCallback callback, int cameraId) {
        // Camera.open throws when the camera cannot be opened, and the callback then never runs.
        mCamera = Camera.open(cameraId);
        if (callback != null) {
            callback.cameraHasOpened();
        }
    }

    public Camera getCameraDevice() {
        return mCamera;
    }

    /**
     * Shows the preview on the holder, upright in portrait, and starts it.
     */
    public void doStartPreview(SurfaceHolder holder) {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        mCamera.setDisplayOrientation(90);
        mCamera.startPreview();
    }

    public void doStopCamera() {
        if (mCamera != null) {
            // The preview callback is cleared first so no frame reaches a camera being released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            // Null marks it closed: a second stop, or a preview start before reopening, then does
            // nothing.
            mCamera = null;
        }
    }
}
