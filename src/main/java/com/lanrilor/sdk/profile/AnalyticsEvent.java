package com.lanrilor.sdk.profile;

/**
 * One key/value analytics event and when it happened (epoch milliseconds).
 */
public class AnalyticsEvent {
    private String analyticsKey;
    private String analyticsValue;
    private long date;

    public AnalyticsEvent(String key, String value) {
        analyticsKey = key;
        analyticsValue = value;
        date = System.currentTimeMillis();
    }

    public String getAnalyticsKey() {
        return analyticsKey;
    }

    public String getAnalyticsValue() {
        return analyticsValue;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
