/*
 * Camera screen that runs a liveness check and then starts server-side face verification. onStart
 * opens camera 1, sets this activity as the preview callback, and creates and starts the anti-fake
 * engine with this activity as its listener. Each preview frame is checked for darkness and then
 * handed to the engine. The engine calls back with a prompt (onOrderPublish), a face image
 * (onFaceVerify, kept in a static bitmap) and a verdict (isFakeBody). ResultHandler joins a
 * 3-second timer with the verdict before displayResult either opens the failure page or uploads
 * the photo and starts verification. The user and session values are static so FaceVerifyAction
 * and ActivityIndex can read them.
 */
package com.mirerio.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirerio.antifake.FaceProduction;
import com.mirerio.antifake.FaceProductionIndustory;
import com.mirerio.antifake.OnFaceEngineListener;
import com.mirerio.app.zxing.camera.CameraInterface;
import com.mirerio.app.zxing.camera.CameraManager;
import com.mirerio.app.zxing.camera.preview.CameraSurfaceView;
import com.mirerio.app.zxing.utils.DisplayUtil;
import com.mirerio.app.zxing.view.ViewfinderView;
import com.mirerio.base.BasicActivity;
import com.mirerio.requests.FaceVerifyRequest;
import com.mirerio.requests.UploadPhotoRequest;
import com.mirerio.utils.AppManager;
import com.mirerio.utils.Base64Util;
import com.mirerio.utils.BrightnessTools;
import com.mirerio.utils.Utils;
import com.mirerio.utils.WakeLockUtil;
import com.cbsr3.authenverifysimple.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"HandlerLeak"})
public class MipcaActivityCapture extends BasicActivity implements Camera.PreviewCallback, OnFaceEngineListener {
    // Set in onCreate so that request callbacks such as FaceVerifyAction can reach the live screen
    // through getInstance().
    public static MipcaActivityCapture mActivity;
    public static String pass_flag;
    // Written by onFaceVerify, encoded for upload by displayResult, and later shown and recycled
    // by ActivityIndex.
    public static Bitmap tempBitmap = null;
    // Static, so each onCreate overwrites these from the new intent, and every later request reads
    // whatever the latest screen stored.
    public static String user_id = "0";
    public static String id_no = "0";
    public static String jsessionid;
    public static String url;
    private String base64Str;
    private TextView bottomTips;
    private Context cx;
    private FaceProduction faceProduction;
    private Utils mUtils;
    private Camera myCamera;
    private TextView orderButton;
    private RelativeLayout rl_noticeTitle;
    private SoundPool soundPool;
    private TextView timeView;
    private TextView topOrders;
    private TextView tvTitle;
    private ViewfinderView viewfinderView;
    CameraSurfaceView surfaceView = null;
    float previewRate = -1.0f;
    private int failFlag = 0;
    int streamID = 0;
    private boolean canHandView = false;
    private boolean faceState = false;
    // The timer task runs on the Timer's own thread, so it reaches the UI through resultHandler.
    // The handler is created in a field initializer, so it binds to the thread that builds the
    // activity.
    Timer timer = new Timer();
    private int action = 0;
    // Counts type-1 messages in ResultHandler; two are needed before a non-fake result is shown.
    private int count = 0;
    ResultHandler resultHandler = new ResultHandler();
    private boolean isFakeBody = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("authdebug", "MipcaActivity....onCreate");
        mActivity = this;
        setContentView(R.layout.activity_capture);
        try {
            user_id = getIntent().getStringExtra("user_id");
        } catch (NumberFormatException e) {
            user_id = "0";
        }
        try {
            id_no = getIntent().getStringExtra("id_no");
        } catch (NumberFormatException e) {
            id_no = "0";
        }
        jsessionid = getIntent().getStringExtra("jsessionid");
        url = getIntent().getStringExtra("url");
        try {
            this.failFlag = getIntent().getIntExtra("failFlag", 0);
        } catch (NumberFormatException e) {
            this.failFlag = 0;
        }
        this.rl_noticeTitle = (RelativeLayout) findViewById(R.id.rl_noticeTitle);
        // An alpha of 100 out of 255 leaves the camera preview visible behind the title bar.
        this.rl_noticeTitle.getBackground().setAlpha(100);
        this.cx = this;
        initUI();
        // The action value does not change the title, since each branch sets the same string; it
        // only decides where back navigation goes.
        this.action = getIntent().getIntExtra("action", 0);
        this.mUtils = Utils.getInstance();
        this.tvTitle = (TextView) findViewById(R.id.second_title);
        if (this.action == 0) {
            this.tvTitle.setText(getString(R.string.scan_title));
        }
        if (this.action == 3) {
            this.tvTitle.setText(getString(R.string.scan_title));
        }
        if (this.action == 1) {
            this.tvTitle.setText(getString(R.string.scan_title));
        }
        if (this.action == 2) {
            this.tvTitle.setText(getString(R.string.scan_title));
        }
        if (this.action == 4) {
            this.tvTitle.setText(getString(R.string.scan_title));
        }
        this.bottomTips = (TextView) findViewById(R.id.bottom_tips);
        this.bottomTips.getBackground().setAlpha(100);
        this.bottomTips.setText(getString(R.string.antifakeTips));
        this.viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only action 1 opens TeachActivity before closing; actions 0, 2, 3 and 4 simply
                // finish, and any other value does nothing.
                if (1 == MipcaActivityCapture.this.action) {
                    Intent intent = new Intent(MipcaActivityCapture.this, TeachActivity.class);
                    MipcaActivityCapture.this.startActivity(intent);
                    MipcaActivityCapture.this.finish();
                }
                if (MipcaActivityCapture.this.action == 0) {
                    MipcaActivityCapture.this.finish();
                }
                if (2 == MipcaActivityCapture.this.action) {
                    MipcaActivityCapture.this.finish();
                }
                if (3 == MipcaActivityCapture.this.action) {
                    MipcaActivityCapture.this.finish();
                }
                if (4 == MipcaActivityCapture.this.action) {
                    MipcaActivityCapture.this.finish();
                }
            }
        });
        this.topOrders = (TextView) findViewById(R.id.top_tips);
        this.topOrders.setText(getString(R.string.closeMouth));
        this.topOrders.setVisibility(View.VISIBLE);
        WakeLockUtil.getInstance().keepCreenWake(this.cx);
        AppManager.getInstance().addActivity(this);
        // Sound IDs are assigned in load order starting at 1, so the two loads here make "close"
        // ID 1 and "open" ID 2. Those are the IDs passed to play() in onStart and onOrderPublish.
        this.soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
        this.soundPool.load(this, R.raw.close, 1);
        this.soundPool.load(this, R.raw.open, 2);
    }

    private void closeMedia() {
        // Stops the frames going to onPreviewFrame, so the engine gets no more input once a
        // verdict is in.
        this.myCamera.stopPreview();
        this.myCamera.lock();
    }

    public ViewfinderView getViewfinderView() {
        return this.viewfinderView;
    }

    public void drawViewfinder() {
        this.viewfinderView.drawViewfinder();
    }

    @Override
    protected void onResume() {
        super.onResume();
        WakeLockUtil.getInstance().keepCreenWake(this.cx);
    }

    private void initUI() {
        this.surfaceView = (CameraSurfaceView) findViewById(R.id.camera_surfaceview);
    }

    // Has to run after doOpenCamera in onStart, because it fetches the opened device and sets this
    // activity as its preview callback.
    private void initViewParams() {
        ViewGroup.LayoutParams params = this.surfaceView.getLayoutParams();
        Point p = DisplayUtil.getScreenMetrics(this);
        params.width = p.x;
        params.height = p.y;
        // The surface is stretched to the full screen size reported by DisplayUtil.
        this.previewRate = DisplayUtil.getScreenRate(this);
        this.surfaceView.setLayoutParams(params);
        this.myCamera = CameraInterface.getInstance().getCameraDevice();
        this.myCamera.setPreviewCallback(this);
        CameraManager.init(this.cx);
    }

    @Override
    public void onBackPressed() {
        if (1 == this.action) {
            Intent intent = new Intent(this, TeachActivity.class);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    // Every exit path, including onPause, onDestroy and the result methods, ends here, which stops
    // and releases the engine and the sound pool.
    @Override
    public void finish() {
        super.finish();
        this.faceProduction.stop();
        this.faceProduction.destroy();
        this.faceProduction.unRegistListener(this);
        this.soundPool.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Restores automatic brightness that onPreviewFrame may have turned off; leaving the
        // screen in any way also ends it.
        BrightnessTools.startAutoBrightness(this);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        CameraInterface.getInstance().doOpenCamera(null, 1);
        initViewParams();
        this.soundPool.load(this, R.raw.close, 1);
        // Plays sound ID 1, the "close" clip loaded first in onCreate.
        this.streamID = this.soundPool.play(1, 1.0f, 1.0f, 1, 0, 1.0f);
        // Lets onPreviewFrame start passing frames to the engine.
        this.canHandView = true;
        this.faceProduction = FaceProductionIndustory.createFaceProduction(FaceProductionIndustory.FACE_ANTIFAKE);
        this.faceProduction.registListener(this);
        // The engine is rebuilt on each onStart and its listener is registered before start(), so
        // no callback is lost.
        this.faceProduction.initFaceEngine(this.cx, 2, 10, 13, 0.0f, 0.0f, 0.0f, 0.0f);
        this.faceProduction.start();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        int width = size.width;
        int height = size.height;
        int sum = 0;
        boolean isAutoBrightness = false;
        int yp = 0;
        // Average luma of the frame; raise screen brightness when the scene is dark
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int y = (data[yp] & 255) - 16;
                if (y < 0) {
                    y = 0;
                }
                sum += y;
                yp++;
            }
        }
        // Example: a frame whose luma bytes all equal 70 gives 54 per pixel and an average of 54,
        // which is at most 60. Automatic mode is then switched off if it was on, and the screen
        // goes to full brightness 255 so the face is lit.
        if (sum / (width * height) <= 60) {
            isAutoBrightness = BrightnessTools.isAutoBrightness(getContentResolver());
            if (isAutoBrightness) {
                BrightnessTools.stopAutoBrightness(this);
            }
            BrightnessTools.setBrightness(this, 255);
        }
        if (this.canHandView) {
            // faceState is false until onOrderPublish sets it, so the engine learns whether the
            // open-mouth prompt has been given.
            this.faceProduction.handle(data, camera, this.faceState);
        }
    }

    // Writes bs to filePath without overwriting. It returns false for a null path or when opening
    // or writing fails, and true once the bytes are written and the stream closed.
    public static boolean saveByteArrayToFile(String filePath, byte[] bs) {
        String newFileName;
        boolean flag = false;
        if (filePath != null) {
            int count = 0;
            File file;
            // Example: if "a.jpg" and "a.jpg1" exist, the loop tries "a.jpg1", then "a.jpg2", and
            // writes to the first name that does not exist.
            for (file = new File(filePath); file.exists(); file = new File(newFileName)) {
                count++;
                newFileName = filePath + count;
            }
            file.getParentFile().mkdirs();
            try {
                FileOutputStream fs = new FileOutputStream(file);
                try {
                    fs.write(bs);
                } finally {
                    fs.close();
                }
                flag = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return flag;
    }

    @Override
    public void onOrderPublish(int order) {
        this.soundPool.load(this, R.raw.open, 2);
        this.soundPool.play(2, 1.0f, 1.0f, 1, 0, 1.0f);
        Log.i("authdebug", "orderPublish");
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                MipcaActivityCapture.this.resultHandler.sendEmptyMessage(1);
            }
        };
        // After 3000 ms the task posts message 1, one of the two signals ResultHandler waits for
        // before showing a non-fake result.
        this.timer.schedule(task, 3000L);
        this.faceState = true;
        this.topOrders.setVisibility(View.VISIBLE);
        this.topOrders.setText(getString(R.string.openMouth));
        this.topOrders.setTextColor(getResources().getColor(R.color.green));
        this.bottomTips.setText(getString(R.string.faceVerifyTips));
    }

    @Override
    public void onNoOrderPublished(int order) {
    }

    @Override
    public void onErrorImage(Bitmap errorBitmap, int errorCode) {
    }

    // Reached only through ResultHandler. A fake verdict adds one to the tally and opens
    // ActivityIndex with flag 0 and no pass_flag. Otherwise the stored face is encoded and
    // uploaded.
    public void displayResult() {
        if (this.isFakeBody) {
            this.failFlag++;
            Intent intent = new Intent(this, ActivityIndex.class);
            intent.putExtra("flag", 0);
            intent.putExtra("failFlag", this.failFlag);
            intent.putExtra("user_id", user_id);
            intent.putExtra("id_no", id_no);
            intent.putExtra("jsessionid", jsessionid);
            intent.putExtra("url", url);
            startActivity(intent);
            finish();
            return;
        }
        try {
            // Uses the bitmap that onFaceVerify stored. If the encoding throws IOException, the
            // stack trace is printed and no upload starts.
            this.base64Str = Base64Util.encodeBase64(tempBitmap);
            uploadPhoto();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFaceVerify(Bitmap faceBitmap) {
        // copy() makes a new mutable ARGB_8888 bitmap, so the stored face does not share pixels
        // with the engine's bitmap.
        tempBitmap = faceBitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    @Override
    public void onTerminate(int errorCode) {
    }

    // Starts verification only when the given code is 0; any other code does nothing.
    public void faceVerify(int code) {
        if (code == 0) {
            faceVerify();
        }
    }

    public void uploadPhoto() {
        HashMap<String, String> map = new HashMap<>();
        map.put("user_id", String.valueOf(user_id));
        map.put("img_type", "3");
        map.put("img_data", this.base64Str);
        map.put("fromMobile", "1");
        map.put("jsessionid", jsessionid);
        System.out.println("上传照片！");
        // The request runs on a new background thread with the encoded image, user id and session.
        new Thread(new UploadPhotoRequest(this, map)).start();
    }

    public void faceVerify() {
        HashMap<String, String> map = new HashMap<>();
        map.put("user_id", String.valueOf(user_id));
        map.put("jsessionid", jsessionid);
        map.put("compare_kind", "0");
        // The reply is handled by FaceVerifyAction, which can call faceVerify() again on code -14
        // or doActivity() on code 0.
        new Thread(new FaceVerifyRequest(this, map)).start();
    }

    // Opens the result page with flag 1 and the pass_flag that FaceVerifyAction stored, along with
    // the current tally, then closes this screen.
    public void doActivity() {
        Intent intent = new Intent(this, ActivityIndex.class);
        intent.putExtra("flag", 1);
        intent.putExtra("pass_flag", pass_flag);
        intent.putExtra("failFlag", this.failFlag);
        intent.putExtra("user_id", user_id);
        intent.putExtra("id_no", id_no);
        intent.putExtra("jsessionid", jsessionid);
        intent.putExtra("url", url);
        startActivity(intent);
        finish();
    }

    public static MipcaActivityCapture getInstance() {
        // Returns the most recently created instance, or null before any onCreate.
        return mActivity;
    }

    @Override
    public void isFakeBody(boolean isFake) {
        this.topOrders.setVisibility(View.GONE);
        this.bottomTips.setText(getString(R.string.scan_text2));
        closeMedia();
        this.isFakeBody = isFake;
        if (isFake) {
            this.resultHandler.sendEmptyMessage(2);
        } else {
            this.resultHandler.sendEmptyMessage(1);
        }
    }

    class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Show the result once both the timer and the liveness check have reported
                    MipcaActivityCapture.this.count++;
                    // Example: the timer's message makes count 1 and the live verdict makes it 2,
                    // so the result is shown once both have arrived, in either order, and count
                    // goes back to 0.
                    if (MipcaActivityCapture.this.count >= 2) {
                        MipcaActivityCapture.this.displayResult();
                        MipcaActivityCapture.this.count = 0;
                    }
                    break;
                case 2:
                    // A fake verdict shows the result without waiting; resetting count means a
                    // timer message that arrives later starts again from 0.
                    MipcaActivityCapture.this.displayResult();
                    MipcaActivityCapture.this.count = 0;
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
