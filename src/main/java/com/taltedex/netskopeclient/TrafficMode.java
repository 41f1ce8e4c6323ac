/*
 * Integer codes for the traffic steering modes, with -1 meaning unknown.
 */
package com.taltedex.netskopeclient;

final class TrafficMode {
    public static final int TRAFFIC_MODE_UNKNOWN = -1;
    public static final int TRAFFIC_MODE_NONE = 0;
    public static final int TRAFFIC_MODE_CLOUD = 1;
    public static final int TRAFFIC_MODE_WEB = 2;
    public static final int TRAFFIC_MODE_FIREWALL = 3;
};
