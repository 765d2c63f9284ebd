/*
 * Drives TeachActivity and MipcaActivityCapture under Robolectric to check how control passes
 * between them. start clicks the teach page's start button and checks the Intent it launches. The
 * first test opens capture from that Intent, presses back, and checks that the Intent capture
 * starts rebuilds a teach page whose start button behaves the same way. The second test opens
 * capture straight from HostApp.captureIntent and checks that its back bar only finishes.
 */
package com.mirerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cbsr3.authenverifysimple.R;
import com.mirerio.activity.MipcaActivityCapture;
import com.mirerio.activity.TeachActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The teach page and the ways out of the capture screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaveCaptureTest {

    /**
     * Returns the checked capture Intent so callers can open it. The same checks run on the first
     * launch and again on the teach page rebuilt after back, so every extra must survive the round
     * trip.
     */
    private static Intent start(TeachActivity teach) {
        teach.findViewById(R.id.btn_start).performClick();
        // Teach finishes as it launches capture, so the way back from capture is a new
        // TeachActivity started from an Intent.
        assertTrue(teach.isFinishing());
        Intent capture = shadowOf(teach).getNextStartedActivity();
        assertEquals(MipcaActivityCapture.class.getName(), capture.getComponent().getClassName());
        // Action 1 marks a capture opened from the teach page; only with it does back start teach
        // again, as the second test shows for the other launch.
        assertEquals(1, capture.getIntExtra("action", -1));
        assertEquals(HostApp.USER, capture.getStringExtra("user_id"));
        assertEquals("110101199001011234", capture.getStringExtra("id_no"));
        assertEquals("session-1", capture.getStringExtra("jsessionid"));
        assertEquals("http://verify.invalid", capture.getStringExtra("url"));
        return capture;
    }

    @Test
    public void teachStartsCaptureWithActionOneAndBackReturnsToTeach() {
        Intent first = HostApp.captureIntent(HostApp.USER, "http://verify.invalid");
        MipcaActivityCapture capture = HostApp.open(start(Robolectric.buildActivity(TeachActivity.class, first).setup().get()));

        capture.onBackPressed();
        assertTrue(capture.isFinishing());
        Intent teach = shadowOf(capture).getNextStartedActivity();
        assertEquals(TeachActivity.class.getName(), teach.getComponent().getClassName());
        // Teach is built from the Intent capture started, so passing here proves capture carried
        // user, ID number, session and URL back.
        start(Robolectric.buildActivity(TeachActivity.class, teach).setup().get());
    }

    @Test
    public void backBarWithActionZeroOnlyCloses() {
        MipcaActivityCapture capture = HostApp.open(HostApp.captureIntent(HostApp.USER, "http://verify.invalid"));
        capture.findViewById(R.id.ll_back).performClick();
        assertTrue(capture.isFinishing());
        // No started Intent means the back bar leaves nothing open behind capture when it was not
        // launched from teach.
        assertNull(shadowOf(capture).getNextStartedActivity());
    }
}
