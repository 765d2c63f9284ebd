/*
 * Runs capture's face comparison against a local VerifyServer that holds the closed photo, and
 * checks the toast and whether capture closes for three replies other than a pass: busy, an error
 * code and no answer. Each test gets a fresh server that is stopped afterwards. waitForClose keeps
 * settling until capture finishes, up to ten seconds.
 */
package com.mirerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirerio.activity.MipcaActivityCapture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import verifyserver.VerifyServer;

/**
 * The comparison's replies other than a pass, from the server stand-in through FaceVerifyRequest.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerReplyTest {
    private VerifyServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh server per test keeps uploads and request counts from reaching the next test.
        server = HostApp.server("closed");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void waitForClose(MipcaActivityCapture capture) {
        // The ten-second ceiling turns a capture that never finishes into a failed assertion
        // instead of a hang.
        long end = System.currentTimeMillis() + 10000;
        while (!capture.isFinishing() && System.currentTimeMillis() < end) {
            HostApp.settle();
        }
        assertTrue(capture.isFinishing());
    }

    @Test
    public void thirdBusyReplyToastsAndCloses() {
        // Two rounds show the three-try count starts over for each new capture.
        for (int round = 0; round < 2; round++) {
            MipcaActivityCapture capture = HostApp.open(HostApp.captureIntent(HostApp.USER, server.url()));
            // Nothing was uploaded, so every request gets -14; capture asks three times, then
            // toasts busy and closes.
            capture.faceVerify();
            waitForClose(capture);
            assertEquals("系统繁忙，请重试！", ShadowToast.getTextOfLatestToast());
            // takeVerifyRequests also resets the count, so round two sees only its own requests.
            assertEquals(3, server.takeVerifyRequests());
        }
    }

    @Test
    public void errorCodeToastsCodeAndMessageAndOnlyUploadCodeZeroCompares() {
        // The nobody user has no ID photo, so a comparison gets error code 1.
        MipcaActivityCapture capture = HostApp.open(HostApp.captureIntent("nobody", server.url()));
        // Upload code 2 sends no comparison: after 300 ms capture is still open and nothing was
        // toasted.
        capture.faceVerify(2);
        HostApp.pause(300);
        HostApp.settle();
        assertFalse(capture.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());

        capture.faceVerify(0);
        waitForClose(capture);
        // The toast carries the server's code and message.
        assertEquals("调用接口异常：错误代码（1），异常信息（no ID photo on file）", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noAnswerToastsNetworkAndCloses() {
        String url = server.url();
        // Stopping the server first leaves nothing listening at the URL, so the request fails
        // without any reply.
        server.stop();
        MipcaActivityCapture capture = HostApp.open(HostApp.captureIntent(HostApp.USER, url));
        capture.faceVerify();
        waitForClose(capture);
        assertEquals("网络不给力，请重试！", ShadowToast.getTextOfLatestToast());
    }
}
