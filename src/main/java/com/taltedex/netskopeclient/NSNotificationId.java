package com.taltedex.netskopeclient;

/**
 * Notification id class having all notification id used by client.
 *
 */
final class NSNotificationId {

    // Notification id when app is blocked.
    public static final int BLOCK_APP_NOTIFICATION_ID   = 0;
    // Notification id when vpn consent box appears.
    public static final int SHOW_VPN_BOX_NOTIFICATION_ID   = 1;
    // Notification id when certificate install box appears.
    public static final int SHOW_CERT_INSTALL_BOX_NOTIFICATION_ID   = 2;

}
