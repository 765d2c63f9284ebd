/*
 * Holds the listener list and passes each event to every registered listener, on whichever thread
 * calls the notify method. Registration and removal are synchronized, but the notify loops are
 * not, so they rely on the copy-on-write list.
 */
package com.mirerio.antifake;

import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 对象包含FaceEngineListener监听器。
 */
public class FaceEngineObject {
	
	/**
	 * Each notify loop runs over the list as it was when the loop began, so a listener registered
	 * or unregistered meanwhile, on any thread or from a callback, leaves the event to the others.
	 */
	private List<OnFaceEngineListener> onFaceEngineListenerList = new CopyOnWriteArrayList<OnFaceEngineListener>();

	/**
	 * A null listener is rejected, and the contains check keeps duplicates out, so each listener
	 * receives each event once.
	 */
	public synchronized void registFaceEngineListener(OnFaceEngineListener faceEngineListener){
		if(faceEngineListener == null){
			throw new NullPointerException();
		}
		if(!onFaceEngineListenerList.contains(faceEngineListener)){
			onFaceEngineListenerList.add(faceEngineListener);
		}
	}
	
	/**
	 * Removing a listener that was never registered leaves the list unchanged.
	 */
	public synchronized void unregistBusListener(OnFaceEngineListener faceEngineListener){
		onFaceEngineListenerList.remove(faceEngineListener);
	}

	public void notifyListenersOnOrderPublish(int order){
		for (OnFaceEngineListener listener : onFaceEngineListenerList){
			listener.onOrderPublish(order);
		}
	}
	
	public void notifyListenersOnNoOrderPublished(int event){
		for (OnFaceEngineListener listener : onFaceEngineListenerList){
			listener.onNoOrderPublished(event);
		}
	}
	
	public void notifyListenersOnFaceVerify(Bitmap bitmap){
		for (OnFaceEngineListener listener : onFaceEngineListenerList){
			listener.onFaceVerify(bitmap);
		}
	}
	
	public void notifyListenersIsFakeBody(boolean fake){
		for (OnFaceEngineListener listener : onFaceEngineListenerList){
			listener.isFakeBody(fake);
		}
	}
	
	public void notifyListenersOnTerminate(int error){
		for (OnFaceEngineListener listener : onFaceEngineListenerList){
			listener.onTerminate(error);
		}
	}
	
	public void notifyListenersOnErrorImage(Bitmap bitmap, int event){
		for (OnFaceEngineListener listener : onFaceEngineListenerList){
			listener.onErrorImage(bitmap, event);
		}
	}
}
