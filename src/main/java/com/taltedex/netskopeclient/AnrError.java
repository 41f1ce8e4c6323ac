package com.taltedex.netskopeclient;

import android.os.Looper;

/**
 * What AnrMonitor reports: the main thread's stack at the time it was found blocked.
 */
public class AnrError extends Error {
    private final long mDuration;

    private AnrError(long duration) {
        super("Application Not Responding: main thread blocked for " + duration + " ms");
        mDuration = duration;
    }

    /**
     * Captures the main thread's current stack as this error's stack trace.
     */
    static AnrError processMainThread(long duration) {
        AnrError error = new AnrError(duration);
        error.setStackTrace(Looper.getMainLooper().getThread().getStackTrace());
        return error;
    }

    public long getDuration() {
        return mDuration;
    }
}
