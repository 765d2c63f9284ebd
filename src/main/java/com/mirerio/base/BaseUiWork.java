package com.mirerio.base;

import android.content.Context;

/**
 * Work that a request hands to the UI thread with the reply it got; data holds that reply.
 */
public abstract class BaseUiWork {
    protected Object data;

    public BaseUiWork(Object obj) {
        this.data = obj;
    }

    /**
     * Runs on the UI thread; cx is the screen to update.
     */
    public abstract void update(Context cx);
}
