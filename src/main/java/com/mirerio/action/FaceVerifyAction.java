/*
 * Handles the reply to a face-verification request for the capture screen. The reply arrives as a
 * map holding an Integer "responseCode" and a Bundle, and the screen is reached through
 * MipcaActivityCapture.getInstance(). Code -14 re-sends the request through a retry counter shared
 * across instances. Code 0 stores the bundle's "pass_flag" and opens the result page. Codes 1 and
 * 2 show an error toast and close the capture screen.
 */
package com.mirerio.action;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.mirerio.activity.MipcaActivityCapture;
import com.mirerio.base.BaseUiWork;

import java.util.HashMap;

public class FaceVerifyAction extends BaseUiWork {
    /**
     * Static, so the retry tally survives between the separate action objects built for each
     * reply; every branch that ends the exchange resets it to 0.
     */
    private static int count = 0;

    public FaceVerifyAction(Object obj) {
        super(obj);
    }

    @Override
    public void update(Context cx) {
        MipcaActivityCapture mipcaActivity = MipcaActivityCapture.getInstance();
        // The cast assumes the object passed to the constructor is a HashMap; the Integer unboxing
        // on the next line also needs "responseCode" to be present.
        HashMap<String, Object> resultdata = (HashMap) this.data;
        int responseCode = (Integer) resultdata.get("responseCode");
        Bundle bundle = (Bundle) resultdata.get("bundle");
        switch (responseCode) {
            case -14:
                // Retry the verification request a limited number of times
                count++;
                // Trace: the first -14 makes count 1 and the second makes it 2, so both re-send
                // the request; the third makes it 3, which shows the busy toast and closes the
                // screen. That is two retries in all.
                if (count < 3) {
                    mipcaActivity.faceVerify();
                    return;
                } else {
                    Toast.makeText(cx, "系统繁忙，请重试！", Toast.LENGTH_LONG).show();
                    count = 0;
                    mipcaActivity.finish();
                    return;
                }
            case 0:
                count = 0;
                String passFlag = bundle.getString("pass_flag");
                Log.i("authdebug", "pass_flag = " + passFlag);
                // Stored in the static field because doActivity reads
                // MipcaActivityCapture.pass_flag when it builds the intent for the result page.
                MipcaActivityCapture.pass_flag = passFlag;
                mipcaActivity.doActivity();
                return;
            case 1:
                count = 0;
                Toast.makeText(cx, "调用接口异常：错误代码（" + bundle.get("error_code") + "），异常信息（" + bundle.get("msg") + "）", Toast.LENGTH_LONG).show();
                mipcaActivity.finish();
                return;
            case 2:
                count = 0;
                Log.i("authdebug", "FaceVerifyAction....update......NETWORK_ERROR");
                Toast.makeText(cx, "网络不给力，请重试！", Toast.LENGTH_LONG).show();
                mipcaActivity.finish();
                return;
            // Unknown codes leave count unchanged, so an earlier -14 tally carries on into the
            // next reply.
            default:
                return;
        }
    }
}
