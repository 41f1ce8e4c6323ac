package com.lanrilor.sdk.logger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKManager;

/**
 * Timed logging on the agent's request: logs at the asked level into the timed log for a period,
 * then uploads the logs to the agent and ends timed logging.
 */
public class TimedLogHandler {
    private final Context mContext;

    private TimedLogHandler(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * @param period minutes to log for before the upload
     * @param level  the lowest android.util.Log level written to the timed log
     */
    public static TimedLogHandler getTimedLogHandler(Context context, int period, int level) {
        TimedLogHandler handler = new TimedLogHandler(context);
        AWLog.getInstance(context);
        AWLogCollection.createTimedWriter(level);
        new Handler(Looper.getMainLooper()).postDelayed(() -> new Thread(handler::upload).start(),
                period * 60_000L);
        return handler;
    }

    private void upload() {
        try {
            SDKManager.init(mContext).uploadApplicationLogs();
        } catch (LanriLorSDKException e) {
            Log.e("LanriLorSDK", "timed log upload failed", e);
        }
        AWLog.setTimedLogging(false);
    }
}
