package com.lanrilor.sdk;

/**
 * This class serves to provide application information such as the credentials used to enroll. 
 */
public final class SecureAppInfo {
	/**
	 * Created on first use inside the synchronized getInstance, so concurrent first calls still
	 * share one object.
	 */
	private static SecureAppInfo sInstance = null;

	// make the constructor private so that this class cannot be
	// instantiated
	private SecureAppInfo() {
	}

	// Get the only object available
	protected static synchronized SecureAppInfo getInstance() {
		if (sInstance == null) {
			sInstance = new SecureAppInfo();
		}

		return sInstance;
	}

	/**
	 * Retrieves the enrollment username of the device
	 * 
	 * @return The device username, or null if the service is not bound
	 * @throws LanriLorSDKException Thrown when the LanriLor service call fails, returns nothing or reports that the
	 *             device is not enrolled.
	 */
	public String getEnrollmentUsername() throws LanriLorSDKException {
		// An unbound service gives null, not an exception, so callers must check for null as well
		// as catch LanriLorSDKException.
		ILanriLorSDKService bindedServiceObject = SDKManager.getLanriLorSDKServiceInstance();
		String username = null;
		if (bindedServiceObject == null) {
			return null;
		}

		try {
			// The service takes a null first argument here; the same holds in every method of this
			// class.
			username = bindedServiceObject.getEnrollmentUsername(null);
		} catch (Exception remoteEx) {
			// Any failure of the service call is reported as the service being unavailable, with
			// the original exception passed along.
			SDKManager.throwAptLanriLorSDKException(remoteEx, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
		}

		if (username == null) {
			SDKManager.throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
		} else if (username.equalsIgnoreCase(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED.getStatusMessage())) {
			SDKManager.throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED);
		}
		return username;
	}

	/**
	 * Retrieves the enrollment password of the device
	 * 
	 * @return The device password, or null if the service is not bound
	 * @throws LanriLorSDKException Thrown when the LanriLor service call fails, returns nothing or reports that the
	 *             device is not enrolled.
	 */
	public String getEnrollmentPassword() throws LanriLorSDKException {
		ILanriLorSDKService bindedServiceObject = SDKManager.getLanriLorSDKServiceInstance();
		String password = null;
		if (bindedServiceObject == null) {
			return null;
		}

		try {
			password = bindedServiceObject.getEnrollmentPassword(null);
		} catch (Exception remoteEx) {
			SDKManager.throwAptLanriLorSDKException(remoteEx, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
		}

		if (password == null) {
			SDKManager.throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
		} else if (password.equalsIgnoreCase(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED.getStatusMessage())) {
			SDKManager.throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED);
		}
		return password;
	}

	/**
	 * Registers the given email address through the LanriLor service
	 * 
	 * @param emailAddress The email address to register
	 * @param forceRegistration Passed on to the service along with the email address
	 * @return The response of the registration request, or null if the service is not bound
	 * @throws LanriLorSDKException Thrown when the LanriLor service call fails, returns nothing or reports that the
	 *             device is not enrolled.
	 */
	public String register(String emailAddress, boolean forceRegistration) throws LanriLorSDKException {
		ILanriLorSDKService bindedServiceObject = SDKManager.getLanriLorSDKServiceInstance();
		String registrationResponse = null;
		if (bindedServiceObject == null) {
			return null;
		}

		try {
			// Same pattern as the other calls: a null reply is unexpected, and the "not enrolled"
			// message text stands for an enrollment failure.
			registrationResponse = bindedServiceObject.register(null, emailAddress, forceRegistration);
		} catch (Exception remoteEx) {
			SDKManager.throwAptLanriLorSDKException(remoteEx, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
		}

		if (registrationResponse == null) {
			SDKManager.throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
		} else if (registrationResponse.equalsIgnoreCase(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED.getStatusMessage())) {
			SDKManager.throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED);
		}
		return registrationResponse;
	}

	/**
	 * Retrieves the user id of the device
	 * 
	 * @return The device user id, or null if the service is not bound
	 * @throws LanriLorSDKException Thrown when the LanriLor service call fails, returns nothing or reports that the
	 *             device is not enrolled.
	 */
	public String getUserID() throws LanriLorSDKException {
		ILanriLorSDKService bindedServiceObject = SDKManager.getLanriLorSDKServiceInstance();
		String userId = null;
		if (bindedServiceObject == null) {
			return null;
		}

		try {
			userId = bindedServiceObject.getUserId(null);
		} catch (Exception remoteEx) {
			SDKManager.throwAptLanriLorSDKException(remoteEx, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
		}

		if (userId == null) {
			SDKManager.throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
		} else if (userId.equalsIgnoreCase(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED.getStatusMessage())) {
			SDKManager.throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED);
		}
		return userId;
	}

}
