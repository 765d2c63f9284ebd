package com.mirerio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cbsr3.authenverifysimple.R;
import com.mirerio.activity.ActivityIndex;
import com.mirerio.activity.MipcaActivityCapture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import verifyserver.VerifyServer;

/**
 * The start: plays a host app that opens the capture screen for a user whose ID photo is on the
 * server stand-in, shows the camera the closed then the open face, and prints what a person sees.
 * Images: -Dclosed=, -Dopen=, -Dreference= (a file, or a sample face name from src/test/resources/faces).
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    /**
     * The system property, or the sample name when it is unset or empty.
     */
    private static String image(String property, String sample) {
        String value = System.getProperty(property);
        return value == null || value.isEmpty() ? sample : value;
    }

    @Test
    public void run() throws Exception {
        // Kept so results still print while System.out is silenced.
        PrintStream out = System.out;
        // The module's own debug prints are no part of what a person sees.
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        // By default the reference is the closed sample, the same face the camera is shown.
        VerifyServer server = HostApp.server(image("reference", "closed"));
        try {
            MipcaActivityCapture capture = HostApp.open(HostApp.captureIntent(HostApp.USER, server.url()));
            out.println("capture screen: " + ((TextView) capture.findViewById(R.id.second_title)).getText());
            Intent result = HostApp.run(capture, HostApp.frame(image("closed", "closed")), HostApp.frame(image("open", "open")),
                    text -> out.println("  shows: " + text));
            // No next screen means the capture screen finished by itself; the latest toast is
            // printed instead.
            if (result == null) {
                out.println("capture screen closed; toast: " + ShadowToast.getTextOfLatestToast());
                return;
            }
            ActivityIndex index = Robolectric.buildActivity(ActivityIndex.class, result).setup().get();
            int notice = shadowOf(index.findViewById(R.id.iv_notice).getBackground()).getCreatedFromResId();
            out.println("result page: notice " + index.getResources().getResourceEntryName(notice));
            for (int id : new int[] {R.id.btn_re, R.id.btn_confirm, R.id.btn_double}) {
                Button button = index.findViewById(id);
                if (button.getVisibility() == View.VISIBLE) {
                    out.println("  button: " + button.getText());
                }
            }
            // Only confirm is pressed, and only when the page offers it.
            View confirm = index.findViewById(R.id.btn_confirm);
            if (confirm.getVisibility() == View.VISIBLE) {
                confirm.performClick();
                List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
                Intent broadcast = sent.get(sent.size() - 1);
                out.println("broadcast " + broadcast.getAction() + ": data=" + broadcast.getStringExtra("data")
                        + " pass_flag=" + broadcast.getStringExtra("pass_flag"));
            }
        } finally {
            server.stop();
            // Restores System.out even when a step throws, after the server has stopped.
            System.setOut(out);
        }
    }
}
