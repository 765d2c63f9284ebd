/*
 * Turns a bitmap into JPEG bytes at quality 90 and then into Base64 text on a single line.
 */
package com.mirerio.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Base64Util {

    /**
     * The bitmap as a JPEG, Base64 text without line breaks.
     */
    public static String encodeBase64(Bitmap bitmap) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // compress returns false when it cannot write the image, and that is turned into an
        // IOException rather than returned as empty text.
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
            throw new IOException("JPEG compression failed");
        }
        out.close();
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
