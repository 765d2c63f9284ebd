/*
 * Hands out one shared Utils, created on the first request under the class lock; it holds no
 * state.
 */
package com.mirerio.utils;

public class Utils {
    private static Utils instance;

    private Utils() {
    }

    public static synchronized Utils getInstance() {
        if (instance == null) {
            instance = new Utils();
        }
        return instance;
    }
}
