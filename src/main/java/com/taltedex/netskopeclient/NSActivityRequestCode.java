package com.taltedex.netskopeclient;

/**
 * class contains the enumeration of Request Code for activity results.
 */
final class NSActivityRequestCode {
    /**
     * Each value must stay distinct so activity results can be routed to the right request.
     */
    public static final int VPNSERVICE_REQUEST_CODE = 1;
    public static final int CERT_INSTALL_REQUEST_CODE = 2;
    public static final int VPNSERVICE_REQUEST_CODE_USER_INITIATED = 3;
    public static final int SAVE_LOG_FILE = 4;
    public static final int NOTIFICATION_PERMISSION_REQUEST = 5;
}
