package com.lanrilor.sdk;

/**
 * Thrown by the SDK calls; carries the status code that failed, with its message.
 */
public class LanriLorSDKException extends Exception {
    private final SDKStatusCode mErrorCode;

    public LanriLorSDKException(SDKStatusCode errorCode) {
        super(errorCode.getStatusMessage());
        mErrorCode = errorCode;
    }

    public SDKStatusCode getErrorCode() {
        return mErrorCode;
    }
}
