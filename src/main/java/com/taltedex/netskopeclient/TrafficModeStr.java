/*
 * Display labels for the traffic modes; each label pairs by name with an integer code in
 * `TrafficMode`.
 */
package com.taltedex.netskopeclient;

final class TrafficModeStr {
    public static final String TRAFFIC_MODE_UNKNOWN_STR = "Unknown";
    public static final String TRAFFIC_MODE_NONE_STR = "None";
    public static final String TRAFFIC_MODE_CLOUD_STR = "Cloud Apps Only";
    public static final String TRAFFIC_MODE_WEB_STR = "Web Traffic";
    public static final String TRAFFIC_MODE_FIREWALL_STR = "All Traffic";
};
