/*
 * Creates, on the first init call, a single CameraManager that keeps the application context
 * instead of the caller's; later init calls change nothing.
 */
package com.mirerio.app.zxing.camera;

import android.content.Context;

public final class CameraManager {
    private static CameraManager cameraManager;
    private final Context context;

    private CameraManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context.getApplicationContext());
        }
    }
}
