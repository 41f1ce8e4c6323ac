package com.lanrilor.sdk;

/**
 * <p>
 * The status codes returned by the SDK. A user can call <code>getStatusCode()</code> method for its status code and
 * <code>getStatusMessage()</code> for its string representation. This enum contains user defined status codes for the 
 * different states an application is currently in.
 * </p>
 */

public enum SDKStatusCode {
  
  /** 
   * The Success scenario for the calling application.
   * */
  SDK_RES_SUCCESS(1, ""),

  /**
   * A failure has occurred in the SDK call. 
   * */
  SDK_RES_FAIL(0, ""),

  /**
   * The calling application does not have permission for the specified operation.  
   * */
  SDK_RES_UNAUTHORIZED_ACCESS(-1, "LanriLorSDKException Unauthorized access"),

  /**
   * An unexpected exception occurred with the SDK.
   * */
  SDK_RES_UNEXPECTED_EXCEPTION(-2, "LanriLorSDKException Unexpected exception"),

  /**
   * An Invalid argument was passed to an SDK method.
   * */
  SDK_RES_INVALID_ARGUMENT(-3, "LanriLorSDKException Invalid argument(s)"),

  /**
   * A failure occurred with a web service call made internally by the SDK.
   * */
  SDK_RES_WEB_SERVICE_ERROR(-4, "LanriLorSDKException Web service error"),

  /**
   * The device for which a call has been made is not enrolled.
   */
  SDK_RES_DEVICE_NOT_ENROLLED(-5, "LanriLorSDKException Device not enrolled"),
  
  /**
   * A failure occurred while trying to access the LanriLor MDM service
   */
  SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE(-10, "LanriLorSDKException LanriLor MDM Service Not Available"),
  
  /**
   * An initialization error such as not having a context would cause this type of failure
   */
  SDK_RES_DEVICE_INIT_WITHOUT_CONTEXT(-11, "LanriLorSDKException Initialization Error"),
  /**
   * The numeric codes run 1, 0, -1 to -5, then -10 and -11; valueOf must list each one, or that
   * code comes back as SDK_RES_FAIL.
   */
  ;

  private int mStatusCode;
  private String mStatusMsg;

  /**
   * SDK_RES_SUCCESS and SDK_RES_FAIL carry an empty message, so getStatusMessage gives "" for
   * them, never null.
   */
  private SDKStatusCode(int statusCode, String statusMsg) {
    mStatusCode = statusCode;
    mStatusMsg = statusMsg;
  }

  /**
   * <p>Returns the status code of the enum item.
   * </p>
   * @return the status code of the enum item
   */
  public int getStatusCode() {
    return mStatusCode;
  }

  /**
   * <p>Returns a description of the status code.
   * </p>
   * @return a description of the status code
   */
  public String getStatusMessage() {
    return mStatusMsg;
  }
  
  /**
   * Returns the enum item for the specified status code, or SDK_RES_FAIL for an unknown code.
   * @param statusCode The corresponding status code
   * @return The corresponding enum item
   */
  public static SDKStatusCode valueOf(int statusCode) {
    // Any code not listed, such as -6 or 2, falls through to SDK_RES_FAIL, so a code added to the
    // enum must also get a case here.
    switch(statusCode) {
      case 1:
        return SDK_RES_SUCCESS;
      case 0:
        return SDK_RES_FAIL;
      case -1:
        return SDK_RES_UNAUTHORIZED_ACCESS;
      case -2:
        return SDK_RES_UNEXPECTED_EXCEPTION;
      case -3:
        return SDK_RES_INVALID_ARGUMENT;
      case -4:
        return SDK_RES_WEB_SERVICE_ERROR;
      case -5:
        return SDK_RES_DEVICE_NOT_ENROLLED;
      case -10:
        return SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE;
      case -11:
        return SDK_RES_DEVICE_INIT_WITHOUT_CONTEXT;
    }
    return SDK_RES_FAIL;
  }

}
