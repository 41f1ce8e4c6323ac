/*
 * Integer result codes: 0 is success, positive values are specific failures, and -1 is a general
 * error.
 */
package com.taltedex.netskopeclient;

final class NSStatus {
    public static final int NS_SUCCESS = 0;
    public static final int NS_EXTERNAL_MEDIA_NA = 1;
    public static final int NS_CONFIG_DOWNLOAD_FAILED = 2;
    public static final int NS_GENERATE_LOG_BUNDLE_FAILED = 3;
    public static final int NS_ERROR = -1;
}
