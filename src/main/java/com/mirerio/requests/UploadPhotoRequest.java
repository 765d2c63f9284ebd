package com.mirerio.requests;

import com.mirerio.activity.MipcaActivityCapture;

import org.json.JSONObject;

import java.util.Map;

/**
 * Uploads the face photo and hands the server's error_code to the capture screen (2 when no answer
 * came).
 */
public class UploadPhotoRequest extends FormRequest {

    public UploadPhotoRequest(MipcaActivityCapture activity, Map<String, String> fields) {
        super(activity, fields);
    }

    @Override
    public void run() {
        JSONObject reply = post("/uploadPhoto");
        // A reply without error_code counts as 1; 2 means no answer came.
        final int code = reply == null ? 2 : reply.optInt("error_code", 1);
        // faceVerify updates the screen, so it runs on the UI thread, not this request's thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.faceVerify(code);
            }
        });
    }
}
