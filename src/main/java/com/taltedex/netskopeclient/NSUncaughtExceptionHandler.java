package com.taltedex.netskopeclient;

import android.util.Log;

/**
 * Logs the stack trace, then hands the exception on to the thread's group, which runs the default
 * crash handling.
 */
public class NSUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException (Thread thread, Throwable e) {
        logException(thread, e);
        thread.getThreadGroup().uncaughtException(thread, e);
    }

    void logException( Thread thread, Throwable e ) {
        e.printStackTrace();
        NSLogger.i("Uncaught Exception: " + Log.getStackTraceString(e));
    }
}
