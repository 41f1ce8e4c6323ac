/*
 * Runs a watchdog thread that detects when the main thread stops processing messages. Each cycle
 * it posts a runnable to the main looper that clears _tick, then sleeps for the timeout. If _tick
 * is still non-zero on waking, the main thread has not run that runnable in time, so a main-thread
 * error is built and its stack trace is logged through the static ANR listener. _reported
 * suppresses repeat reports until the main thread runs the ticker again.
 */
package com.taltedex.netskopeclient;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class AnrMonitor extends Thread {
    static final String module = "AnrMonitor";

    private static final int DEFAULT_ANR_TIMEOUT =  5000; // 5 seconds

    private final Handler _uiHandler = new Handler(Looper.getMainLooper());
    private int _timeoutInterval = 0;
    private volatile long _tick = 0;
    private volatile boolean _reported = false;
    public interface AnrListener { void onAppNotResponding(AnrError error); }
    public interface InterruptionListener { void onInterrupted(InterruptedException exception); }

    private final Runnable _ticker = new Runnable() {
        @Override
        public void run() {
            _tick = 0;
            _reported = false;
        }
    };

    private static final AnrListener _anrListener = new AnrListener() {
        @Override
        public void onAppNotResponding(AnrError error) {
            NSLogger.e("ANR detected: "+ getStackTrace(error));
            Log.e(module, "ANR detected: "+ getStackTrace(error));
        }
    };

    public static String getStackTrace(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    private static final InterruptionListener _interruptionListener = new InterruptionListener() {
        @Override
        public void onInterrupted(InterruptedException exception) {
            NSLogger.i("AnrMonitor Interrupted: "+exception.getMessage());
        }
    };

    public AnrMonitor() {
        this(DEFAULT_ANR_TIMEOUT);
    }

    public AnrMonitor(int timeoutInterval) {
        _timeoutInterval = timeoutInterval;
    }

    @Override
    public void run() {
        long interval = _timeoutInterval;
        while (!isInterrupted()) {
            // A new post is made only after the previous ticker has run. While the main thread
            // stays blocked, _tick keeps growing by the interval (5000, 10000, 15000 ms), and that
            // running total is what is handed to AnrError.processMainThread.
            boolean needPost = (_tick == 0);
            _tick += interval;
            if (needPost) {
                _uiHandler.post(_ticker);
            }

            try {
                Thread.sleep(interval);
            } catch (final InterruptedException e) {
                // An interrupt ends the monitoring loop for good; it is only logged.
                _interruptionListener.onInterrupted(e);
                break;
            }

            if (_tick != 0 && !_reported) {
                AnrError e = AnrError.processMainThread(_tick);
                _anrListener.onAppNotResponding(e);
                interval = _timeoutInterval;
                _reported = true;
            }
        }
    }
}
