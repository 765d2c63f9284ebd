/*
 * Takes camera preview frames through handle, runs face detection on each in a background task,
 * and tells listeners once enough frames show a face. Calls must follow initFaceEngine, start,
 * then handle per frame, with stop and destroy to end; start throws if init has not run. Each task
 * rotates the frame's luma plane and counts face and no-face frames; on the fifth face frame with
 * a valid mouth score it saves a bitmap and posts TAKE_PICTURE_OVER to the handler, which reports
 * it. A timer armed by start reports failure if fewer than 5 face frames arrive within totalTime
 * seconds.
 */
package com.mirerio.antifake;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.am.fras.FaceEngine;

import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 检测到人脸后拍照。
 */
@SuppressLint("HandlerLeak")
public class VerifyHandler extends FaceEngineObject implements FaceProduction {

    private Context cx;
    private Timer timer;
    private Bitmap tempBitmap = null;
    private int width;
    private int height;
    private int totalTime;
    /**
     * Message codes for the handler below; FACE_DETECT_FAIL is instead an error code passed to
     * listeners.
     */
    public static final int TAKE_PICTURE_OVER = 6;
    public static final int ON_CHECKFACE_TIMEOUT = 8;
    public static final int ON_CHECKFACE_FAIL = 9;
    private boolean isStart = false;
    /**
     * Set on success or on timeout failure; once true, handle ignores frames until stop or start
     * clears it.
     */
    private boolean endProcess = false;
    private boolean initSuccess = false;
    /**
     * Face frames counted by the background task and read by the timer task; the next two count
     * no-face frames and frames passed to handle.
     */
    private int controller = 0;
    private int unDetectedFaceController = 0;
    private int threadStartController = 0;
    public static final int FACE_DETECT_FAIL = 11;
    /**
     * Either 0 or FACE_DETECT_FAIL, reported with ON_CHECKFACE_FAIL; it stays 0 when the timeout
     * fires before five no-face frames.
     */
    private int errorEvent = 0;
    private FaceEngine firstEngine;
    private FaceTask mFaceTask;

    /**
     * Built with the no-argument Handler constructor, so messages are handled on the looper of the
     * thread that creates this object, and listener callbacks run there even though tasks and the
     * timer post from other threads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TAKE_PICTURE_OVER:
                    endProcess = true;
                    notifyListenersOnFaceVerify(tempBitmap);
                    break;
                case ON_CHECKFACE_TIMEOUT:
                    // Arms a check after totalTime seconds. If fewer than 5 faces were detected by
                    // then, processing stops and the failure is reported. The timer is cancelled in
                    // stop and recreated in start.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (controller < 5) {
                                endProcess = true;
                                handler.sendEmptyMessage(ON_CHECKFACE_FAIL);
                            }
                        }
                    }, 1000 * totalTime);
                    break;
                case ON_CHECKFACE_FAIL:
                    notifyListenersOnErrorImage(tempBitmap, errorEvent);
                    break;
            }
        }
    };

    VerifyHandler() {
    }

    @Override
    public void registListener(OnFaceEngineListener onFaceEngineListener) {
        registFaceEngineListener(onFaceEngineListener);
    }

    @Override
    public void start() {
        if (!initSuccess) {
            throw new IllegalAccessError("init fail");
        }
        // Counters and flags are reset so an earlier run does not count toward this one; a new
        // Timer is needed because a cancelled one cannot accept tasks.
        controller = 0;
        unDetectedFaceController = 0;
        threadStartController = 0;
        isStart = true;
        endProcess = false;
        errorEvent = 0;
        timer = new Timer();
        handler.sendEmptyMessage(ON_CHECKFACE_TIMEOUT);
    }

    @Override
    public void initFaceEngine(Context cx, int controller, int detectController, int totalTime, float left, float top,
            float right, float bottom) {

        if (cx == null) {
            throw new NullPointerException("context or camera is null");
        }
        this.cx = cx;
        this.totalTime = totalTime;
        // Detection uses the first engine from FaceEngineHelper, shared by every task; initSuccess
        // lets start proceed.
        firstEngine = FaceEngineHelper.getInstance().getFirstEngine();
        initSuccess = true;
    }

    @Override
    public void handle(byte[] data, Camera camera, boolean isStartAnti) {
        if (!this.isStart || endProcess)
            return;

        // A missing frame or camera ends the run: listeners get DATA_ERROR and later frames are
        // ignored until start.
        if (data == null || camera == null) {
            notifyListenersOnTerminate(FaceEngineConstants.DATA_ERROR);
            this.isStart = false;
            return;
        }

        // Width and height are reread on every frame because the background task reads these
        // fields.
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        width = size.width;
        height = size.height;
        if (data != null) {
            threadStartController++;
            // At most one task runs at a time: the very first frame starts one, later frames start
            // one only after the last has finished, and frames arriving while one runs are
            // dropped.
            if (mFaceTask != null) {// 判断AsycnTask是否开启
                switch (mFaceTask.getStatus()) {
                    case FINISHED://如果当前任务已经完成，则重新开启一个任务
                        mFaceTask = new FaceTask(data, firstEngine);
                        mFaceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case PENDING://如果当前任务尚未执行，则取消它
                        mFaceTask.cancel(false);//主动取消任务
                }
            } else {
                if (threadStartController == 1) {// 只有第一帧才开启任务
                    mFaceTask = new FaceTask(data, firstEngine);
                    mFaceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

        }
    }

    private class FaceTask extends AsyncTask<Void, Void, Void> {
        private byte[] mData;
        private FaceEngine engine;

        FaceTask(byte[] data, FaceEngine engine) {
            mData = data;
            this.engine = engine;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (engine == null) {
                throw new NullPointerException("Need a free faceengine!");
            }
            if (mData.length == 0)
                return null;
            // Only the first width*height bytes, the NV21 luma plane, are used. Reading columns
            // from right to left, each top to bottom, turns the image 90 degrees
            // counter-clockwise: with width 4 and height 2 the first output row is input column 3,
            // so the result is height wide and width tall.
            byte[] rotatedata = new byte[width * height];
            int n = 0;
            // 旋转亮度数据
            for (int j = width - 1; j >= 0; j--) {
                for (int i = 0; i < height; i++) {
                    rotatedata[n++] = mData[width * i + j];
                }
            }
            int rotateWidth = height;
            int rotateHeight = width;
            FaceEngine.DetectionResult result = engine.new DetectionResult();
            // A return of 1 counts as a face; any other value counts as a no-face frame.
            if (engine.detectFace(rotatedata, rotateWidth, rotateHeight, result) == 1) {
                controller++;
            } else {
                unDetectedFaceController++;
                // Only the fifth no-face frame keeps an image and sets the error; the run goes on,
                // and the image is reported only if the timeout later finds fewer than 5 face
                // frames.
                if (unDetectedFaceController == 5) {
                    errorEvent = FACE_DETECT_FAIL;
                    YuvImage yuvimage = new YuvImage(mData, ImageFormat.NV21, width, height, null);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The whole frame is encoded and scaled down to fit 640 by 480, leaving the
                    // shared width and height fields as handle read them. It is then rotated by
                    // 270 degrees to undo the sensor orientation.
                    yuvimage.compressToJpeg(new Rect(0, 0, width, height), 100, baos);
                    byte[] jdata = baos.toByteArray();
                    Bitmap rotaBitmap = BitmapFactory.decodeByteArray(jdata, 0, jdata.length);
                    rotaBitmap = ImageUtil.getFitBitmap(rotaBitmap, 640, 480);
                    rotaBitmap = ImageUtil.getRotateBitmap(rotaBitmap, 270.0f);
                    // A mutable ARGB_8888 copy is kept as tempBitmap so the intermediate can be
                    // recycled.
                    tempBitmap = rotaBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    rotaBitmap.recycle();
                }
                return null;
            }
            // This only acts on the frame that brings the count to exactly 5. A negative or NaN
            // mouth score on that frame takes the count back to 4, so the next face frame tries again.
            if (controller == 5) {
                float mouth = engine.checkMouthCloseByRect(rotatedata, rotateWidth, rotateHeight, result);
                if (!(mouth >= 0)) {
                    controller--;
                    return null;
                }
                YuvImage yuvimage = new YuvImage(mData, ImageFormat.NV21, width, height, null);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                yuvimage.compressToJpeg(new Rect(0, 0, width, height), 100, baos);
                byte[] jdata = baos.toByteArray();
                Bitmap rotaBitmap = BitmapFactory.decodeByteArray(jdata, 0, jdata.length);
                rotaBitmap = ImageUtil.getFitBitmap(rotaBitmap, 640, 480);
                rotaBitmap = ImageUtil.getRotateBitmap(rotaBitmap, 270.0f);
                tempBitmap = rotaBitmap.copy(Bitmap.Config.ARGB_8888, true);
                rotaBitmap.recycle();
                // The result is posted back to the handler, which sets endProcess; tasks started
                // before then push controller past 5, so the capture is not repeated.
                Message msg = new Message();
                msg.what = TAKE_PICTURE_OVER;
                handler.sendMessage(msg);
            }
            return null;
        }
    }

    @Override
    public void stop() {
        isStart = false;
        // endProcess is reset here, so a stopped handler does not block the next start. The timer
        // is cancelled and a timeout not yet armed is dropped, so a pending timeout cannot fire.
        endProcess = false;
        controller = 0;
        unDetectedFaceController = 0;
        threadStartController = 0;
        errorEvent = 0;
        cancelTimeout();
    }

    @Override
    public void destroy() {
        // Recycles the kept bitmap, the same object earlier passed to listeners, so they should
        // not use it after destroy.
        firstEngine = null;
        cancelTimeout();
        if (this.tempBitmap != null)
            this.tempBitmap.recycle();
    }

    private void cancelTimeout() {
        if (timer != null)
            timer.cancel();
        handler.removeMessages(ON_CHECKFACE_TIMEOUT);
    }

    @Override
    public void unRegistListener(OnFaceEngineListener onFaceEngineListener) {
        unregistBusListener(onFaceEngineListener);
    }
}
