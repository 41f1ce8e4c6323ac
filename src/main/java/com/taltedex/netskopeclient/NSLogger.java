/*
 * Sends each message first to a native logger through nativeWriteLog with its level. It falls back
 * to android.util.Log under the tag "NS Client" only when that call fails, including an
 * UnsatisfiedLinkError when the native library is not loaded. m_LogLevel gates only the debug and
 * info fallbacks. Warn, error and wtf fallbacks always print, and native calls are never filtered
 * here.
 */
package com.taltedex.netskopeclient;

import android.util.Log;

/** 
 * This class implements the logging capability.
 * 
 */
public class NSLogger {
    static native void nativeWriteLog(int level, String str);

    public final static String NS_LOG_TAG = "NS Client";
    /**
     * Lower numbers are more severe. A fallback message passes when m_LogLevel is at least its
     * level, so setLogLevel(LOG_LEVEL_INFO) drops debug fallbacks but keeps info.
     */
    public final static int LOG_LEVEL_CRITICAL = 1;
    public final static int LOG_LEVEL_ERROR = 2;
    public final static int LOG_LEVEL_WARN = 3;
    public final static int LOG_LEVEL_INFO = 4;
    public final static int LOG_LEVEL_DEBUG = 5;
    private static int m_LogLevel = LOG_LEVEL_DEBUG;

    public static int getLogLevel() {
        return m_LogLevel;
    }
    
    public static void setLogLevel(int logLevel) {
        m_LogLevel = logLevel;
    }
    
    public static void d(String str) {
    		try {
    			n_d(str);
    		}
    		catch (UnsatisfiedLinkError | Exception except) {
        		if (m_LogLevel >= LOG_LEVEL_DEBUG)
        			Log.d(NS_LOG_TAG, str);
    		}
    }

    public static void i(String str) {
		try {
			n_i(str);
		}
		catch (UnsatisfiedLinkError | Exception except) {
	    	if (m_LogLevel >= LOG_LEVEL_INFO)
	    		Log.i(NS_LOG_TAG, str);
		}
    }
    
    /**
     * Unlike i, this also writes to Log.i whenever the threshold allows, even after the native
     * call succeeded.
     */
    public static void ii(String str) {
    	try {
    		n_i(str);
    	}
		catch (UnsatisfiedLinkError | Exception except) {	
		}
    	if (m_LogLevel >= LOG_LEVEL_INFO)
    		Log.i(NS_LOG_TAG, str);
    }

    public static void w(String str) {
		try {
			n_w(str);
		}
		catch (UnsatisfiedLinkError | Exception except) {
			Log.w(NS_LOG_TAG, str);
		}
    }

    public static void e(String str) {
		try {
			n_e(str);
		}
		catch (UnsatisfiedLinkError | Exception except) {
    		Log.e(NS_LOG_TAG, str);
		}
    }

    public static void wtf(String str) {
    	try {
    		n_wtf(str);
    	}
		catch (UnsatisfiedLinkError | Exception except) {
    		Log.wtf(NS_LOG_TAG, str);
		}
    }

    public static void n_d(String str) {
        nativeWriteLog(LOG_LEVEL_DEBUG, str);
    }
    
    public static void n_i(String str) {
        nativeWriteLog(LOG_LEVEL_INFO, str);
    }

    public static void n_e(String str) {
        nativeWriteLog(LOG_LEVEL_ERROR, str);
    }

    public static void n_w(String str) {
        nativeWriteLog(LOG_LEVEL_WARN, str);
    }
    
    public static void n_wtf(String str) {
        nativeWriteLog(LOG_LEVEL_CRITICAL, str);
    }
}
