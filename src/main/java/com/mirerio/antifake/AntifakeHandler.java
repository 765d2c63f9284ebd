/*
 * Runs a face liveness check over camera preview frames, driven by one handle() call per frame.
 * handle keeps at most one FaceTask (first engine) in flight and, once startDetect is set, at most
 * one DetectTask (second engine). Both run on the AsyncTask thread pool and report back by posting
 * messages to the Handler. The Handler moves the session along: it delivers the captured bitmap,
 * arms the random delay, scores mouth openness and publishes the verdict. Flags such as startAnti,
 * fakeBody, fakeBodyCal and endAnti are written both by the tasks and by the Handler, and
 * initFaceEngine must run before start.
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
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A two-phase face check on camera preview frames. It first waits for detectController
 * frames with one face and a closed mouth, then after a random 1–2 s delay it runs an open-mouth
 * check. A totalTime timer ends the session either way.
 */
@SuppressLint("HandlerLeak")
public class AntifakeHandler extends FaceEngineObject implements FaceProduction{
	
	/**
	 * FACE_VERIFY, RANDOM_DURATION, BEFORE_ANTI, AFTER_ANTI, EVENT_TIMER and ANTI_FAKE are message
	 * codes for the handler, and RANDOM_DURATION is also the order code passed to onOrderPublish.
	 * FACE_DETECT_FAIL, FAKE_BODY and FACE_DETECT_MULTI are stored in errorEvent and reported
	 * through onErrorImage.
	 */
	public static final int FACE_DETECT = 0;
	public static final int DETECT_SHUT_UP = 1;
	public static final int FACE_VERIFY = 2;
	public static final int RANDOM_DURATION = 3;
	public static final int OPEN_MOUTH_ORDER = 4;
	public static final int BEFORE_ANTI = 5;
	public static final int AFTER_ANTI = 6;
	public static final int EVENT_TIMER = 7;
	public static final int ANTI_FAKE = 9;
	public static final int FACE_DETECT_FAIL = 11;
	public static final int FAKE_BODY = 12;
	public static final int FACE_DETECT_MULTI = 13;
	
	/**
	 * 是否已开始处理。
	 */
	private boolean isStart = false;
	
	/**
	 * FaceEngine 是否初始化成功。
	 */
	private boolean initSuccess = false;
	
	/**
	 * 是否开始活体检测。
	 */
	private boolean startAnti = false;
	/**
	 * Set by BEFORE_ANTI; once true, handle also starts DetectTasks. Only stop clears it.
	 */
	private boolean startDetect = false;
	
	/**
	 * Set by AFTER_ANTI; after that handle ignores frames and the timeout task sends no second
	 * AFTER_ANTI.
	 */
	private boolean endAnti = false;
	/**
	 * Sticky failure flag that any task can raise during a session; when it is true the verdict is
	 * fake.
	 */
	private boolean fakeBody = false;
	/**
	 * Starts true, and only an open-mouth reading in ANTI_FAKE clears it, so a pass needs an
	 * observed open mouth.
	 */
	private boolean fakeBodyCal = true;
	/**
	 * Set once FACE_VERIFY has been delivered, so the timeout then skips onErrorImage.
	 */
	private boolean verifyDone = false;
	
	/**
	 * 计数器。
	 */
	private AtomicInteger controller;
	
	/**
	 * Counts frames where detectFace did not return exactly one face; the error snapshot is taken
	 * when the count equals detectController.
	 */
	private AtomicInteger unDetectedFaceController;
	
	/**
	 * Counts frames with data; a FaceTask is started from an empty mFaceTask only on the first
	 * one.
	 */
	private int threadStartController = 0;
	
	/**
	 * Zero until a check fails; it is sent with tempBitmap on timeout.
	 */
	private int errorEvent = 0;
	
	/**
	 * Last snapshot, fitted to 640×480 and rotated 270°; it is written by FaceTask and recycled in
	 * destroy.
	 */
	private Bitmap tempBitmap = null;
	
	/**
	 * FaceEngine1。
	 */
	private FaceEngine firstEngine;
	
	/**
	 * FaceEngine2。
	 */
	private FaceEngine secondEngine;

	/**
	 * FaceEngine 计时器。
	 */
	private Timer timer;

	/**
	 * FaceEngine 计时器。
	 */
	private Timer randomTimer;
	
	/**
	 *图片宽。
	 */
	private int width;
	
	/**
	 *图片长。
	 */
	private int height;
	
	/**
	 * 上下文。
	 */
	private Context context;
	
	private DetectTask mDetectTask;
	
	private FaceTask mFaceTask;
	
	/**
	 * With 10, the 10th one-face frame (not necessarily consecutive) triggers the closed-mouth
	 * check. The comparison is ==, so it fires only once per session.
	 */
	private int detectController = 10;
	
	/**
	 * Seconds from start until the timeout task runs.
	 */
	private int totalTime = 10;
	
	private float left = 0.0f;
	private float top = 0.0f;
	private float right = 0.0f;
	private float bottom = 0.0f;
	
	/**
	 * 使用Handler传递信息，主要考虑了线程间的通信问题。
	 */
	private Handler handler = new Handler(){
		// Runs on the thread whose looper was current when this handler was created, so listener
		// calls made from here happen on that thread.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FACE_VERIFY:
				notifyListenersOnFaceVerify(tempBitmap);
				verifyDone = true;
				break;
			case RANDOM_DURATION:
				// nextInt(2) gives 0 or 1, so the delay is 1000 ms or 2000 ms.
				int durationSeed = new Random(System.currentTimeMillis()).nextInt(2);
				if(randomTimer != null){
					randomTimer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							handler.sendEmptyMessage(BEFORE_ANTI);
						}
					}, (durationSeed + 1) * 1000);
				}
				break;
			case BEFORE_ANTI:
				// Enables DetectTasks on the second engine and publishes RANDOM_DURATION to the
				// listeners as the order code.
				startDetect = true;
				notifyListenersOnOrderPublish(RANDOM_DURATION);
				break;
			case AFTER_ANTI:
				startAnti = false;
				endAnti = true;
				// The session passes only when no failure was flagged and an open mouth was seen,
				// for example fakeBody false with fakeBodyCal false gives setFakeBody(false).
				if(!fakeBody && !fakeBodyCal){
					OrderHelper.getInstance().setFakeBody(false);
					System.out.println("过了");
				}else{
					OrderHelper.getInstance().setFakeBody(true);
				}
				
				notifyListenersIsFakeBody(OrderHelper.getInstance().isFakeBody());
				// A cancelled Timer cannot be reused, which is why start creates new ones.
				cancelTimers();
				break;
			case EVENT_TIMER:
				if(timer != null){
					timer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							// This runs on the Timer thread, so onErrorImage and
							// onNoOrderPublished reach listeners there, while the verdict is
							// posted to the handler.
							if(!verifyDone){
								notifyListenersOnErrorImage(tempBitmap, errorEvent);
							}
							if(!endAnti){
								// A code of 0 is reported when the open-mouth phase never began
								// before the timeout.
								if(!startAnti)
									notifyListenersOnNoOrderPublished(0);
								handler.sendEmptyMessage(AFTER_ANTI);
							}
						}
					}, totalTime * 1000);
				}
				break;
			case ANTI_FAKE:
				// Readings that arrive while startAnti is false are dropped; msg.obj holds the
				// boxed float the task posted.
				if(startAnti){
					float mouth = (float) msg.obj;
					if(!fakeBody){
						System.out.println("mouth:" + mouth);
						// The first open reading ends the session; a closed reading sets
						// fakeBodyCal back to true.
						if(OrderHelper.getInstance().isOpen(mouth)){
							fakeBodyCal = false;
							handler.sendEmptyMessage(AFTER_ANTI);
						}else{
							fakeBodyCal = true;
						}
					}
				}
				break;
				
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Package-private, so instances come from FaceProductionIndustory.
	 */
	AntifakeHandler(){
		
	}
	
	@Override
	public void registListener(OnFaceEngineListener faceEngineListener) {
		registFaceEngineListener(faceEngineListener);
	}
	
	@Override
	public void initFaceEngine(final Context context, int type, int detectController, int totalTime, float left, float top, float right, float bottom) {
		if(context == null){
			throw new NullPointerException("context or camera is null");
		}
		
		this.context = context;
		
		OrderHelper.getInstance().setLivingController(type);
		
		firstEngine = FaceEngineHelper.getInstance().getFirstEngine();
		
		secondEngine = FaceEngineHelper.getInstance().getSecondEngine();
		
		initSuccess = true;
		
		this.totalTime = totalTime;
		
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		
		this.detectController = detectController;
	}
	
	@Override
	public void start(){
		
		if(!initSuccess){
			throw new IllegalAccessError("init fail");
		}
		isStart = true;
		startAnti = false;
		endAnti = false;
		controller = new AtomicInteger(0);
		threadStartController = 0;
		fakeBody = false;
		fakeBodyCal = true;
		verifyDone = false;
		errorEvent = 0;
		unDetectedFaceController = new AtomicInteger(0);
		// Cancels the previous session's timers before replacing them.
		cancelTimers();
		timer = new Timer();
		randomTimer = new Timer();

		//计时，totalTime 秒后自动结束
		handler.sendEmptyMessage(EVENT_TIMER);
	}
	
	@Override
	public void handle(byte[] data, Camera camera, boolean isStartAnti){
		
		this.startAnti = isStartAnti;
		
		if(!isStart){
			return;
		}
		
		if(endAnti){
			return;
		}
		
		// A null frame or camera ends the session with DATA_ERROR, and frames are ignored until
		// start runs again.
		if(data == null || camera == null){
			notifyListenersOnTerminate(FaceEngineConstants.DATA_ERROR);
			isStart = false;
			return;
		}
		
		// The preview size is re-read on each frame into the shared width and height, which the
		// tasks read when they run.
		Camera.Parameters p = camera.getParameters(); 
		Camera.Size size = p.getPreviewSize(); 
		width = size.width;
		height = size.height;
		
		if(data != null){
			threadStartController ++;
			
			// One FaceTask at a time: while it is RUNNING the frame is dropped, after FINISHED
			// this frame starts a new task, and a PENDING task is cancelled.
			if(mFaceTask != null){
				
				switch (mFaceTask.getStatus()) {
				case PENDING://待机
					mFaceTask.cancel(false);
					break;
				case RUNNING:
					break;
				case FINISHED:
					mFaceTask = new FaceTask(data, firstEngine);
					mFaceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					break;
				default:
					break;
				}
			}else if(threadStartController == 1){
				mFaceTask = new FaceTask(data, firstEngine);
				mFaceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			
			if(mDetectTask != null){
				switch (mDetectTask.getStatus()) {
				case PENDING://待机
					mDetectTask.cancel(false);
					break;
				case RUNNING:
					break;
				case FINISHED:
					mDetectTask = new DetectTask(data, secondEngine);
					mDetectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					break;
				default:
					break;
				}
			}else if(startDetect){
				mDetectTask = new DetectTask(data, secondEngine);
				mDetectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	
	/**
	 * 关闭FaceEngine。
	 */
	public void stop(){
		// Clearing initSuccess makes start throw until initFaceEngine runs again; totalTime and
		// detectController go back to 10.
		isStart = false;
		initSuccess = false;
		cancelTimers();
		// Cleared, so a timeout or open-mouth delay still queued finds no timer to schedule on.
		timer = null;
		randomTimer = null;
		startAnti = false;
		startDetect = false;
		endAnti = false;
		fakeBody = false;
		fakeBodyCal = true;
		verifyDone = false;
		threadStartController = 0;
		errorEvent = 0;
		
		totalTime = 10;
		detectController = 10;
	}
	
	/**
	 * destroy：不能继续使用FaceEngine对象。
	 * 需要重新初始化FaceEngine.
	 */
	public void destroy() {
		// The engine references become null, so a later task throws its NullPointerException in
		// the background.
		OrderHelper.getInstance().clearOrderHelper();
		this.firstEngine = null;
		this.secondEngine = null;
		if(tempBitmap != null)
			tempBitmap.recycle();
	}

	/**
	 * Cancels both timers but keeps their references; stop clears the references itself.
	 */
	private void cancelTimers() {
		if(timer != null)
			timer.cancel();
		if(randomTimer != null)
			randomTimer.cancel();
	}

	@Override
	public void unRegistListener(OnFaceEngineListener onFaceEngineListener) {
		unregistBusListener(onFaceEngineListener);
	}
	/**
	 * Processes one frame off the main thread using the first engine, and either scores the first
	 * phase or sends open-mouth readings.
	 */
	private class FaceTask extends AsyncTask<Void, Void, Void>{
		private FaceEngine engine;
		private byte[] mData;
		
		FaceTask(byte[] data, FaceEngine engine){
			this.mData = data;
			this.engine = engine;
		}
		@Override
		protected Void doInBackground(Void... params) {
			if(engine == null){
				throw new NullPointerException("Need a free faceengine!");
			}
			if(mData.length != 0){
				// Keeps only the luma plane of NV21 and rotates it 90° into a height×width buffer.
				// For 640×480 that is 307200 bytes.
				byte[] rotateYUV = new byte[width * height];
				int k = 0;
				for(int i = width - 1; i >= 0; i--){
					for(int j = 0; j < height; j++){
						rotateYUV[k ++] = mData[width*j+i];
					}
				}
				// The rotated buffer is height wide and width tall, for example 480×640 for a
				// 640×480 preview.
				int w = height;
				int h = width;
				
				// In the open-mouth phase, each one-face frame with a non-negative score is posted
				// as ANTI_FAKE, while no face, several faces or a negative score raises fakeBody.
				if(startAnti){
					FaceEngine.DetectionResult rect = engine.new DetectionResult();
					int detect = engine.detectFace(rotateYUV, w, h, rect);
					if(detect == 1){
						float mouth = engine.checkMouthCloseByRect(rotateYUV, w, h, rect);
						System.out.println("mouth:" + System.currentTimeMillis());
						if(mouth >= 0){
							Message msg = new Message();
							msg.what = ANTI_FAKE;
							msg.obj = mouth;
							handler.sendMessage(msg);
						}else{
							fakeBody = true;
						}
					}else{
						fakeBody = true;
					}
					
				}else{
					FaceEngine.DetectionResult rect = engine.new DetectionResult();
					int detect = engine.detectFace(rotateYUV, w, h, rect);
					
					if(detect == 1){
						// The count also includes frames seen before the snapshot, and it is not
						// reset within the session.
						controller.incrementAndGet();
						if(controller.get() == detectController){
							float mouth = engine.checkMouthCloseByRect(rotateYUV, w, h, rect);
							
							if(mouth >= 0){
								
								// The snapshot is taken before judging the mouth, so tempBitmap
								// holds this frame whether it passes or fails.
								YuvImage yuvimage = new YuvImage(
										mData,
										ImageFormat.NV21,
										width,
										height,
										null);
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								// The whole frame is scaled down to fit 640×480. The shared
								// width/height fields are left as handle read them, for the other
								// task's rotation.
								yuvimage.compressToJpeg(new Rect(0, 0, width, height), 100, baos);// JPG图片的质量[0-100],100最高
								byte[] jdata = baos.toByteArray();
								Bitmap bitmap = BitmapFactory.decodeByteArray(jdata, 0, jdata.length);
								bitmap = ImageUtil.getFitBitmap(bitmap, 640, 480);
								
								Bitmap bmp = ImageUtil.getRotateBitmap(bitmap, 270f);
								
								tempBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
								bmp.recycle();
								
								// A closed mouth delivers the snapshot through FACE_VERIFY;
								// otherwise the frame is marked FAKE_BODY.
								if(OrderHelper.getInstance().isClose(mouth)){

									Message msg = new Message();
									msg.what = FACE_VERIFY;
									handler.sendMessage(msg);
								}else{
									errorEvent = FAKE_BODY;
									fakeBody = true;
								}
							}else{
								errorEvent = FACE_DETECT_FAIL;
								fakeBody = true;
							}
							
							// RANDOM_DURATION is sent whether this check passed or not, so the
							// delayed open-mouth phase always follows.
							Message msg = new Message();
							msg.what = RANDOM_DURATION;
							handler.sendMessage(msg);
						}
					}else{
						unDetectedFaceController.incrementAndGet();
						// errorEvent is FACE_DETECT_FAIL for zero faces and FACE_DETECT_MULTI for
						// more than one.
						if(unDetectedFaceController.get() == detectController){
							if(detect < 1)
								errorEvent = FACE_DETECT_FAIL;
							if(detect > 1)
								errorEvent = FACE_DETECT_MULTI;
							
							YuvImage yuvimage = new YuvImage(
									mData,
									ImageFormat.NV21,
									width,
									height,
									null);
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							yuvimage.compressToJpeg(new Rect(0, 0, width, height), 100, baos);// JPG图片的质量[0-100],100最高
							byte[] jdata = baos.toByteArray();
							Bitmap bitmap = BitmapFactory.decodeByteArray(jdata, 0, jdata.length);
							bitmap = ImageUtil.getFitBitmap(bitmap, 640, 480);
							
							Bitmap bmp = ImageUtil.getRotateBitmap(bitmap, 270f);
							
							tempBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
							bmp.recycle();
						}
					}
				}
			}
			return null;
		}
	}
	
	
	/**
	 * In the second phase, checks each frame on the second engine, and any count other than
	 * exactly one face raises fakeBody.
	 */
	private class DetectTask extends AsyncTask<Void, Void, Void>{
		private FaceEngine engine;
		private byte[] mData;
		
		DetectTask(byte[] data, FaceEngine engine){
			this.mData = data;
			this.engine = engine;
		}
		@Override
		protected Void doInBackground(Void... params) {
			if(engine == null){
				throw new NullPointerException("Need a free faceengine!");
			}
			if(mData.length != 0){
				byte[] rotateYUV = new byte[width * height];
				int k = 0;
				for(int i = width - 1; i >= 0; i--){
					for(int j = 0; j < height; j++){
						rotateYUV[k ++] = mData[width*j+i];
					}
				}
				int w = height;
				int h = width;
				
				FaceEngine.DetectionResult rect = engine.new DetectionResult();
				int detect = engine.detectFace(rotateYUV, w, h, rect);
				System.out.println("facecount:" + detect);
				if(detect != 1){
					fakeBody = true;
				}
			}
			return null;
		}
	}

}
