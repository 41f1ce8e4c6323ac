package com.taltedex.netskopeclient;

/**
 * class contains the enumeration of NSAgenService 's State
 */
final class NSAgentSeviceState {
    /**
     * Distinct state codes for the agent service; compared by value.
     */
    public static final int CONFIG_DOWNLOAD_START = 1;
    public static final int CONFIG_DOWNLOAD_FINISHT = 2;
    public static final int SHOW_VPN_PERMISSION_BOX = 3;
}
