package com.mirerio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.cbsr3.authenverifysimple.R;
import com.mirerio.activity.MipcaActivityCapture;
import com.mirerio.app.zxing.camera.CameraInterface;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import verifyserver.VerifyServer;

/**
 * Plays the host app, the window system and the front camera for the capture screen.
 */
public final class HostApp {
    /**
     * Frame size in the camera's landscape orientation; the surface gets the swapped size, HEIGHT
     * by WIDTH.
     */
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;
    public static final String USER = "u1";

    private HostApp() {
    }

    /**
     * The bytes of an image file, or of a sample face in the test resources (faces/NAME.png).
     */
    public static byte[] image(String name) throws IOException {
        // An existing file wins over a sample name.
        File file = new File(name);
        if (file.isFile()) {
            return Files.readAllBytes(file.toPath());
        }
        // A missing resource gives null rather than an exception.
        try (InputStream in = HostApp.class.getResourceAsStream("/faces/" + name + ".png")) {
            if (in == null) {
                throw new IOException("no image " + name);
            }
            return in.readAllBytes();
        }
    }

    /**
     * An upright image as the NV21 frame (640x480 unless given) that the front camera gives: turned
     * 90 degrees clockwise, chroma 128.
     */
    public static byte[] frame(String name) throws IOException {
        return frame(name, WIDTH, HEIGHT);
    }

    public static byte[] frame(String name, int width, int height) throws IOException {
        BufferedImage upright = ImageIO.read(new ByteArrayInputStream(image(name)));
        // NV21 is a full luma plane then interleaved chroma at a quarter of the pixels each:
        // 640x480 takes 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // Chroma 128 carries no colour, so the frame is grey.
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Nearest-pixel sampling, so an upright image of any size fills the frame; frame
                // pixel (0, 0) reads the upright image's bottom-left corner.
                int rgb = upright.getRGB(y * upright.getWidth() / height, (width - 1 - x) * upright.getHeight() / width);
                // Luma from weights 0.299, 0.587 and 0.114 out of 1000; white gives 255.
                nv21[y * width + x] = (byte) ((((rgb >> 16) & 255) * 299 + ((rgb >> 8) & 255) * 587 + (rgb & 255) * 114) / 1000);
            }
        }
        return nv21;
    }

    /**
     * The server stand-in with the reference image as USER's ID photo.
     */
    public static VerifyServer server(String reference) throws IOException {
        return new VerifyServer(Collections.singletonMap(USER, image(reference)));
    }

    public static Intent captureIntent(String user, String url) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra("user_id", user);
        intent.putExtra("id_no", "110101199001011234");
        intent.putExtra("jsessionid", "session-1");
        intent.putExtra("url", url);
        return intent;
    }

    /**
     * Opens the capture screen and gives it its surface, as the window system does.
     */
    public static MipcaActivityCapture open(Intent intent) {
        MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, intent).setup().get();
        SurfaceView view = capture.findViewById(R.id.camera_surfaceview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Created then changed, in the window system's order; the portrait size is HEIGHT by
        // WIDTH.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.OPAQUE, HEIGHT, WIDTH);
        }
        return capture;
    }

    /**
     * Shows the closed face until the open-mouth order, then the open one, while the preview runs.
     * Each change of the order text goes to shown. Returns the screen the capture screen started,
     * or null when it closed without one.
     */
    public static Intent run(MipcaActivityCapture capture, byte[] closed, byte[] open, Consumer<String> shown) {
        // The camera the capture screen opened when it was set up.
        Camera camera = CameraInterface.getInstance().getCameraDevice();
        TextView order = capture.findViewById(R.id.top_tips);
        TextView tips = capture.findViewById(R.id.bottom_tips);
        String openOrder = capture.getString(R.string.openMouth);
        String last = null;
        // Gives up after twenty seconds of wall time.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // The order at the top while it shows, otherwise the tip at the bottom.
            String text = (order.getVisibility() == View.VISIBLE ? order : tips).getText().toString();
            if (!text.equals(last)) {
                shown.accept(text);
                last = text;
            }
            if (shadowOf(camera).isPreviewing()) {
                // Frames go only while previewing; the open face goes exactly while the open-mouth
                // order shows.
                shadowOf(camera).invokePreviewCallback(text.equals(openOrder) ? open : closed);
            }
            settle();
            Intent next = shadowOf(capture).getNextStartedActivity();
            // A started screen or a finishing capture screen ends the run; null means it closed
            // without starting one.
            if (next != null || capture.isFinishing()) {
                return next;
            }
            // At most about 33 frames a second.
            pause(30);
        }
        throw new AssertionError("the capture screen gave no result");
    }

    /**
     * Lets the frame tasks end and runs what reached the main thread.
     */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Frame work posts to the main thread and the main thread may start more tasks, so both
        // are drained until the pool has nothing running or queued.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            pause(5);
        } while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty());
        // A last pass runs what the final tasks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for callers.
            Thread.currentThread().interrupt();
        }
    }
}
