package com.lanrilor.sdk;

/**
 * Outcomes of the SSO session checks in SDKManager.
 */
public enum SsoSessionReturnCode {
    SUCCESS,
    FAIL,
    SSO_MODE_DISABLED,
    AUTH_IN_PROGRESS,
    BROKER_APP_NOT_AVAILABLE,
    BROKER_APP_NOT_ENROLLED
}
