package com.lanrilor.sdk.profile;

/**
 * The agent's logging settings, read from its JSON.
 */
public class LoggingProfile {
    private boolean loggingEnabled;
    private int logLevel;

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public int getLogLevel() {
        return logLevel;
    }
}
