package com.lanrilor.sdk;

/**
 * The app's part of the diagnostic log: an app registers one by creating its subclass, and
 * sendAppDataForDiagnosticLog sends what it returns to the agent.
 */
public abstract class LoggingUtility {
    private static LoggingUtility sInstance = null;

    protected LoggingUtility() {
        sInstance = this;
    }

    /**
     * @return the registered instance, or null when the app has registered none
     */
    public static LoggingUtility getInstance() {
        return sInstance;
    }

    public abstract String appDataForDiagnosticLogs();
}
