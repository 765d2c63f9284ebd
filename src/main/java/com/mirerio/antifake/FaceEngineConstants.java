/*
 * Error and order codes; handle reports DATA_ERROR through onTerminate when a frame or camera is
 * null.
 */
package com.mirerio.antifake;

public class FaceEngineConstants {

	public static final int INIT_FACEENGINE_FAIL = 1;
	
	public static final int ILLEGAL_IMAGE_SIZE = 2;

	public static final int ORDER_OPEN_MOUTH = 3;
	
	public static final int ORDER_BLINK = 4;
	
	public static final int DATA_ERROR = 5;
}
