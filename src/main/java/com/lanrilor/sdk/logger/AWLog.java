/*
 * Static logging front end for the SDK. Each d, i, v, w and e call sends the message to Android's
 * Log when its level passes the threshold, and in every case queues an AWLogEntry in the shared
 * AWLogCollection, which later writes batches to the app's log file. getInstance must first be
 * called with a non-null Context, because it sets the collection and the stored context that the
 * logging methods and getApplicationLogs dereference. startLogging and closeLog put marker lines
 * around a session in the same file, and getApplicationLogs flushes the queue and hands the file
 * out read-only.
 */
package com.lanrilor.sdk.logger;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.lanrilor.sdk.LanriLorSDKConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;

public class AWLog
{
    private final static String LOG_SEPARATOR = "\n#################################################################\n";
    /**
     * Only marks whether a session is open. The logging methods use the other static fields alone,
     * so they keep queuing entries after closeLog clears this.
     */
    private static AWLog sInstance = null;
    private static AWLogCollection sLogCollectionInstance = null;
    private static Context mCtx = null;
    /**
     * Threshold for logcat output only; entries below it are still queued for the file.
     */
    private static int mLevel = Log.DEBUG;
    private static String mTag = "LanriLor";
    private static boolean sTimedLogging = false;
    private static final String DASHES = "-----";
    /**
     * Used only for the session marker lines. It is separate from AWLogCollection.osWriter,
     * although both append to the same file name.
     */
    public static OutputStreamWriter osWriter;

    protected AWLog(Context ctx)
    {
        // Keeping the application context rather than the given one lets this static field outlive
        // an Activity passed as ctx.
        mCtx = ctx.getApplicationContext();
        sLogCollectionInstance = AWLogCollection.getInstance(ctx);
    }

    /**
     * A null ctx drops the current instance and returns null. A non-null ctx creates the instance
     * only the first time, so a later call with another context returns the existing one
     * unchanged.
     */
    public static synchronized AWLog getInstance(Context ctx)
    {
        if (ctx == null)
            sInstance = null;
        else if (sInstance == null)
        {
            sInstance = new AWLog(ctx);
        }
        return sInstance;
    }

    public static boolean hasInstance()
    {
        return sInstance != null;
    }

    /**
     * Only sInstance is reset. mCtx and sLogCollectionInstance stay set, so logging goes on, but
     * getApplicationLogs returns null until getInstance is called again.
     */
    private void clearInstance()
    {
        sInstance = null;
    }

    public static String getTag()
    {
        return mTag;
    }

    public static void setLoggerTag(String tag)
    {
        mTag = tag;
    }

    public static void setLoggerLevel(int level)
    {
        mLevel = level;
    }

    public static boolean isTimedLogging()
    {
        return sTimedLogging;
    }

    public static void setTimedLogging(boolean timedLogging)
    {
        sTimedLogging = timedLogging;
    }

    public static int d(final String msg)
    {
        return d(mTag, msg, null);
    }

    public static int d(final String msg, Throwable tr)
    {
        return d(mTag, msg, tr);
    }

    public static int d(String tag, String msg)
    {
        return d(tag, msg, null);
    }

    /**
     * Shared by all d overloads. A null msg becomes the text "null", logcat gets the message only
     * if DEBUG passes shouldLog, and the entry is queued either way. Returns 0 when logcat output
     * is filtered out, otherwise the value from Log.d.
     */
    public static int d(String tag, String msg, Throwable tr)
    {
        int logStatus = 0;

        if (msg == null)
        {
            msg = "null";
        }

        if(shouldLog(Log.DEBUG))
        {
            logStatus = (tr == null) ? Log.d(tag, msg) : Log.d(tag, msg, tr);
        }
        // Queued regardless of the threshold, so the file can hold lines that logcat never showed.
        sLogCollectionInstance.addLog(new AWLogEntry(Log.DEBUG, tag, msg, tr));
        return logStatus;
    }

    public static int i(final String msg)
    {
        return i(mTag, msg, null);
    }

    public static int i(final String msg, Throwable tr)
    {
        return i(mTag, msg, tr);
    }

    public static int i(String tag, String msg)
    {
        return i(tag, msg, null);
    }

    public static int i(String tag, String msg, Throwable tr)
    {
        int logStatus = 0;

        if (msg == null)
        {
            msg = "null";
        }

        if(shouldLog(Log.INFO))
        {
            logStatus = (tr == null) ? Log.i(tag, msg) : Log.i(tag, msg, tr);
        }
        sLogCollectionInstance.addLog(new AWLogEntry(Log.INFO, tag, msg, tr));
        return logStatus;
    }

    public static int v(final String msg)
    {
        return v(mTag, msg, null);
    }

    public static int v(final String msg, Throwable tr)
    {
        return v(mTag, msg, tr);
    }

    public static int v(String tag, String msg)
    {
        return v(tag, msg, null);
    }

    /**
     * VERBOSE is the lowest Android level, so with the default DEBUG threshold these calls reach
     * only the file.
     */
    public static int v(String tag, String msg, Throwable tr)
    {
        int logStatus = 0;

        if (msg == null)
        {
            msg = "null";
        }

        if(shouldLog(Log.VERBOSE))
        {
            logStatus = (tr == null) ? Log.v(tag, msg) : Log.v(tag, msg, tr);
        }
        sLogCollectionInstance.addLog(new AWLogEntry(Log.VERBOSE, tag, msg, tr));
        return logStatus;
    }

    public static int e(final String msg)
    {
        return e(mTag, msg, null);
    }

    public static int e(final String msg, Throwable tr)
    {
        return e(mTag, msg, tr);
    }

    public static int e(String tag, String msg)
    {
        return e(tag, msg, null);
    }

    public static int e(String tag, String msg, Throwable tr)
    {
        int logStatus = 0;

        if (msg == null)
        {
            msg = "null";
        }

        if(shouldLog(Log.ERROR))
        {
            logStatus = (tr == null) ? Log.e(tag, msg) : Log.e(tag, msg, tr);
        }
        sLogCollectionInstance.addLog(new AWLogEntry(Log.ERROR, tag, msg, tr));
        return logStatus;
    }

    public static int w(final String msg)
    {
        return w(mTag, msg, null);
    }

    public static int w(final String msg, Throwable tr)
    {
        return w(mTag, msg, tr);
    }

    public static int w(String tag, String msg)
    {
        return w(tag, msg, null);
    }

    public static int w(String tag, String msg, Throwable tr)
    {
        int logStatus = 0;

        if (msg == null)
        {
            msg = "null";
        }

        if(shouldLog(Log.WARN))
        {
            logStatus = (tr == null) ? Log.w(tag, msg) : Log.w(tag, msg, tr);
        }
        sLogCollectionInstance.addLog(new AWLogEntry(Log.WARN, tag, msg, tr));
        return logStatus;
    }

    public static void entry(String methodName)
    {
        // For methodName "init" this logs "----- init  entered." with two spaces, because the
        // literal's leading space follows the format's own separator.
        d(String.format("%s %s %s", DASHES, methodName, " entered."));
    }

    public static void exit(String methodName)
    {
        d(String.format("%s %s %s", DASHES, methodName, " exited."));
    }

    /**
     * Android levels rise from VERBOSE (2) to ASSERT (7). With mLevel at DEBUG (3), INFO (4)
     * passes and VERBOSE (2) does not.
     */
    private static boolean shouldLog(int level)
    {
        return level >= mLevel;
    }

    public void startLogging()
    {
        if (AWLog.hasInstance())
        {
            if (osWriter == null)
            {
                try
                {
                    osWriter = new OutputStreamWriter(mCtx.openFileOutput(LanriLorSDKConstants.LOG_FILENAME, Context.MODE_APPEND));
                }
                catch(FileNotFoundException e)
                {
                    Log.e("LanriLorSDK", "Error in creating the Log file!", e);
                }
            }

            try
            {
                // The writer is closed right after the start line, so entries written later go
                // through AWLogCollection's own writer; the next start or close opens it again.
                osWriter.write(LOG_SEPARATOR);
                osWriter.write("Logging started on " + new Date() + "\n");
                osWriter.flush();
                osWriter.close();
                osWriter = null;
            }
            catch (IOException e)
            {
                Log.e("LanriLorSDK", "Error in writing to log file!", e);
            }
        }
        else
        {
            Log.e("LanriLorSDK", "Error in starting to write to log file! Instance is null.");
        }
    }

    /**
     * Hands the queued entries to a background write, appends the finish line and separator, then
     * clears the instance. clearInstance sits outside the try, so it runs even when writing the
     * marker fails.
     */
    public void closeLog()
    {
        if (AWLog.hasInstance())
        {
            try
            {
                // The entries are written by AWLogCollection's background task, so this returns
                // before they are on disk.
                sLogCollectionInstance.clearCache();

                Date dt = new Date();
                if (osWriter == null)
                    osWriter = new OutputStreamWriter(mCtx.openFileOutput(LanriLorSDKConstants.LOG_FILENAME, Context.MODE_APPEND));
                osWriter.write("Logging finished on " + dt);
                osWriter.write(LOG_SEPARATOR);
                osWriter.flush();
                osWriter.close();
                osWriter = null;
            }
            catch (IOException e)
            {
                Log.e("LanriLorSDK", "Error in writing to log file!", e);
            }
            clearInstance();
        }
        else
        {
            Log.e("LanriLorSDK", "Error in closing the log file! Instance is null.");
        }
    }

    /**
     * Picks the timed file when timed logging is on and the plain log file otherwise. It needs
     * mCtx from an earlier getInstance call. Returns null with no open instance, a missing file,
     * or a failure while writing or opening.
     */
    public static ParcelFileDescriptor getApplicationLogs()
    {
        File logFile = null;
        if (!isTimedLogging())
        {
            logFile = new File(mCtx.getFilesDir() + File.separator + LanriLorSDKConstants.LOG_FILENAME);
        }
        else
        {
            logFile = new File(mCtx.getFilesDir() + File.separator + LanriLorSDKConstants.TIMED_LOG_FILENAME);
        }

        Log.i("LanriLorSDK", "Path to the Log file is : " + logFile.getAbsolutePath());

        ParcelFileDescriptor retval = null;

        if (AWLog.hasInstance())
        {
            try
            {
                // Writes the queue on this thread first, so the returned file includes entries
                // that no batch has flushed yet.
                sLogCollectionInstance.writeCachedLogsToFile();

                if (logFile.exists())
                {
                    retval = ParcelFileDescriptor.open(logFile, ParcelFileDescriptor.MODE_READ_ONLY);
                }
                Log.i("LanriLorSDK", "PFD is : " + (retval == null ? "NULL" : "NOT NULL"));
            }
            catch(FileNotFoundException e)
            {
                Log.e("LanriLorSDK", "Error in finding the Log file!", e);
            }
            catch (Exception e)
            {
                Log.e("LanriLorSDK", "Error in writing to the Log file!", e);
            }
        }
        return retval;
    }
}
