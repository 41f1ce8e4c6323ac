/*
 * Tunnel states as plain int constants. Values 0 to 20, except 16, name disconnected states, most
 * with a reason; 16 and 21 are transitions, 22 is connected and 100 is reconnect. toString turns a
 * value into its constant's name.
 */
package com.taltedex.netskopeclient;

final class NSTunnelStatus {
    public static final int NSTUNNEL_DISCONNECTED = 0;
    public static final int NSTUNNEL_DISCONNECTED_BYUSER = 1;
    public static final int NSTUNNEL_DISCONNECTED_BYADMIN = 2;
    public static final int NSTUNNEL_DISCONNECTED_SF = 3;
    public static final int NSTUNNEL_DISCONNECTED_GRE = 4;
    public static final int NSTUNNEL_DISCONNECTED_IPSEC = 5;
    public static final int NSTUNNEL_DISCONNECTED_DPONPREM = 6;
    public static final int NSTUNNEL_DISCONNECTED_EXPRESS = 7;
    public static final int NSTUNNEL_DISCONNECTED_ERROR = 8;
    public static final int NSTUNNEL_DISCONNECTED_ERROR_MODERN_STANDBY = 9;
    public static final int NSTUNNEL_DISCONNECTED_CONFIG_NOTREADY = 10;
    public static final int NSTUNNEL_DISCONNECTED_BYUNINSTALL = 11;
    public static final int NSTUNNEL_DISCONNECTED_BYUSER_DISABLE_NE = 12;
    public static final int NSTUNNEL_DISCONNECTED_BYNETWORKCHANGE = 13;
    public static final int NSTUNNEL_DISCONNECTED_SYSTEM_SHUTDOWN = 14;
    public static final int NSTUNNEL_DISCONNECTED_BYCONFIG_CHANGE = 15;
    /**
     * Sits among the disconnected reasons numerically but is an in-progress state, so a range
     * check like "value <= 20 means disconnected" would wrongly include it.
     */
    public static final int NSTUNNEL_DISCONNECTING = 16;
    public static final int NSTUNNEL_DISCONNECTED_FAIL_CLOSED = 17;
    public static final int NSTUNNEL_DISCONNECTED_ENROLLMENT_TOKEN_ERROR = 18;
    public static final int NSTUNNEL_DISCONNECTED_STEERING_NONE = 19;
    public static final int NSTUNNEL_DISCONNECTED_DRIVER_INIT_ERROR = 20;
    public static final int NSTUNNEL_CONNECTING = 21;
    public static final int NSTUNNEL_CONNECTED = 22;
    /**
     * Set well apart from the 0 to 22 range, so range checks over the other states skip it.
     */
    public static final int NSTUNNEL_RECONNECT = 100;

    /**
     * Returns the constant's name for values with a case. Values 9, 12, 15, 18, 20 and 100 have no
     * case and, like any unknown int, return "Undefined status".
     */
    public static final String toString(final int curTunnelStatus) {
        switch (curTunnelStatus) {
            case NSTUNNEL_DISCONNECTED: return "NSTUNNEL_DISCONNECTED";
            case NSTUNNEL_DISCONNECTED_BYUSER: return "NSTUNNEL_DISCONNECTED_BYUSER";
            case NSTUNNEL_DISCONNECTED_BYADMIN: return "NSTUNNEL_DISCONNECTED_BYADMIN";
            case NSTUNNEL_DISCONNECTED_SF: return "NSTUNNEL_DISCONNECTED_SF";
            case NSTUNNEL_DISCONNECTED_GRE: return "NSTUNNEL_DISCONNECTED_GRE";
            case NSTUNNEL_DISCONNECTED_IPSEC: return "NSTUNNEL_DISCONNECTED_IPSEC";
            case NSTUNNEL_DISCONNECTED_DPONPREM: return "NSTUNNEL_DISCONNECTED_DPONPREM";
            case NSTUNNEL_DISCONNECTED_EXPRESS: return "NSTUNNEL_DISCONNECTED_EXPRESS";
            case NSTUNNEL_DISCONNECTED_ERROR: return "NSTUNNEL_DISCONNECTED_ERROR";
            case NSTUNNEL_DISCONNECTED_CONFIG_NOTREADY: return "NSTUNNEL_DISCONNECTED_CONFIG_NOTREADY";
            case NSTUNNEL_DISCONNECTED_BYUNINSTALL: return "NSTUNNEL_DISCONNECTED_BYUNINSTALL";
            case NSTUNNEL_DISCONNECTED_BYNETWORKCHANGE: return "NSTUNNEL_DISCONNECTED_BYNETWORKCHANGE";
            case NSTUNNEL_DISCONNECTED_SYSTEM_SHUTDOWN: return "NSTUNNEL_DISCONNECTED_SYSTEM_SHUTDOWN";
            case NSTUNNEL_DISCONNECTING: return "NSTUNNEL_DISCONNECTING";
            case NSTUNNEL_DISCONNECTED_FAIL_CLOSED: return "NSTUNNEL_DISCONNECTED_FAIL_CLOSED";
            case NSTUNNEL_DISCONNECTED_STEERING_NONE: return "NSTUNNEL_DISCONNECTED_STEERING_NONE";
            case NSTUNNEL_CONNECTING: return "NSTUNNEL_CONNECTING";
            case NSTUNNEL_CONNECTED: return "NSTUNNEL_CONNECTED";
            default: return "Undefined status";
        }
    }
}
