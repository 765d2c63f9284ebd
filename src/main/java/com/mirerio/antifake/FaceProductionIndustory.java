/*
 * Picks the handler for a type: FACE_ANTIFAKE gives AntifakeHandler, FACE_WITHOUT_ANTIFAKE gives
 * VerifyHandler, and any other value gives null.
 */
package com.mirerio.antifake;

public class FaceProductionIndustory {

	public static final int FACE_ANTIFAKE = 0;
	public static final int FACE_WITHOUT_ANTIFAKE = 1;
	
	public static FaceProduction createFaceProduction(int type){
		
		if(FACE_ANTIFAKE == type){
			return new AntifakeHandler();
		}else if(FACE_WITHOUT_ANTIFAKE == type){
			return new VerifyHandler();
		}
		
		return null;
	}
	
}
