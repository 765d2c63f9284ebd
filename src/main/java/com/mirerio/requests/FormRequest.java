/*
 * Builds a URL-encoded form body from the given fields, posts it to the capture screen's static
 * url plus a path, and parses the reply as JSON. Subclasses call post from run on their own thread
 * and then pass the result to the UI thread. A network error, a status other than 200 or a reply
 * that is not JSON all come back as null, so callers see them as the same no-answer case.
 */
package com.mirerio.requests;

import com.mirerio.activity.MipcaActivityCapture;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A request that posts the capture screen's form fields to the verification server at
 * MipcaActivityCapture.url, run on a thread of its own.
 */
abstract class FormRequest implements Runnable {
    /**
     * Used by subclasses to post their results back with runOnUiThread.
     */
    protected final MipcaActivityCapture activity;
    private final Map<String, String> fields;

    FormRequest(MipcaActivityCapture activity, Map<String, String> fields) {
        this.activity = activity;
        this.fields = fields;
    }

    /**
     * The server's JSON reply to url + path, or null when no answer came.
     */
    protected JSONObject post(String path) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // A null value is sent as an empty one, key=, so the encoder is never given null.
                String value = field.getValue() == null ? "" : field.getValue();
                body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
            // The url is read at call time, so the request goes to whatever the capture screen
            // stored last.
            HttpURLConnection conn = (HttpURLConnection) new URL(MipcaActivityCapture.url + path).openConnection();
            // The connection may wait up to 10 seconds and each read up to 30 seconds before an
            // IOException ends the request with null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200 counts as no answer, and the error body is not read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the reply in chunks of up to 4096 bytes until the stream ends.
            for (int n; (n = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(reply.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
