/*
 * Session contract for face handlers: register listeners, call initFaceEngine, then start, then
 * handle for each preview frame, and finally stop or destroy.
 */
package com.mirerio.antifake;

import android.content.Context;
import android.hardware.Camera;

public interface FaceProduction {
	
	/**
	 * 
	 * 注册listener。
	 * 
	 * @param listener FaceEngineListener listener 接口。
	 */
	public void registListener(OnFaceEngineListener listener);
	
	/**
	 * In AntifakeHandler the second int argument is the number of detect frames and the third is
	 * the session length in seconds.
	 */
	public void initFaceEngine(final Context context, int controller, int detectController, int delayTime, float left, float top, float right, float bottom);
	
	public void start();
	
	public void handle(byte[] data, Camera camera, boolean isStartAnti);
	
	public void stop();
	
	public void destroy();
	
	public void unRegistListener(OnFaceEngineListener listener);

}
