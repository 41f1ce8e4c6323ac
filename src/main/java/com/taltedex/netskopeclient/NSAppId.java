package com.taltedex.netskopeclient;

import java.util.UUID;

/**
 * Unique ID of this app instance, randomly generated when the class is loaded.
 */
final class NSAppId {
    //use UUID.randomUUID().toString() to random generate an UUID.
    public static String NSUniqueID = UUID.randomUUID().toString();
}
