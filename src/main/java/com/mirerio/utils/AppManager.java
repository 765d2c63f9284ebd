/*
 * Keeps one shared stack of activities that screens add themselves to. An activity added twice
 * appears twice, and nothing in this class removes entries.
 */
package com.mirerio.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * Keeps the module's open screens.
 */
public class AppManager {
    private static AppManager instance;
    private final Stack<Activity> activityStack = new Stack<>();

    private AppManager() {
    }

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }
}
