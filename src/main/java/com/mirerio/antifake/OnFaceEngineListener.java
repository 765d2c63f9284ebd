package com.mirerio.antifake;

import android.graphics.Bitmap;

/**
 * FaceEngineListener回调接口。
 */
public interface OnFaceEngineListener {

	
	/**
	 * onOrderPublish。
	 * 
	 * @param  order int 发布的指令 眨眼 / 张嘴.
	 */
	public void onOrderPublish(int order);
	
	/**
	 * onNoOrderPublished。
	 * 
	 * @param  order int 没有发布指令时的代码
	 */
	public void onNoOrderPublished(int order);
	
	/**
	 * onFaceVerify。
	 * 
	 * @param  bitmap Bitmap 检测到人脸时，返回的bitmap。
	 */
	public void onFaceVerify(Bitmap bitmap);
	
	/**
	 * isFakeBody。
	 * 
	 * @param  isFake boolean 当前是否为伪体。
	 */
	public void isFakeBody(boolean isFake);
	
	/**
	 * onTerminate。
	 * 
	 * @param  terminate int 当出现执行异常时，终止人脸比对，并返回错误码。
	 */
	public void onTerminate(int terminate);
	
	/**
	 * onErrorImage。
	 * 
	 * @param  errorImg 错误图片
	 * @param  event 错误事件
	 */
	public void onErrorImage(Bitmap errorImg, int event);
}
