package com.mirerio.requests;

import android.os.Bundle;

import com.mirerio.action.FaceVerifyAction;
import com.mirerio.activity.MipcaActivityCapture;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server to compare the uploaded photo and hands the reply to FaceVerifyAction: responseCode
 * 0 and -14 as the server gave them, 1 for any other error_code, 2 when no answer came.
 */
public class FaceVerifyRequest extends FormRequest {

    public FaceVerifyRequest(MipcaActivityCapture activity, Map<String, String> fields) {
        super(activity, fields);
    }

    @Override
    public void run() {
        JSONObject reply = post("/faceVerify");
        // Stays 2 only when post gave no reply; the bundle is then empty.
        int responseCode = 2;
        Bundle bundle = new Bundle();
        if (reply != null) {
            // A reply without error_code counts as error 1.
            int errorCode = reply.optInt("error_code", 1);
            responseCode = errorCode == 0 || errorCode == -14 ? errorCode : 1;
            bundle.putInt("error_code", errorCode);
            bundle.putString("msg", reply.optString("msg"));
            // pass_flag is null in the bundle when the reply has none.
            bundle.putString("pass_flag", reply.optString("pass_flag", null));
        }
        HashMap<String, Object> result = new HashMap<>();
        result.put("responseCode", responseCode);
        result.put("bundle", bundle);
        final FaceVerifyAction action = new FaceVerifyAction(result);
        // This runs on the request's own thread, so the action is handed to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                action.update(activity);
            }
        });
    }
}
