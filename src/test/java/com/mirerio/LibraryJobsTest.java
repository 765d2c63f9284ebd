/*
 * Exercises the face production pipeline, the listener hub behind it, the capture screen's
 * brightness handling and its file saving. start builds a production of the given type through the
 * factory and registers a listener that copies the photo, error image, error event and termination
 * code into this test's fields. It then initialises and starts the production. feed hands a
 * production the same frame repeatedly through handle, settling after each frame. The fields start
 * empty for each test because JUnit makes a new instance per test method; the larger-preview test
 * runs two productions in one instance and so clears photo itself.
 */
package com.mirerio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.provider.Settings;

import com.mirerio.activity.MipcaActivityCapture;
import com.mirerio.antifake.FaceEngineObject;
import com.mirerio.antifake.FaceProduction;
import com.mirerio.antifake.FaceProductionIndustory;
import com.mirerio.antifake.OnFaceEngineListener;
import com.mirerio.antifake.VerifyHandler;
import com.mirerio.app.zxing.camera.CameraInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The photo without liveness, what both face checks share, the dark scene and saving bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {
    /**
     * Gives savedBytesNeverOverwrite an empty directory each run, so leftover files cannot shift
     * which numbered names it gets.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Written only from listener callbacks, so a null or zero here means the matching event never
     * arrived.
     */
    private Bitmap photo;
    private Bitmap errorImage;
    private int errorEvent;
    private int terminated;

    /**
     * A listener that hears nothing unless a test overrides it.
     */
    private static class Quiet implements OnFaceEngineListener {
        /**
         * Empty bodies let the anonymous subclasses below override only the callbacks they record.
         */
        public void onOrderPublish(int order) { }
        public void onNoOrderPublished(int order) { }
        public void onFaceVerify(Bitmap bitmap) { }
        public void isFakeBody(boolean isFake) { }
        public void onTerminate(int terminate) { }
        public void onErrorImage(Bitmap errorImg, int event) { }
    }

    /**
     * The listener is registered before initFaceEngine and start, so every callback of the run
     * lands in this test's fields.
     */
    private FaceProduction start(int type) {
        FaceProduction production = FaceProductionIndustory.createFaceProduction(type);
        production.registListener(new Quiet() {
            public void onFaceVerify(Bitmap bitmap) { photo = bitmap; }
            public void onTerminate(int terminate) { terminated = terminate; }
            public void onErrorImage(Bitmap errorImg, int event) { errorImage = errorImg; errorEvent = event; }
        });
        production.initFaceEngine(RuntimeEnvironment.getApplication(), 2, 10, 10, 0f, 0f, 0f, 0f);
        production.start();
        return production;
    }

    /**
     * Calls HostApp.settle after every handle, before the next frame or any assertion.
     */
    private static void feed(FaceProduction production, byte[] frame, Camera camera, int times) {
        for (int i = 0; i < times; i++) {
            production.handle(frame, camera, false);
            HostApp.settle();
        }
    }

    @Test
    public void fiveFaceFramesGiveAnUprightPhoto() throws Exception {
        // handle takes the camera along with each frame; the larger-preview test shows the frame
        // size is read from the camera's preview parameters.
        Camera camera = Camera.open(1);
        FaceProduction production = start(FaceProductionIndustory.FACE_WITHOUT_ANTIFAKE);
        // Four frames give no photo and the fifth does: without liveness, the photo comes once
        // five face frames have been handled.
        feed(production, HostApp.frame("closed"), camera, 4);
        assertNull(photo);
        feed(production, HostApp.frame("closed"), camera, 1);
        // 480 wide by 640 high, upright, so x 240 below is the middle column.
        assertEquals(480, photo.getWidth());
        assertEquals(640, photo.getHeight());
        // closed.png, scaled four times: the mouth is dark low in the face, the forehead bright.
        assertTrue(Color.red(photo.getPixel(240, 430)) < 64);
        // The bright point lies above the dark one, so the photo was not turned upside down.
        assertTrue(Color.red(photo.getPixel(240, 200)) > 128);
    }

    @Test
    public void fewerFaceFramesGiveTheErrorImageAfterTenSecondsAndNoFrameTerminates() throws Exception {
        Camera camera = Camera.open(1);
        FaceProduction terminating = start(FaceProductionIndustory.FACE_WITHOUT_ANTIFAKE);
        HostApp.settle();
        // A null frame ends the production at once with termination code 5, without waiting for
        // any timeout.
        terminating.handle(null, camera, false);
        assertEquals(5, terminated);
        // Its own ten-second check would report too.
        terminating.stop();
        // w*h luma bytes plus w*h/2 chroma bytes make a YUV 4:2:0 frame; all zero, it is dark
        // everywhere and holds no face.
        byte[] noFace = new byte[HostApp.WIDTH * HostApp.HEIGHT * 3 / 2];
        // Taken before feeding, so the 9 s and 11 s deadlines below count from roughly when this
        // production started.
        long started = System.currentTimeMillis();
        feed(start(FaceProductionIndustory.FACE_WITHOUT_ANTIFAKE), noFace, camera, 6);
        // Math.max keeps the wait at zero when feeding already took longer than nine seconds.
        HostApp.pause(Math.max(0, started + 9000 - System.currentTimeMillis()));
        HostApp.settle();
        assertNull(errorImage);
        // The checks at 9 s and 11 s bracket the ten-second timeout by one second on each side.
        HostApp.pause(Math.max(0, started + 11000 - System.currentTimeMillis()));
        HostApp.settle();
        assertEquals(VerifyHandler.FACE_DETECT_FAIL, errorEvent);
        // The error image is upright too: 640 high.
        assertEquals(640, errorImage.getHeight());
        // Six faceless frames never make a photo, only the timed error image.
        assertNull(photo);
    }

    @Test
    public void aPreviewLargerThanVgaGivesTheWholeFrameScaledDown() throws Exception {
        Camera camera = Camera.open(1);
        Camera.Parameters parameters = camera.getParameters();
        // 1280x720 exceeds the 640x480 VGA size, so the frame has to be scaled down before it is
        // turned.
        parameters.setPreviewSize(1280, 720);
        camera.setParameters(parameters);
        for (int type : new int[] {FaceProductionIndustory.FACE_ANTIFAKE, FaceProductionIndustory.FACE_WITHOUT_ANTIFAKE}) {
            // Cleared because the second type's run would otherwise pass on the first type's
            // photo.
            photo = null;
            FaceProduction production = start(type);
            // The test relies on ten frames being enough for either type to report a photo.
            feed(production, HostApp.frame("closed", 1280, 720), camera, 10);
            production.stop();
            // Halved to 640x360, then turned upright: the whole face, mouth dark and forehead bright.
            assertEquals(360, photo.getWidth());
            assertEquals(640, photo.getHeight());
            // x 180 is the middle column of the 360-wide photo, and the rows match the ones
            // checked at VGA because the height is 640 in both.
            assertTrue(Color.red(photo.getPixel(180, 430)) < 64);
            assertTrue(Color.red(photo.getPixel(180, 200)) > 128);
        }
    }

    @Test
    public void stoppingRightAfterStartLeavesNoTimeoutToArm() {
        for (int type : new int[] {FaceProductionIndustory.FACE_ANTIFAKE, FaceProductionIndustory.FACE_WITHOUT_ANTIFAKE}) {
            // No assertion: passing means that stop straight after start, then settling, throws
            // nothing for either type.
            start(type).stop();
            HostApp.settle();
        }
    }

    @Test
    public void aListenerLeavingDuringAnEventLeavesTheOthersTheirs() {
        FaceEngineObject engine = new FaceEngineObject();
        int[] heard = {0};
        engine.registFaceEngineListener(new Quiet() {
            // This listener removes itself while notify is walking the list, and the second must
            // still hear the order.
            public void onOrderPublish(int order) { engine.unregistBusListener(this); }
        });
        engine.registFaceEngineListener(new Quiet() {
            public void onOrderPublish(int order) { heard[0] = order; }
        });
        engine.notifyListenersOnOrderPublish(3);
        // Order 3 reached the second listener, so removal during an event skipped no one.
        assertEquals(3, heard[0]);
    }

    @Test
    public void darkSceneTurnsFullBrightnessUntilCaptureLeaves() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Automatic mode is set first so the switch to manual, and back, can be seen.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        ActivityController<MipcaActivityCapture> controller = Robolectric.buildActivity(MipcaActivityCapture.class,
                HostApp.captureIntent(HostApp.USER, "http://verify.invalid")).setup();
        // Capture holds a wake lock once it is set up.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The camera capture opened, so preview callbacks invoked on it reach capture's frame
        // handling.
        Camera camera = CameraInterface.getInstance().getCameraDevice();
        byte[] frame = new byte[HostApp.WIDTH * HostApp.HEIGHT * 3 / 2];
        // Luma 77 gives a mean of 61 after the offset of 16; 76 gives 60.
        Arrays.fill(frame, (byte) 77);
        shadowOf(camera).invokePreviewCallback(frame);
        // A mean of 61 is not dark: the mode stays automatic.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        Arrays.fill(frame, (byte) 76);
        shadowOf(camera).invokePreviewCallback(frame);
        HostApp.settle();
        // A mean of 60 counts as dark: the mode is now manual.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        // Window brightness 1 is full brightness.
        assertEquals(1f, controller.get().getWindow().getAttributes().screenBrightness, 0f);

        controller.pause();
        // Pausing capture restores automatic mode.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void savedBytesNeverOverwrite() throws Exception {
        // The faces directory does not exist yet, so a true return shows saving creates parent
        // directories.
        String path = new File(folder.getRoot(), "faces/a.jpg").getPath();
        for (int i = 0; i < 3; i++) {
            assertTrue(MipcaActivityCapture.saveByteArrayToFile(path, new byte[] {(byte) i}));
        }
        assertArrayEquals(new byte[] {0}, Files.readAllBytes(new File(path).toPath()));
        // Later saves append 1, then 2, to the full path after the extension, for example a.jpg1,
        // so earlier bytes stay.
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(new File(path + "1").toPath()));
        assertArrayEquals(new byte[] {2}, Files.readAllBytes(new File(path + "2").toPath()));
        // A null path returns false instead of throwing.
        assertFalse(MipcaActivityCapture.saveByteArrayToFile(null, new byte[] {3}));
    }
}
