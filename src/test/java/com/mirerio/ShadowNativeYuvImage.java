package com.mirerio;

import android.graphics.YuvImage;

import org.robolectric.annotation.Implements;

/**
 * The host's part: lets YuvImage.compressToJpeg run its real native code under Robolectric.
 */
@Implements(value = YuvImage.class, callNativeMethodsByDefault = true, isInAndroidSdk = false)
public class ShadowNativeYuvImage {
}
