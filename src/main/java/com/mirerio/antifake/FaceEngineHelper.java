package com.mirerio.antifake;

import com.am.fras.FaceEngine;

/**
 * The two face engines: the first for the face and mouth checks, the second for the face count
 * that runs beside them on another thread.
 */
public class FaceEngineHelper {
    private static FaceEngineHelper instance;
    private final FaceEngine firstEngine = new FaceEngine();
    private final FaceEngine secondEngine = new FaceEngine();

    private FaceEngineHelper() {
    }

    /**
     * Synchronized so two threads asking first still share one helper and one pair of engines.
     */
    public static synchronized FaceEngineHelper getInstance() {
        if (instance == null) {
            instance = new FaceEngineHelper();
        }
        return instance;
    }

    public FaceEngine getFirstEngine() {
        return firstEngine;
    }

    public FaceEngine getSecondEngine() {
        return secondEngine;
    }
}
