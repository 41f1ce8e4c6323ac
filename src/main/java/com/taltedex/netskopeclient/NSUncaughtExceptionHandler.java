package com.taltedex.netskopeclient;

import android.util.Log;

/**
 * Logs the stack trace but never calls the previous handler, so the default crash handling does
 * not run.
 */
public class NSUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException (Thread thread, Throwable e) {
        logException(thread, e);
    }

    void logException( Thread thread, Throwable e ) {
        e.printStackTrace();
        NSLogger.i("Uncaught Exception: " + Log.getStackTraceString(e));
    }
}
