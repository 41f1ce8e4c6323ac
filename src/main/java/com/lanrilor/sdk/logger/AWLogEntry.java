/*
 * Holds one captured log call, with its level, tag, message, optional Throwable and creation time,
 * and renders it as a logcat-style text line for the log files.
 */
package com.lanrilor.sdk.logger;

import android.os.Process;
import android.util.Log;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;

public class AWLogEntry
{
    private String mTag = "LanriLor";
    private long mTimeStamp = 0;
    private int mLevel = Log.DEBUG;
    private String mLogString = null;
    private Throwable mLogThrowable = null;

    public AWLogEntry(int level, String tag, String logString)
    {
        // The time is taken here, so a line written in a later batch still shows when the call was
        // made.
        mTimeStamp = System.currentTimeMillis();
        mTag = tag;
        mLevel = level;
        mLogString = logString;
        mLogThrowable = null;
    }

    public AWLogEntry(int level, String tag, String logString, Throwable logThrowable)
    {
        mTimeStamp = System.currentTimeMillis();
        mTag = tag;
        mLevel = level;
        mLogString = logString;
        mLogThrowable = logThrowable;
    }
    
    /**
     * Yields "MM-dd HH:mm:ss.SSS: L/tag(pid): message" and a newline, where DEBUG and any unlisted
     * level print as D. The pid is read at formatting time. A Throwable adds one bracketed line of
     * its stack frames, without its class or message.
     */
    @Override
    public String toString()
    {
        StringBuilder mStringBuilder = new StringBuilder();
        String logLevelStr = "D";

        switch(mLevel)
        {
           case Log.INFO: logLevelStr = "I";
               break;
           case Log.ERROR: logLevelStr = "E";
               break;
           case Log.ASSERT: logLevelStr = "A";
               break;
           case Log.VERBOSE: logLevelStr = "V";
               break;
           case Log.WARN: logLevelStr = "W";
               break;
           default: logLevelStr = "D";
               break;
        }
        
        mStringBuilder.append(MessageFormat.format("{0,date,MM-dd} {0,time,HH:mm:ss.SSS}: ", new Date(mTimeStamp)));      
        mStringBuilder.append(logLevelStr).append("/");
        mStringBuilder.append(mTag).append("(");
        mStringBuilder.append(Process.myPid()).append("): ");
        mStringBuilder.append(mLogString).append("\n");
        
        if (mLogThrowable != null)
        {
            mStringBuilder.append(Arrays.toString(mLogThrowable.getStackTrace())).append("\n");
        }

        return mStringBuilder.toString();
    }

    public int getLevel()
    {
        return mLevel;
    }
}
