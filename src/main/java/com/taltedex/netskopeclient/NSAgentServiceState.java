package com.taltedex.netskopeclient;

/**
 * class contains the enumeration of NSAgentService's state
 */
final class NSAgentServiceState {
    /**
     * Distinct state codes for the agent service; compared by value.
     */
    public static final int CONFIG_DOWNLOAD_START = 1;
    public static final int CONFIG_DOWNLOAD_FINISHED = 2;
    public static final int SHOW_VPN_PERMISSION_BOX = 3;
}
