/*
 * Keeps the running Application in a static field set in onCreate, so get returns null until the
 * platform has created it; it also holds a main-thread Handler and a SEVERE-level error logger.
 */
package com.evvera.android.utils;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Application of an app that uses this library; its manifest names it.
 */
public class AppContext extends Application {

    private static final Logger logger = Logger.getLogger(AppContext.class.getName());

    private static AppContext instance;

    /**
     * Bound to the main looper, so posted work runs on the main thread whichever thread posts it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AppContext get() {
        return instance;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public static void logError(Throwable t) {
        logger.log(Level.SEVERE, "error: " + t, t);
    }
}
