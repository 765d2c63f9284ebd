package com.mirerio.requests;

import com.mirerio.activity.MipcaActivityCapture;

import org.json.JSONObject;

import java.util.Map;

/**
 * Uploads the face photo and hands the server's error_code to the capture screen (2 when no answer
 * came).
 */
public class UploadPhotoRequest implements Runnable {
    private final MipcaActivityCapture activity;
    private final Map<String, String> fields;

    public UploadPhotoRequest(MipcaActivityCapture activity, Map<String, String> fields) {
        this.activity = activity;
        this.fields = fields;
    }

    @Override
    public void run() {
        JSONObject reply = FormPost.post("/uploadPhoto", fields);
        final int code = reply == null ? 2 : reply.optInt("error_code", 1);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.faceVerify(code);
            }
        });
    }
}
