/*
 * Runs the whole capture flow under Robolectric against a local verification server. HostApp opens
 * the capture screen and feeds it camera frames, and each test then inspects the result page,
 * ActivityIndex, that the capture screen started. The page is checked by its notice image, which
 * of its three buttons are visible, the broadcast a button sends and the intent that a retry
 * starts. Each test assigns server, and stopServer stops it once the test ends.
 */
package com.mirerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.cbsr3.authenverifysimple.R;
import com.mirerio.activity.ActivityIndex;
import com.mirerio.activity.MipcaActivityCapture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import verifyserver.VerifyServer;

/**
 * Capture, upload, comparison and the result page, as a host app runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureFlowTest {
    /**
     * Set by every test before the flow runs; stopServer needs it to be non-null.
     */
    private VerifyServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * reference is the user's ID photo on the server, and closed and open are the faces shown
     * before and after the open-mouth order.
     */
    private ActivityIndex capture(String reference, String closed, String open) throws Exception {
        server = HostApp.server(reference);
        MipcaActivityCapture capture = HostApp.open(HostApp.captureIntent(HostApp.USER, server.url()));
        return resultPage(HostApp.run(capture, HostApp.frame(closed), HostApp.frame(open), text -> { }));
    }

    /**
     * Checks that the intent targets ActivityIndex, then builds the page and takes it through
     * setup.
     */
    private static ActivityIndex resultPage(Intent intent) {
        assertEquals(ActivityIndex.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityIndex.class, intent).setup().get();
    }

    /**
     * The notice image and which of retry, confirm and exit show.
     */
    private static void assertPage(ActivityIndex index, int notice, boolean retry, boolean confirm, boolean exit) {
        // Compares the resource that the notice background was created from, not the drawable
        // object itself.
        assertEquals(notice, shadowOf(index.findViewById(R.id.iv_notice).getBackground()).getCreatedFromResId());
        int[] buttons = {R.id.btn_re, R.id.btn_confirm, R.id.btn_double};
        boolean[] shown = {retry, confirm, exit};
        // Index i pairs buttons[i] with shown[i]: retry, confirm, exit.
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(shown[i], index.findViewById(buttons[i]).getVisibility() == View.VISIBLE);
        }
    }

    private static void assertBroadcast(ActivityIndex index, int button, String data, String passFlag) {
        index.findViewById(button).performClick();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the latest broadcast is checked, the one this click just sent.
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals("com.thinkive.mobile.verify", broadcast.getAction());
        assertEquals(index.getPackageName(), broadcast.getPackage());
        assertEquals(data, broadcast.getStringExtra("data"));
        assertEquals(passFlag, broadcast.getStringExtra("pass_flag"));
        // Each of these buttons also closes the page.
        assertTrue(index.isFinishing());
    }

    private static void assertSameUser(Intent capture, int failFlag) {
        assertEquals(MipcaActivityCapture.class.getName(), capture.getComponent().getClassName());
        assertEquals(HostApp.USER, capture.getStringExtra("user_id"));
        assertEquals("110101199001011234", capture.getStringExtra("id_no"));
        assertEquals("session-1", capture.getStringExtra("jsessionid"));
        // The url passed on is the capture screen's static one, which here holds the server url
        // from the first intent.
        assertEquals(MipcaActivityCapture.url, capture.getStringExtra("url"));
        // failFlag carries the failure count; the default of -1 makes a missing extra fail the
        // check.
        assertEquals(failFlag, capture.getIntExtra("failFlag", -1));
    }

    @Test
    public void liveFaceIsUploadedComparedAndPasses() throws Exception {
        // A matching face that opens its mouth passes: the success notice shows with only confirm,
        // and confirm broadcasts data 1 with pass_flag 1.
        ActivityIndex index = capture("closed", "closed", "open");
        assertPage(index, R.drawable.notice_suc, false, true, false);
        assertBroadcast(index, R.id.btn_confirm, "1", "1");
    }

    @Test
    public void otherFaceShowsFaceFailAndRetryCarriesTheCount() throws Exception {
        // The mouth opens but the reference is another face, so the comparison fails, and retry
        // restarts capture for the same user with failFlag 1.
        ActivityIndex index = capture("other", "closed", "open");
        assertPage(index, R.drawable.face_fail, true, false, false);
        index.findViewById(R.id.btn_re).performClick();
        assertSameUser(shadowOf(index).getNextStartedActivity(), 1);
        assertTrue(index.isFinishing());
    }

    @Test
    public void stillFaceIsFakeAndBackCarriesTheCount() throws Exception {
        // The closed face stays even after the open-mouth order, so the live check fails, and back
        // restarts capture just as retry does.
        ActivityIndex index = capture("closed", "closed", "closed");
        assertPage(index, R.drawable.live_fail, true, false, false);
        index.onBackPressed();
        assertSameUser(shadowOf(index).getNextStartedActivity(), 1);
    }

    @Test
    public void exitButtonShowsFromTheThirdFailureOfEitherKind() throws Exception {
        // One server serves both rounds, and each round starts from an intent without failFlag.
        server = HostApp.server("closed");
        // The first round fails the live check and the second fails the comparison; both must show
        // exit on the third failure.
        for (boolean fake : new boolean[] {true, false}) {
            Intent retry = HostApp.captureIntent(HostApp.USER, server.url());
            ActivityIndex index;
            for (int failure = 1; ; failure++) {
                MipcaActivityCapture capture = HostApp.open(retry);
                if (fake) {
                    // No frames are fed; this call alone leads to the live-fail page that the
                    // assertion below expects.
                    capture.isFakeBody(true);
                } else {
                    // pass_flag 0 is set before doActivity, so the round ends on the face-fail
                    // page.
                    MipcaActivityCapture.pass_flag = "0";
                    capture.doActivity();
                }
                // Waits for background tasks and runs what they posted to the main thread before
                // the started page is read.
                HostApp.settle();
                index = resultPage(shadowOf(capture).getNextStartedActivity());
                // Exit must stay hidden on failures 1 and 2 and show on failure 3.
                assertPage(index, fake ? R.drawable.live_fail : R.drawable.face_fail, true, false, failure == 3);
                if (failure == 3) {
                    break;
                }
                index.findViewById(R.id.btn_re).performClick();
                retry = shadowOf(index).getNextStartedActivity();
                // The retry intent carries the count so far: 1 after the first failure, 2 after
                // the second.
                assertSameUser(retry, failure);
            }
            // After live failures exit broadcasts data 0 with no pass_flag; after comparison
            // failures it broadcasts data 1 with pass_flag 0.
            assertBroadcast(index, R.id.btn_double, fake ? "0" : "1", fake ? null : "0");
        }
    }
}
