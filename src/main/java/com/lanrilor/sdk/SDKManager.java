package com.lanrilor.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.lanrilor.bizlib.model.CertificateDefinition;
import com.lanrilor.sdk.logger.AWLog;
import com.lanrilor.sdk.profile.AnalyticsEventQueue;
import com.lanrilor.sdk.profile.AnchorAppStatus;
import com.lanrilor.sdk.profile.ApplicationProfile;
import com.lanrilor.sdk.profile.IntegratedAuthenticationProfile;
import com.lanrilor.sdk.profile.LoggingProfile;
import com.lanrilor.sdk.profile.PasscodePolicy;
import com.lanrilor.sdk.profile.RestrictionPolicy;
import com.lanrilor.sdk.shareddevice.CheckoutResponse;
import com.lanrilor.sdk.shareddevice.SharedDeviceStatus;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point to the anchor app's SDK service. All state is static, so every SDKManager instance
 * shares one binding, one service proxy and one API version.
 */
public final class SDKManager {

    private static final String TAG = "SDKManager";

    /** Holds the Instance class */
    private static SDKManager sInstance;

    /**
     * Request codes passed to startActivityForResult. LOGIN_PASSCODE_REQUEST is used by
     * validateSSOSession and VALIDATE_AUTHENTICATION_REQUEST by startActivityResolver, so the
     * caller's onActivityResult can tell the two flows apart.
     */
    public static final int SET_PASSCODE_REQUEST = 10;
    public static final int SSO_AUTHENTICATION_REQUEST = 11;
    public static final int LOGIN_PASSCODE_REQUEST = 12;
    public static final int VALIDATE_AUTHENTICATION_REQUEST =13;

    /**
     * Sent as the DIALOG_TYPE extra on both SSO login intents.
     */
    private static final int DIALOG_SDK_AUTHENTICATION = 20;
    private static final String FROM_SDK = "from_SDK";
    /**
     * Implicit action that both SSO flows use to start the anchor app's login screen. The flows
     * check resolveActivity first, so a missing activity gives FAIL or BROKER_APP_NOT_AVAILABLE
     * instead of an exception.
     */
    private static final String DISPLAY_SSO_LOGIN_ACTIVITY = "com.lanrilor.workspace.sso.ui.SSOLoginActivity.action.DISPLAY_SSO_LOGIN_ACTIVITY";
    private static final String DIALOG_TYPE = "dialog_type";
    private static final String FROM_PACKAGE = "PackageName";
    private static final String REQUIRED_AUTHENTICATION_TYPE="authenticationType";
    private static final String VALIDATE_CREDENTIALS="validateCredentialsOnly";
    /**
     * Package-private so the test init overload can set it. A non-null value makes connect()
     * return at once without binding.
     */
    static ILanriLorSDKService sService;
    /**
     * API version reported by the bound service. It is 0 after a disconnect, and the shared device
     * calls require at least 2.
     */
    private static int sVersion;
    private static Context sContext;
    /**
     * Created by connect() before bindService and counted down by onServiceConnected, so connect()
     * can block until the asynchronous bind completes.
     */
    private static CountDownLatch mLatch = null;

    private static ServiceConnection mConnection = new ServiceConnection() {

        // The service is published only after getAPIVersion succeeds. If any call here throws,
        // sService stays null and the latch is not counted down, so connect() waits for its full
        // timeout.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ILanriLorSDKService boundService = ILanriLorSDKService.Stub.asInterface(service);
            try {
                int ver = boundService.getAPIVersion();
                // saveSharedUIDPackageName is only called when the service reports API version 4
                // or higher.
                if(ver > 3) {
                    boundService.saveSharedUIDPackageName(sContext.getPackageName());
                }
                // sService and sVersion are assigned before the latch is released, so the thread
                // waiting in connect() sees both once await returns.
                sService = boundService;
                sVersion = ver;
                if(mLatch != null) {
                    mLatch.countDown();
                }
                Log.i("LanriLorSDK", "Inside onServiceConnected(). Registering the DeathRecipient!!");
                // Registered after publishing the service, so binderDied can read
                // sService.asBinder() to unlink.
                service.linkToDeath(mDeathRecipient, 0);
            } catch (Exception e) {
                Log.e(TAG, "", e);
                Log.e("LanriLorSDK", "Exception during Service Connection");
            }
        }

        // Clears the proxy and resets the version to 0. The shared device APIs then fail their
        // version check until a new connection sets sVersion again.
        public void onServiceDisconnected(ComponentName className) {
            Log.e("LanriLorSDK", "Inside onServiceDisconnected().");
            sService = null;
            sVersion = 0;
        }
    };

    /** Rebinds to the anchor service when its process dies. */
    private static IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {

        // The recipient is unlinked first so it is not left registered on the dead binder before
        // the rebind. A rebind failure is only logged, because this callback cannot throw to a
        // caller.
        @Override
        public void binderDied() {
            Log.i("LanriLorSDK", "Inside DeathRecipient.binderDied(). Binder process is killed!! De-Registering the DeathRecipient!!");
            if (sService != null)
                sService.asBinder().unlinkToDeath(mDeathRecipient, 0);
            try {
                Log.i("LanriLorSDK", "Inside DeathRecipient.binderDied(). Called 'connect' to try and bind again!!");
                connect();
            } catch (LanriLorSDKException e) {
                Log.e("LanriLorSDK", "Exception when trying to bind again in binderDied() callback!!!" + e);
            }
        }
    };

    /**
     * Instances are created only through getInstance and getLanriLorSDKServiceInstance.
     */
    private SDKManager() {}

    /**
     * Initialize the SDK Service connection
     * <p>
     * Binds this application to the SDK service of the installed anchor app and returns
     * the SDKManager instance.
     * 
     * Throws LanriLorSDKException with correct error code indicating the actual error
     * @throws LanriLorSDKException
     * @see SDKStatusCode
     */
    public static synchronized SDKManager init(final Context context) throws LanriLorSDKException {
        // The context is stored before connect(), because connect() throws
        // SDK_RES_DEVICE_INIT_WITHOUT_CONTEXT when sContext is null.
        sContext = context;
        connect();
        // getInstance throws SDK_RES_UNEXPECTED_EXCEPTION if sService is still null after
        // connect() returns.
        return getInstance();
    }

    /**
     * Presets the service so that connect() inside init skips package lookup and binding. Checked
     * exceptions are rethrown unchecked, which keeps this overload free of throws clauses.
     */
    static SDKManager init(final Context context, ILanriLorSDKService testService) {
        sService = testService;
        try {
            return init(context);
        } catch (LanriLorSDKException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * De-Initialize the SDK Service connection.
     * Caller should clear all the Application Context
     * @return <code>true</code> if succeeded, <code>false</code> otherwise
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    public static boolean deinit() throws LanriLorSDKException {
        // Unlinks the death recipient and unbinds only when a context and a service are both
        // present. An unlink or unbind error is logged and does not stop the reset. sVersion is
        // not cleared here.
        synchronized (SDKManager.class) {
            if (sContext != null && sService != null) {
                try {
                    sService.asBinder().unlinkToDeath(mDeathRecipient, 0);
                    sContext.unbindService(mConnection);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }
            sContext = null;
            sService = null;
            sInstance = null;
        }
        // Always returns true, so refreshBinding always goes on to init.
        return true;
    }

    /**
     * Open the connection with the Service if not open already.
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    private static synchronized void connect() throws LanriLorSDKException {
        // Every public call goes through here, so calls made before init, or after deinit cleared
        // the context, fail with this status code.
        if (sContext == null) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_INIT_WITHOUT_CONTEXT);
        }
		
		// This is the fast path for every API call once a service proxy exists.
		if (sService != null) {
			return;
		}

        // The latch must exist before bindService, because onServiceConnected may run before await
        // is reached.
        mLatch = new CountDownLatch(1);

        // Check if Anchor app is installed. If yes, bind to it
        String packageName = getBindingPackageName();
        // An empty or null package means none of the known anchor apps is installed.
        if(packageName == null || packageName.isEmpty()) {
            Log.e("LanriLorSDK", "Error in retrieving the AnchorApp. Binding Failed!!");
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        // The class comes from resolving the SDK service action and is matched to the package
        // chosen above. A package whose service does not resolve gives no class name.
        String className = getBindingClassnameForPackage(packageName);
        if(className == null || className.isEmpty()) {
            Log.e("LanriLorSDK", "Error in retrieving the Classname for binding. Binding Failed!!");
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        Intent i = new Intent().setComponent(new ComponentName(packageName, className));
        boolean bound;
        try {
            // With BIND_AUTO_CREATE the anchor service is started if it is not already running. A
            // SecurityException is treated like a failed bind, so both report
            // SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE.
            bound = sContext.bindService(i, mConnection,
                    Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.e("LanriLorSDK", "This application does not have permission to bind to AnchorSDK Service.");
            bound = false;
        }

        if(!bound) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        } else {
            try {
                // Waits at most 30000 ms, which is 30 seconds, for onServiceConnected. The latch
                // is cleared afterwards so that a later callback does not count down a stale
                // latch. This is a synchronized method, so other SDKManager calls block for the
                // same time.
                mLatch.await(30000, TimeUnit.MILLISECONDS);
                mLatch = null;
            } catch (Exception e) {
                // An interrupted wait is reported as service not available.
                throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
            }
        }
    }

    /**
     * Queries the SDK service class name for the given package name
     *
     * @param packageName
     * @return the service class name, or null if none matches
     */
    private static String getBindingClassnameForPackage(String packageName){
        // Lists every installed service that handles the SDK service action and returns the first
        // one whose package matches. The comparison ignores case.
        PackageManager mgr = sContext.getPackageManager();
        Intent mIntent = new Intent( "com.lanrilor.sdk.ILanriLorSDKService");
        List<ResolveInfo> resolveInfo = mgr.queryIntentServices(mIntent,
                PackageManager.GET_SERVICES);

        if (resolveInfo != null && !resolveInfo.isEmpty()) {
            for (ResolveInfo info : resolveInfo) {
                Log.v("LanriLorSDK", "Found Anchor package : " + info.serviceInfo.packageName);
                if(packageName.equalsIgnoreCase(info.serviceInfo.packageName)) {
                    Log.d("LanriLorSDK", "Anchor package matches the bindingPackageName.");
                    return info.serviceInfo.name;
                }
            }
        } else {
            Log.e("LanriLorSDK", "resolveInfo is null or empty! No Anchor package found!!");
        }
        return null;
    }

    /**
     * Return the package name of the first installed anchor app to bind to
     * @return String package name
     */
    private static String getBindingPackageName() {
        //Check which anchor app is installed
        for (int i = 0; i < LanriLorSDKConstants.ANCHOR_APP_PACKAGES.length; i++) {
            try {
                PackageInfo packageInfo = sContext.getPackageManager().getPackageInfo(
                        LanriLorSDKConstants.ANCHOR_APP_PACKAGES[i], PackageManager.GET_ACTIVITIES);
                if (packageInfo != null) {
                    Log.i("LanriLorSDK", LanriLorSDKConstants.ANCHOR_APP_PACKAGE_NAMES[i] + " is installed. Returning " +
                            LanriLorSDKConstants.ANCHOR_APP_PACKAGE_NAMES[i] + " as the Binding Package");
                    return LanriLorSDKConstants.ANCHOR_APP_PACKAGES[i];
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "", e);
                String message = LanriLorSDKConstants.ANCHOR_APP_PACKAGE_NAMES[i] + " is not installed on device.";
                if(i != LanriLorSDKConstants.ANCHOR_APP_PACKAGES.length - 1) {
                    message += " Searching for " + LanriLorSDKConstants.ANCHOR_APP_PACKAGE_NAMES[i + 1] + " now";
                }
                Log.i("LanriLorSDK", message);
            }
        }
        Log.i("LanriLorSDK", "Agent and Workspace, neither is installed. Returning null as the binding Package");
        return null;
    }


    /**
     * Same checks as getInstance, but it returns the raw service proxy for classes in this
     * package. It also creates the singleton as a side effect.
     */
    protected synchronized static ILanriLorSDKService getLanriLorSDKServiceInstance() throws LanriLorSDKException {
        if(sContext == null || sService == null) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        }

        if (sInstance == null) {
            sInstance = new SDKManager();
        }
        return sService;
    }

    /**
     * Gets the SDKManager instance
     * 
     * @return SDKManager
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    private synchronized static SDKManager getInstance() throws LanriLorSDKException {
        // A null service here means init did not finish a successful bind.
        if(sContext == null || sService == null) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        }

        if (sInstance == null) {
            sInstance = new SDKManager();
        }
        return sInstance;
    }
    
    /**
     * API to refresh the Service binding. Caller should call this method rarely
     * and only when required. All current changes to the bound service will be
     * removed.
     * 
     * @param context
     *            the context
     * @return SDKManager new instance
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    public synchronized static SDKManager refreshBinding(Context context) throws LanriLorSDKException {
    	// Unbinds and clears all state, then binds again with the new context. Because deinit
    	// always returns true, the null return is never reached.
    	if(deinit()) {
    		return init(context);
    	}
    	return null;
    }


    /**
     * Throw apt LanriLorSDK exception for checked exceptions and internal errors
     * 
     * @param statusCode
     *            the status code
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    protected static void throwAptLanriLorSDKException(final SDKStatusCode statusCode) throws LanriLorSDKException {
        // Only non-positive status codes are errors
        if (statusCode.getStatusCode() <= 0) {
            Log.e("LanriLorSDK", statusCode.getStatusMessage());
            throw new LanriLorSDKException(statusCode);
        }
    }

    /**
     * Throw apt LanriLorSDK exception. This is generic and ensure to catch all cases
     * 
     * @param e
     *            the exception
     * @param statusCode
     *            the status code
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    protected static void throwAptLanriLorSDKException(final Exception e, final SDKStatusCode statusCode)
            throws LanriLorSDKException {
        // Logs the cause and then applies the same rule as the one-argument form, so the cause is
        // not attached to the thrown exception.
        Log.e(TAG, "", e);
        throwAptLanriLorSDKException(statusCode);
    }

    /**
     * A version that is not above SDK_RES_FAIL, such as the 0 left by a disconnect, is reported as
     * an unexpected exception.
     */
    public int getAPIVersion() throws LanriLorSDKException {
        connect();

        int ver = sVersion;
        if(sVersion > SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            ver = sVersion;
        } else {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        }
        return ver;
    }

    /**
     * Gets the device unique identifier.
     *
     * @return device id
     * @throws LanriLorSDKException the air watch sdk exception
     */
    public String getDeviceUid() throws LanriLorSDKException {
        connect();

        String duid = null;
        try {
            duid = sService.getDeviceUid();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        // Something went wrong
        if(duid == null) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        }
        return duid;
    }

    /**
     * Checks if the application has permission to query and share data with other applications.
     *
     * @return 'true' if the application can call the SDKManager functions 'false' otherwise
     * @throws LanriLorSDKException the air watch sdk exception
     */
    public boolean hasAPIPermission() throws LanriLorSDKException {
        connect();

        // A remote failure throws, so false here always comes from the service.
        boolean hasAPIPermission = false;
        try {
            hasAPIPermission = sService.hasAPIPermission();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        return hasAPIPermission;
    }

    /**
     * Checks if the device is enrolled already.
     * 
     * @return <code>true</code> if enrolled, <code>false</code> otherwise
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    public boolean isEnrolled() throws LanriLorSDKException {
        connect();

        // The default is FAIL, so if the remote call throws, the value left for the later checks
        // does not raise a second status exception.
        int enrolled = SDKStatusCode.SDK_RES_FAIL.getStatusCode();
        try {
            enrolled = sService.isEnrolled();
            if (enrolled == SDKStatusCode.SDK_RES_SUCCESS.getStatusCode()) {
                return true;
            } else if (enrolled == SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if (enrolled < SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            // Requires SDKStatusCode.valueOf to know the returned code. A negative code outside
            // the enum would fail here instead of being reported as a status.
            throwAptLanriLorSDKException(SDKStatusCode.valueOf(enrolled));
        }

        return false;
    }

    /**
     * Returns the server name to which the device is enrolled.
     * 
     * @return server name
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    public String getServerName() throws LanriLorSDKException {
        connect();

        String server = null;
        try {
            server = sService.getServerName();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        // Something went wrong
        if(server == null) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        } else if(server.equalsIgnoreCase(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED.getStatusMessage())) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED);
        }
        return server;
    }

    /**
     * Returns the group id for this enrolled device.
     * 
     * @return group id
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    public String getGroupId() throws LanriLorSDKException {
        connect();

        String groupId = null;
        try {
            groupId = sService.getGroupId();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        // Something went wrong
        if(groupId == null) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        } else if(groupId.equalsIgnoreCase(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED.getStatusMessage())) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED);
        }
        return groupId;
    }

    /**
     * Returns the authentication type reported by the anchor app.
     * 
     * @return authentication type
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    public int getAuthenticationType() throws LanriLorSDKException {
        connect();

        int authenticationType = SDKStatusCode.SDK_RES_FAIL.getStatusCode();
        try {
            authenticationType = sService.getAuthenticationType();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if (authenticationType < SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.valueOf(authenticationType));
        }

        return authenticationType;
    }

    /**
     * Authenticates the entered username and password.
     * 
     * @param username
     *            the username entered.
     * @param password
     *            the password entered.
     * @return <code>true</code> if the entered credentials are valid, <code>false</code>
     *         otherwise.
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    public boolean authenticateUser(final String username, final String password) throws LanriLorSDKException {
        connect();

        int authenticated = SDKStatusCode.SDK_RES_FAIL.getStatusCode();
        try {
            authenticated = sService.authenticateUser(username, password);
            if (authenticated == SDKStatusCode.SDK_RES_SUCCESS.getStatusCode()) {
                return true;
            } else if (authenticated == SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if (authenticated < SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.valueOf(authenticated));
        }

        return false;
    }

    /**
     * Gets the passcode policy of user account.
     * 
     * @return the passcode policy
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    public PasscodePolicy getPasscodePolicy() throws LanriLorSDKException {
        connect();

        String passcodepolicyJSon = null;
        PasscodePolicy passcodepolicy = null;

        try {
            passcodepolicyJSon = sService.getPasscodePolicy();
            passcodepolicy = new Gson().fromJson(passcodepolicyJSon, PasscodePolicy.class);
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        // Gson returns null for null or empty JSON, so both cases end up here as an unexpected
        // exception.
        if (passcodepolicy == null) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        }

        return passcodepolicy;
    }

    /**
     * Creates the new passcode if all the passcode policy are satisfied.
     * 
     * @param passcode
     *            the new passcode to be set.
     * @return <code>true</code> if the sdk process is success, <code>false</code> otherwise.
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    public boolean setPasscode(final String passcode) throws LanriLorSDKException {
        connect();

        int setPasscode = SDKStatusCode.SDK_RES_FAIL.getStatusCode();
        try {
            setPasscode = sService.setPasscode(passcode);
            if (setPasscode == SDKStatusCode.SDK_RES_SUCCESS.getStatusCode()) {
                return true;
            } else if (setPasscode == SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if (setPasscode < SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.valueOf(setPasscode));
        }

        return false;
    }

    /**
     * Validate the passcode entered.
     * 
     * @param passcode
     *            the input passcode.
     * @return <code>true</code> if the input passcode is matched, <code>false</code>
     *         otherwise.
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    public boolean validatePasscode(final String passcode) throws LanriLorSDKException {
        connect();

        int authPasscode = SDKStatusCode.SDK_RES_FAIL.getStatusCode();
        try {
            authPasscode = sService.validatePasscode(passcode);
            if (authPasscode == SDKStatusCode.SDK_RES_SUCCESS.getStatusCode()) {
                return true;
            } else if (authPasscode == SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if (authPasscode < SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.valueOf(authPasscode));
        }

        return false;
    }

    /**
     * Requests a passcode reset from the anchor app.
     * 
     * @return <code>true</code> if passcode reset is successful, <code>false</code>
     *         otherwise.
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    public boolean resetPasscode() throws LanriLorSDKException {
        connect();

        int resetPasscode = SDKStatusCode.SDK_RES_FAIL.getStatusCode();
        try {
            resetPasscode = sService.resetPasscode();
            if (resetPasscode == SDKStatusCode.SDK_RES_SUCCESS.getStatusCode())
                return true;
            else if (resetPasscode == SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if (resetPasscode < SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.valueOf(resetPasscode));
        }

        return false;
    }

    /**
     * Checks if the device is compliant.
     * 
     * @return <code>true</code>: device is compliant, <code>false</code>
     *         otherwise for any error.
     * @throws LanriLorSDKException
     *             <code>LanriLorSDKException</code>
     */
    public boolean isCompliant() throws LanriLorSDKException {
        connect();

        int status = SDKStatusCode.SDK_RES_FAIL.getStatusCode();
        try {
            status = sService.isCompliant();
            if (status == SDKStatusCode.SDK_RES_SUCCESS.getStatusCode()) {
                return true;
            } else if (status == SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if (status < SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.valueOf(status));
        }

        return false;
    }

    /**
     * Checks if device is compromised
     * 
     * @return <code>true</code> if device is compromised,
     *         <code>false</code> otherwise for any error.
     * @throws LanriLorSDKException
     *             <code>LanriLorSDKException</code>
     */
    public boolean isCompromised() throws LanriLorSDKException {
        connect();

        int status = SDKStatusCode.SDK_RES_FAIL.getStatusCode();
        try {
            status = sService.isCompromised();
            if (status == SDKStatusCode.SDK_RES_SUCCESS.getStatusCode()) {
                return true;
            } else if (status == SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if (status < SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.valueOf(status));
        }

        return false;
    }

    /**
     * Checks if device is enterprise
     * 
     * @return <code>true</code> if device is enterprise,
     *         <code>false</code> otherwise for any error.
     * @throws LanriLorSDKException
     *             <code>LanriLorSDKException</code>
     */
    public boolean isEnterprise() throws LanriLorSDKException {
        connect();

        int status = SDKStatusCode.SDK_RES_FAIL.getStatusCode();
        try {
            status = sService.isEnterprise();
            if (status == SDKStatusCode.SDK_RES_SUCCESS.getStatusCode()) {
                return true;
            } else if (status == SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if (status < SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.valueOf(status));
        }

        return false;
    }

    /**
     * Gets the restriction policy.
     * 
     * @return the restriction policy
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    public RestrictionPolicy getRestrictionPolicy() throws LanriLorSDKException {
        connect();

        String restricPolicyJson = null;
        RestrictionPolicy restricPolicy = null;

        try {
            restricPolicyJson = sService.getRestrictionPolicy();
            if (restricPolicyJson != null) {
                restricPolicy = new Gson().fromJson(restricPolicyJson, RestrictionPolicy.class);
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if (restricPolicy == null || restricPolicyJson == null) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        }

        return restricPolicy;
    }

    /**
     * Gets the application profile.
     * 
     * @return the application profile
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    public ApplicationProfile getApplicationProfile() throws LanriLorSDKException {
        connect();

        String appprofileJson = null;
        ApplicationProfile appprofile = null;

        try {
            appprofileJson = sService.getApplicationProfile();
            if (appprofileJson != null) {
                appprofile = new Gson().fromJson(appprofileJson, ApplicationProfile.class);
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if (appprofile == null || appprofileJson == null) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        }

        return appprofile;
    }

    /**
     * Reports to the server, the current application compliance state.
     * 
     * @param profile
     *            the profile
     * @param fullReport
     *            the full report
     * @return <code>true</code> if the report is send successfully, <code>false</code> otherwise.
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    public boolean reportApplicationProfile(final String profile, final boolean fullReport) throws LanriLorSDKException {
        connect();

        int success = SDKStatusCode.SDK_RES_FAIL.getStatusCode();
        try {
            success = sService.reportApplicationProfile(profile, fullReport);
            if (success == SDKStatusCode.SDK_RES_SUCCESS.getStatusCode()) {
                return true;
            } else if (success == SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if (success < SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.valueOf(success));
        }

        return false;
    }

    /**
     * Report the analytics report to lanrilor server.
     *
     * @param queue
     *            the analytics Queue
     *
     * @return <code>true</code> if the report is send successfully, <code>false</code> otherwise.
     * @throws LanriLorSDKException the air watch sdk exception
     * @see AnalyticsEventQueue
     */
    public boolean reportAnalytics(final AnalyticsEventQueue queue) throws LanriLorSDKException {
        connect();

        int result = SDKStatusCode.SDK_RES_FAIL.getStatusCode();
        try {
            Gson gson = new Gson();
            String jsonAnalytics = gson.toJson(queue);

            result = sService.reportAnalytics(jsonAnalytics);
            if (result == SDKStatusCode.SDK_RES_SUCCESS.getStatusCode()) {
                return true;
            } else if (result == SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if (result < SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.valueOf(result));
        }

        return false;
    }

    /**
     * Checks if to show the Do Not Disturb Check Box
     * 
     * @return <code>true</code> if show the DND Check Box, <code>false</code> otherwise.
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    public boolean isDNDEnabled() throws LanriLorSDKException {
        connect();

        int enabled = SDKStatusCode.SDK_RES_FAIL.getStatusCode();
        try {
            enabled = sService.isDNDEnabled();
            if (enabled == SDKStatusCode.SDK_RES_SUCCESS.getStatusCode()) {
                return true;
            } else if (enabled == SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if (enabled < SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.valueOf(enabled));
        }

        return false;
    }

    /**
     * Gets the Do Not Disturb status
     * 
     * @return <code>true</code> if the Do Not Disturb status is set, <code>false</code> otherwise.
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    public boolean isDNDStatusSet() throws LanriLorSDKException {
        connect();

        int status = SDKStatusCode.SDK_RES_FAIL.getStatusCode();
        try {
            status = sService.getDNDStatus();
            if (status == SDKStatusCode.SDK_RES_SUCCESS.getStatusCode()) {
                return true;
            } else if (status == SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if (status < SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.valueOf(status));
        }

        return false;
    }

    /**
     * Sets the Do Not Disturb status
     * 
     * @param isDNDEnabled
     *            boolean value
     * @return <code>true</code> if set successfully
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    public boolean setDNDStatus(final boolean isDNDEnabled) throws LanriLorSDKException {
        connect();

        int setDNDStatus = SDKStatusCode.SDK_RES_FAIL.getStatusCode();
        try {
            setDNDStatus = sService.setDNDStatus(isDNDEnabled);
            if (setDNDStatus == SDKStatusCode.SDK_RES_SUCCESS.getStatusCode()) {
                return true;
            } else if (setDNDStatus == SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if (setDNDStatus < SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.valueOf(setDNDStatus));
        }

        return false;
    }

    /**
     * Performs the auto enrollment
     *
     * @param groupId
     *          Group Id
     * @param username
     *          Username
     * @param password
     *          Password
     * @param discoveryServiceAddress
     *          Discovery Service Address
     * @return <code>true</code> if the sdk process is success
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    public boolean autoEnroll(final String groupId, final String username, final String password, final String discoveryServiceAddress)
            throws LanriLorSDKException {
		connect();
		
        int autoEnroll = SDKStatusCode.SDK_RES_FAIL.getStatusCode();
		try {
            autoEnroll = sService.autoEnroll(groupId, username, password, discoveryServiceAddress);
            if (autoEnroll == SDKStatusCode.SDK_RES_SUCCESS.getStatusCode()) {
                return true;
            } else if (autoEnroll == SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
		
        if (autoEnroll < SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.valueOf(autoEnroll));
        }
		
        return false;
    }

    /**
     * Performs auto-unenroll
     * @return <code>true</code> if the sdk process is success
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    public boolean autoUnenroll() throws LanriLorSDKException {
        connect();
		
        int autoUnenroll = SDKStatusCode.SDK_RES_FAIL.getStatusCode();
		try {
            autoUnenroll = sService.autoUnenroll();
            if (autoUnenroll == SDKStatusCode.SDK_RES_SUCCESS.getStatusCode()) {
                return true;
            } else if (autoUnenroll == SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
		
        if (autoUnenroll < SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.valueOf(autoUnenroll));
        }
		
        return false;
    }
	
    /**
     * Return the Session status of User
     * 
     * @return true if Session is active
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    public boolean isSSOSessionValid() throws LanriLorSDKException {
        connect();
		
        int sessionStatus = SDKStatusCode.SDK_RES_FAIL.getStatusCode();
		try {
            sessionStatus = sService.isSSOSessionValid();
            if (sessionStatus == SDKStatusCode.SDK_RES_SUCCESS.getStatusCode()) {
                return true;
            } else if (sessionStatus == SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if (sessionStatus < SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.valueOf(sessionStatus));
        }

        return false;
    }

    /**
     * Create SSO Session after App is logged in
     * 
     * @return <code>true</code> if the sdk process is success
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    public boolean createSSOSession() throws LanriLorSDKException {
        connect();
		
        int createSSOSession = SDKStatusCode.SDK_RES_FAIL.getStatusCode();
		try {
            createSSOSession = sService.createSSOSession();
            if (createSSOSession == SDKStatusCode.SDK_RES_SUCCESS.getStatusCode()) {
                return true;
            } else if (createSSOSession == SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
		
        if (createSSOSession < SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.valueOf(createSSOSession));
        }
        return false;
    }

    /**
     * Return SSO Mode status
     * 
     * @return <code>true</code> if SSO is enabled
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    public boolean isSSOEnabled() throws LanriLorSDKException {
        connect();
		
        int ssoStatus = SDKStatusCode.SDK_RES_FAIL.getStatusCode();
		try {
            ssoStatus = sService.isSSOEnabled();
            if (ssoStatus == SDKStatusCode.SDK_RES_SUCCESS.getStatusCode()) {
                return true;
            } else if (ssoStatus == SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
		
        if (ssoStatus < SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.valueOf(ssoStatus));
        }
        return false;
    }

    /**
     * Get the SSO Session Grace Period (in minutes)
     * 
     * @return SSO Grace Period in minutes
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    public int getSSOGracePeriod() throws LanriLorSDKException {
        connect();
		
        int gracePeriod = SDKStatusCode.SDK_RES_FAIL.getStatusCode();
		try {
            gracePeriod = sService.getSSOGracePeriod();
            // Returning inside the try means the checks after the catch only run for negative
            // codes or after a remote failure.
            if (gracePeriod >= SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
                return gracePeriod;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        if (gracePeriod < SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.valueOf(gracePeriod));
        }
        return gracePeriod;
    }
	
    /**
     * Get the SSO Session Remaining Grace Period (in minutes)
     * 
     * @return Remaining SSO Grace Period in minutes
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    public int getSSORemainingGracePeriod() throws LanriLorSDKException {
        connect();
		
        int remainingGracePeriod = SDKStatusCode.SDK_RES_FAIL.getStatusCode();
		try {
            remainingGracePeriod = sService.getSSORemainingGracePeriod();
            if (remainingGracePeriod >= SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
                return remainingGracePeriod;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
		
        if (remainingGracePeriod < SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.valueOf(remainingGracePeriod));
        }
        return remainingGracePeriod;
    }

    /**
     * Return AnchorAppStaus of Anchor App such as version, SSO Mode, Device Enrollment status
     * 
     * @return AnchorAppStaus , <code>AnchorAppStaus</code>
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    public AnchorAppStatus getAnchorAppStatus() throws LanriLorSDKException {
        connect();

        String anchorAppStatusJson = null;
        AnchorAppStatus anchorAppStatus = null;

        try {
            anchorAppStatusJson = sService.getAnchorAppStatus();
            if (anchorAppStatusJson != null) {
                anchorAppStatus = new Gson().fromJson(anchorAppStatusJson, AnchorAppStatus.class);
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if (anchorAppStatus == null || anchorAppStatusJson == null) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        }

        return anchorAppStatus;
    }

    /**
     * Returns the console version that device is enrolled to
     *
     * @throws LanriLorSDKException the air watch sdk exception
     */
    public float getConsoleVersion() throws LanriLorSDKException {
        connect();

        float consoleVersion = 0.0f;
        try {
            consoleVersion = sService.getConsoleVersion();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        // Something went wrong
        if(Float.floatToRawIntBits(consoleVersion) == 0) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        }

        return consoleVersion;
    }


    /**
     * Gets the Integrated Authentication profile.
     * 
     * @return the Integrated Authentication profile
     * @throws LanriLorSDKException
     *             the air watch sdk exception
     */
    public IntegratedAuthenticationProfile getIntegratedAuthenticationProfile() throws LanriLorSDKException {
        connect();

        String integratedAuthenticationProfileJson = null;
        IntegratedAuthenticationProfile integratedAuthenticationProfile = null;

        try {
            integratedAuthenticationProfileJson = sService.getIntegratedAuthenticationProfile();
            if (integratedAuthenticationProfileJson != null) {
                integratedAuthenticationProfile = new Gson().fromJson(integratedAuthenticationProfileJson, IntegratedAuthenticationProfile.class);
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if (integratedAuthenticationProfile == null || integratedAuthenticationProfileJson == null) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        }

        return integratedAuthenticationProfile;
    }
    
    /**
     * Display SSO Login Activity if Session is not valid and get SsoSessionReturnCode
     * 
     * @return SsoSessionReturnCode validate Session
     */
    public static SsoSessionReturnCode validateSSOSession(Activity activity) {
        try {
			connect();
            if (sInstance == null) {
                Log.i("LanriLorSDK", "Instance is NULL. Returning FAIL!");
				return SsoSessionReturnCode.FAIL;
            }
			
            if (!sInstance.isSSOEnabled()) {
                Log.i("LanriLorSDK", "SSO Mode is Disabled. Returning SSO_MODE_DISABLED!!!");
				return SsoSessionReturnCode.SSO_MODE_DISABLED;
            }
			
            // The login screen is launched only when SSO is enabled and the session is not valid.
            if (sInstance.isSSOSessionValid()) {
                Log.i("LanriLorSDK", "Session is valid. Returning SUCCESS!!!");
                return SsoSessionReturnCode.SUCCESS;
            }

            Log.i("LanriLorSDK", "Session is invalid. Showing the App Authentication!!!");
        } catch (LanriLorSDKException e) {
            int errorCode = e.getErrorCode().getStatusCode();
            Log.e("LanriLorSDK", "Caught Exception in validateSSOSession(). Error code : " + errorCode + ". Message is " + e.getMessage(), e);
            if(errorCode == SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE.getStatusCode()) {
                return SsoSessionReturnCode.BROKER_APP_NOT_AVAILABLE;
            } else if(errorCode == SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED.getStatusCode()) {
                return SsoSessionReturnCode.BROKER_APP_NOT_ENROLLED;
            } else if(errorCode == SDKStatusCode.SDK_RES_DEVICE_INIT_WITHOUT_CONTEXT.getStatusCode()) {
                return SsoSessionReturnCode.FAIL;
            }
        }

        try {
            // Confirms the preferred anchor package is installed before building the intent. A
            // null package name from the lookup throws, and the catch reports that as
            // BROKER_APP_NOT_AVAILABLE.
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(getBindingPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                Intent intent = new Intent(DISPLAY_SSO_LOGIN_ACTIVITY);
                intent.putExtra(DIALOG_TYPE, DIALOG_SDK_AUTHENTICATION);
                intent.putExtra(FROM_SDK, true);
                // Tells the login screen which app asked for it.
                intent.putExtra(FROM_PACKAGE, activity.getPackageName());
                return getSsoSessionReturnCode(activity, intent);
            } else {
				Log.i("LanriLorSDK", "Anchor app not found. Returning BROKER_APP_NOT_AVAILABLE!!!");
				return SsoSessionReturnCode.BROKER_APP_NOT_AVAILABLE;
			}
        } catch (Exception e) {
            Log.i("LanriLorSDK", "Caught exception when trying to launch SSOLoginActivity. Returning BROKER_APP_NOT_AVAILABLE!!!", e);
            return SsoSessionReturnCode.BROKER_APP_NOT_AVAILABLE;
        }
    }

    /**
     * Get the SsoSessionReturnCodeAuth In Progress, trying to display SSO Login Activity
     *
     * @param activity         : Activity
     * @param intent        : Intent
     * @return AUTH_IN_PROGRESS(successfully triggered SSO Login activity), else FAIL
     */
    private static SsoSessionReturnCode getSsoSessionReturnCode(Activity activity, Intent intent) {
        // The activity is started only if something resolves the action. AUTH_IN_PROGRESS means
        // the result will arrive later in onActivityResult with LOGIN_PASSCODE_REQUEST.
        try {
            if (activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                activity.startActivityForResult(intent, LOGIN_PASSCODE_REQUEST);
                Log.i("LanriLorSDK", "Starting SSOLoginActivity. Returning AUTH_IN_PROGRESS!!!");
                return SsoSessionReturnCode.AUTH_IN_PROGRESS;
            } else {
                Log.i("LanriLorSDK", "SSOLoginActivity not found. Please check the Anchor App version!!!");
                return SsoSessionReturnCode.FAIL;
            }
        } catch (Exception e) {
            Log.i("LanriLorSDK", "Failed to start SSOLoginActivity. Please check the Anchor App version!!!", e);
        }
        return SsoSessionReturnCode.FAIL;
    }

    /**
     * Validate the SSO Authentication by launching the SSOLoginActivity of the anchor app
     *
     * @param context
     * @param requiredAuthType
     * @return AUTH_IN_PROGRESS if the activity was started, else BROKER_APP_NOT_AVAILABLE
     */
    public static SsoSessionReturnCode validateSSOAuthentication(Context context, int requiredAuthType) {

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(getBindingPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                Intent intent = new Intent(DISPLAY_SSO_LOGIN_ACTIVITY);
                intent.putExtra(DIALOG_TYPE, DIALOG_SDK_AUTHENTICATION);
                intent.putExtra(FROM_SDK, true);
                intent.putExtra(FROM_PACKAGE, context.getPackageName());
                // These extras mark the request as validating credentials only and pass along the
                // required authentication type.
                intent.putExtra(VALIDATE_CREDENTIALS, true);
                intent.putExtra(REQUIRED_AUTHENTICATION_TYPE, requiredAuthType);
                if (startActivityResolver(context, intent)) {
                    return SsoSessionReturnCode.AUTH_IN_PROGRESS;
                }
            } else {
                Log.i("LanriLorSDK", "Anchor app not found. Returning BROKER_APP_NOT_AVAILABLE!!!");
            }
        } catch (Exception e) {
            Log.i("LanriLorSDK", "Caught exception when trying to launch SSOLoginActivity. Returning BROKER_APP_NOT_AVAILABLE!!!", e);
        }
        Log.i("LanriLorSDK", "Reached the end of validateSSOAuthentication. Returning BROKER_APP_NOT_AVAILABLE!!!");
        return SsoSessionReturnCode.BROKER_APP_NOT_AVAILABLE;
    }

    /**
     * Resolve the launch of the SSOLoginActivity Activity by either context or activity
     *
     * @param ctx
     * @param intent
     * @return true if the activity was started
     */
    private static boolean startActivityResolver(Context ctx, Intent intent) {
        try {
            if (ctx.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                if (ctx instanceof Activity) {
                    ((Activity) ctx).startActivityForResult(intent, VALIDATE_AUTHENTICATION_REQUEST);
                } else {
                    ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                Log.i("LanriLorSDK", "Starting SSOLoginActivity. Returning AUTH_IN_PROGRESS!!!");
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return false;
    }

    /**
     * Checks out the currently enrolled device.
     *
     * @param userName
     * @param password
     * @return com.lanrilor.sdk.shareddevice.CheckoutResponse object containing the state of check out process.
     * @throws LanriLorSDKException the air watch sdk exception
     */
    public CheckoutResponse checkOutDevice(final String userName, final String password, final String groupId)
            throws LanriLorSDKException {

        connect();

        // A service reporting API version 0 or 1 is rejected before any remote call.
        if(sVersion < 2) {
            // Shared device APIs need service API version 2 or higher
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        }

        String resResponseJson = null;
        CheckoutResponse resCheckoutResponse = null;


        try {
            resResponseJson = sService.checkOutDevice(userName, password, groupId);
            if(resResponseJson != null) {
                resCheckoutResponse = new Gson().fromJson(resResponseJson, CheckoutResponse.class);
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if(resCheckoutResponse == null || resResponseJson == null) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        }
        return resCheckoutResponse;
    }

    /**
     * Checks in the currently enrolled device.
     *
     * @return status of Check In
     * @throws LanriLorSDKException the air watch sdk exception
     */
    public int checkInDevice() throws LanriLorSDKException {
        connect();

        if(sVersion < 2) {
            // Shared device APIs need service API version 2 or higher
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        }

        try {
            return sService.checkInDevice();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        // Reached only when the remote call threw, and that path has already thrown, so the -100
        // return is never delivered.
        throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        return -100;
    }

    /**
     * Gets the current checked out status and information.
     *
     * @return com.lanrilor.sdk.shareddevice.SharedDeviceStatus object containing the status of the device.
     * @throws LanriLorSDKException the air watch sdk exception
     */
    public SharedDeviceStatus getSharedDeviceStatus() throws LanriLorSDKException {
        connect();

        if(sVersion < 2) {
            // Shared device APIs need service API version 2 or higher
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        }

        String resStatusJson = null;
        SharedDeviceStatus resSharedDeviceStatus = null;


        try {
            resStatusJson = sService.getSharedDeviceStatus();
            if(resStatusJson != null) {
                resSharedDeviceStatus = new Gson().fromJson(resStatusJson, SharedDeviceStatus.class);
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if(resSharedDeviceStatus == null || resStatusJson == null) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        }
        return resSharedDeviceStatus;
    }

    /**
     * Sends user acceptance of a EULA.
     *
     * @param userName
     * @param bAcceptEULA user's acceptance
     * @return com.lanrilor.sdk.shareddevice.CheckoutResponse object containing current state of
     * checkout process.
     * @throws LanriLorSDKException the air watch sdk exception
     */
    public CheckoutResponse acceptCheckoutEULA(final String userName, final boolean bAcceptEULA)
            throws LanriLorSDKException {
        connect();

        if(sVersion < 2) {
            // Shared device APIs need service API version 2 or higher
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        }

        String resResponseJson = null;
        CheckoutResponse resCheckoutResponse = null;


        try {
            resResponseJson = sService.acceptCheckoutEULA(userName, bAcceptEULA);
            if(resResponseJson != null) {
                resCheckoutResponse = new Gson().fromJson(resResponseJson, CheckoutResponse.class);
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if(resCheckoutResponse == null || resResponseJson == null) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        }
        return resCheckoutResponse;
    }

    /**
     * Gets the secure app Info.
     *
     * @return the SecureAppInfo instance
     * @throws LanriLorSDKException the air watch sdk exception
     */
    public SecureAppInfo getSecureAppInfo() throws LanriLorSDKException {
        connect();
        // connect() runs only so that this throws the usual binding errors. The result itself does
        // not come from the service.
        return SecureAppInfo.getInstance();
    }

    /**
     * Gets the Session Token.
     *
     * @param channelType the proxy type.
     * @return the session token.
     * @throws LanriLorSDKException the air watch sdk exception
     */
    public String getSessionToken(final ProxyType channelType) throws LanriLorSDKException {
        connect();

        String token = null;
        try {
            token = sService.getSessionToken(channelType.getValue());
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        return token;
    }

    /**
     * Sets the F5 Token
     *
     * @param channelType the proxy type
     * @param f5Token
     * @return the result reported by the anchor app, -1 on failure
     *
     * @throws LanriLorSDKException the air watch sdk exception
     */
    public int setF5SessionToken(final ProxyType channelType, final String f5Token) throws LanriLorSDKException {
        connect();

        // -1 is returned only if the remote call threw without a status exception being raised.
        int value = -1;

        try {
            value = sService.setSessionToken(channelType.getValue(), f5Token);
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        return value;
    }
    
        /**
     * Loads the auth certificate of the given package into a PKCS12 KeyStore.
     *
     * @param appPackageId
     * @return the loaded <code>KeyStore</code>
     */
    public KeyStore getAuthCertificate(String appPackageId) throws LanriLorSDKException {
        connect();

        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("PKCS12");

            CertificateDefinition certificateDefinition = sService.getAuthCertificate(appPackageId);

            byte[] clientPKCS12 = certificateDefinition.getCertificateData();
            InputStream in = new ByteArrayInputStream(clientPKCS12);
            keyStore.load(in, certificateDefinition.getPassword().toCharArray());
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        return keyStore;
    }
    
      /**
     * Gets the Custom Settings which is pushed to SDK from server.
     *
     * @return the Custom Settings.
     * @throws LanriLorSDKException the air watch sdk exception
     */
    public String getCustomSettings() throws LanriLorSDKException {
        connect();

        String CustomSettings = null;
        try {
            CustomSettings = sService.getCustomSettings();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        // Something went wrong
        if (CustomSettings == null) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        }
        return CustomSettings;
    }

    /**
     * Sends a request to the anchor app to trigger an application's enterprise wipe.
     */
    public void requestEnterpriseWipe() throws LanriLorSDKException {
        connect();

        try {
            sService.requestEnterpriseWipe();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
    }

    /**
     * Sends a request to the anchor app to trigger an application's enterprise reset.
     */
    public void requestEnterpriseReset() throws LanriLorSDKException {
        connect();

        try {
            sService.requestEnterpriseReset();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
    }

    /**
     * Registers package name to the anchor to receive the profile installation broadcast.
     *
     * @param packageName
     * @return true if registered
     */
    public boolean registerProfileListener(String packageName) throws LanriLorSDKException {
        connect();

        boolean registered = false;
        try {
            registered = sService.registerProfileListener(packageName);
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        return registered;
    }

    /**
     * Gets the list of JSON representations of profiles given a type
     *
     * @param profileType
     * @return list of profile JSON strings
     * @throws LanriLorSDKException
     */
    public List<String> getProfileJSONByType(String profileType) throws LanriLorSDKException {
        connect();

        List<String> profileListJSON = null;
        try {
            profileListJSON = sService.getProfileGroupJSONByType(profileType);
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        return profileListJSON;
    }

    /**
     * Get the JSON representation of a profile from a UUID
     *
     * @param profileUUID
     * @return profile JSON
     * @throws LanriLorSDKException
     */
    public String getProfileJSONbyUUID(String profileUUID) throws LanriLorSDKException {
        connect();

        String profileJSON = null;
        try {
            profileJSON = sService.getProfileGroupJSONByUUID(profileUUID);
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        return profileJSON;
    }

    /**
     * Sends a factory reset request to the anchor app
     *
     * @throws LanriLorSDKException
     */
    public void requestFactoryReset() throws LanriLorSDKException {
        connect();

        try {
            sService.requestFactoryReset();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
    }

    /**
     * Gets the list of all profile groups from the anchor app
     * @throws LanriLorSDKException
     */
    public List<String> getAllProfileGroups() throws LanriLorSDKException {
        connect();

        List<String> allProfileGroups = null;
        try {
            allProfileGroups = sService.getAllProfiles();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        return allProfileGroups;
    }

    /**
     * Remove the given profile
     * @param profileUUID
     * @throws LanriLorSDKException
     */
    public boolean removeProfileGroup(String profileUUID) throws LanriLorSDKException {
        connect();

        boolean profileRemoved = false;
        try {
            profileRemoved = sService.removeProfile(profileUUID);
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        return profileRemoved;
    }

    /**
     * Reboot device
     * @throws LanriLorSDKException
     */
    public void rebootDevice() throws LanriLorSDKException {
        connect();
        try {
            sService.rebootDevice();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
    }

    /**
     * Gets the ParcelFileDescriptor of the logs file from AWLog
     * then sends the logs to the Anchor app through IPC.
     *
     * @return true if anchor app successfully saved logs, false otherwise
     * @throws LanriLorSDKException
     */
    public boolean uploadApplicationLogs() throws LanriLorSDKException {
        connect();

        int result = SDKStatusCode.SDK_RES_FAIL.getStatusCode();
        try {
            Log.i("LanriLorSDK", "Fetching the application logs");
            ParcelFileDescriptor pfd = AWLog.getApplicationLogs();
            if(pfd == null) {
                Log.i("LanriLorSDK", "pfd is null, returning false");
                return false;
            }

            // Timed logging is switched off before upload, so the logging session ends when its
            // logs are sent.
            if(AWLog.isTimedLogging()) {
                AWLog.setTimedLogging(false);
            }
            result = sService.uploadApplicationLogs(pfd);
            pfd.close();

            String resString = (result == SDKStatusCode.SDK_RES_SUCCESS.getStatusCode()) ?
                    "SUCCESS!!!" : "FAIL!!";
            Log.i("LanriLorSDK", "Result of uploading the application logs to anchor app : " + resString);

            if (result == SDKStatusCode.SDK_RES_SUCCESS.getStatusCode()) {
                return true;
            } else if (result == SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if (result < SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.valueOf(result));
        }

        return false;
    }

    /**
     * Returns the logging profile
     *
     * @return logging settings
     * @throws LanriLorSDKException
     */
    public LoggingProfile getLoggingSettings() throws LanriLorSDKException {
        connect();

        String loggingProfileJson = null;
        LoggingProfile loggingProfile = null;

        try {
            loggingProfileJson = sService.getLoggingSettings();
            if (loggingProfileJson != null) {
                loggingProfile = new Gson().fromJson(loggingProfileJson, LoggingProfile.class);
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if (loggingProfile == null || loggingProfileJson == null) {
            throwAptLanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        }

        return loggingProfile;
    }

    /**
     * Gets the application's data for diagnostic logs from LoggingUtility
     * then sends it to the Anchor app through IPC.
     *
     * @return true if anchor app successfully saved logs, false otherwise
     * @throws LanriLorSDKException
     */
    public boolean sendAppDataForDiagnosticLog() throws LanriLorSDKException {
        connect();

        int result = SDKStatusCode.SDK_RES_FAIL.getStatusCode();

        try {
            Log.i("LanriLorSDK", "Fetching the application data for diagnostic logs");
            // An empty string is sent when no LoggingUtility exists, so the service is still
            // called.
            String appDataLog = "";
            if(LoggingUtility.getInstance() != null) {
                // Get application defined log string.
                appDataLog = LoggingUtility.getInstance().appDataForDiagnosticLogs();
            }
            result = sService.sendAppDataForDiagnosticLog(appDataLog);


            String resString = (result == SDKStatusCode.SDK_RES_SUCCESS.getStatusCode()) ?
                    "SUCCESS!!!" : "FAIL!!";
            Log.i("LanriLorSDK", "Result of sending the application data logs to anchor app : " + resString);

            if (result == SDKStatusCode.SDK_RES_SUCCESS.getStatusCode()) {
                return true;
            } else if (result == SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
                return false;
            }
        } catch (Exception e) {
            // Unlike the other methods, a remote failure here is reported as an unexpected
            // exception, not service not available.
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        }

        if (result < SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.valueOf(result));
        }

        return false;
    }

    /**
     * Returns the last checkin time of the device.
     *
     * @return last checkin time
     * @throws LanriLorSDKException
     */
    public long getDeviceLastCheckinTime() throws LanriLorSDKException {
        connect();

        long lastCheckinTime = SDKStatusCode.SDK_RES_FAIL.getStatusCode();

        try {
            lastCheckinTime = sService.getDeviceLastCheckinTime();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if (lastCheckinTime < SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.valueOf((int)lastCheckinTime));
        }

        return lastCheckinTime;
    }

    /**
     * Verifies if the device WiFi SSID is whitelisted by the network profile
     *
     * @return true if ssid matches otherwise false.
     * @throws LanriLorSDKException
     */
    public boolean isAllowedWiFiSSID() throws LanriLorSDKException {
        connect();

        int status = SDKStatusCode.SDK_RES_FAIL.getStatusCode();
        try {
            status = sService.isAllowedSSID();
            if (status == SDKStatusCode.SDK_RES_SUCCESS.getStatusCode()) {
                return true;
            } else if (status == SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if (status < SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.valueOf(status));
        }

        return false;
    }

    /**
     * This will cause the certificate enrollment process to begin.
     *
     * Upon completion, the results of this operation are returned through the callback that is
     * passed in.
     *
     * @param sdkEasId  The EasId of the SDK app. Required if called by an SDK application
     * @param sdkAppKey  The App key of the SDK app. Required if called by an SDK application
     * @param callback  The callback to be used for relaying the results of certificate enrollment
     * @return  <code>true</code> if the certificates were successfully requested, <code>false</code> otherwise
     */
    public boolean requestCertificates(String sdkEasId, String sdkAppKey, ICertificateReceiverCallback callback)
            throws LanriLorSDKException {
        // The request and its later callback are handled by CertificateRequestResolver. Only the
        // returned status is mapped here.
        connect();

        int status = SDKStatusCode.SDK_RES_FAIL.getStatusCode();
        try {
            CertificateRequestResolver requestResolver = new CertificateRequestResolver(sdkEasId, sdkAppKey, callback);
            status = requestResolver.requestCert();
            if (status == SDKStatusCode.SDK_RES_SUCCESS.getStatusCode()) {
                return true;
            } else if (status == SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
                return false;
            }
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        if (status < SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            throwAptLanriLorSDKException(SDKStatusCode.valueOf(status));
        }

        return false;
    }

    /**
     * Calls the other requestCertificates with null arguments for the easId and appKey
     *
     * @param callback  The callback to be used for relaying the results of certificate enrollment
     * @return  <code>true</code> if the certificates were successfully requested, <code>false</code> otherwise
     */
    public boolean requestCertificates(ICertificateReceiverCallback callback) throws LanriLorSDKException {
        // Null EAS id and app key are passed, which the parameter notes allow for callers that are
        // not SDK apps.
        return requestCertificates(null, null, callback);
    }

    /**
     * These deprecated forms do not contact the service and always return a fixed value.
     */
    @Deprecated
    public String getKerberosToken(String site) throws LanriLorSDKException {
        return null;
    }

    @Deprecated
    public boolean isSSOActivated() throws LanriLorSDKException {
        return false;
    }

    @Deprecated
    public boolean setSSOActivated(boolean state) throws LanriLorSDKException {
        return false;
    }
	
    public String getKerberosToken(String site, String kerberosUserName, String kerberosPassword) throws LanriLorSDKException {
        connect();

        // putOpt leaves out null values, so a null site, username or password just drops that key
        // from the JSON.
        JSONObject kerberosJsonValues = new JSONObject();
        try {
            kerberosJsonValues.putOpt(LanriLorSDKConstants.KERBEROS_SITE, site);
            kerberosJsonValues.putOpt(LanriLorSDKConstants.KERBEROS_SITE_USERNAME, kerberosUserName);
            kerberosJsonValues.putOpt(LanriLorSDKConstants.KERBEROS_SITE_PASSWORD, kerberosPassword);
        } catch (JSONException e) {
            e.printStackTrace();
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        }

        // Starts as an empty string, but a null from the service is returned unchanged.
        String  kerberosToken = "";

        try{
            kerberosToken = sService.getKerberosToken(kerberosJsonValues.toString());
        }catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        }

        return kerberosToken;
    }
    /**
     * Returns a list of application package names on the device that are white listed in the
     * VPN profile with a given UUID
     *
     * @param profileUUID  The uuid of the vpn profile from which the list of whitelisted apps must
     *                     be derived.
     * @return             A list of app package names that are white listed in this VPN profile.
     * @throws LanriLorSDKException
     */
    public List<String> getWhitelistedAppsForVPNProfile(final String profileUUID) throws LanriLorSDKException {

        connect();

        List<String> result = null;
        try {
            result = sService.getWhitelistedAppsForVPNProfileUUID(profileUUID);
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        }

        return result;
    }

    /**
     * Gets the App Config Settings for a package name.
     *
     * @return JSON representation of App Config Settings
     * @throws LanriLorSDKException the air watch sdk exception
     */
    public String getAppConfigJSONbyPkgId(final String packageId) throws LanriLorSDKException {

        connect();

        String result = null;
        try {
            result = sService.getAppConfigJSONbyPkgId(packageId);
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        }

        return result;
    }

    protected void setVersionForTesting(int version) {
        sVersion = version;
    }

    public String getMagCertificateKeys() throws LanriLorSDKException{
        connect();

        String result = null;
        try {
            result = sService.getMagCertificateKeys();
        } catch (Exception e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        }
        return result;
    }

    /**
     * Method that checks if the broadcast token is valid
     * Returns true if the token is valid or if the token is null and no token is in use, false otherwise
     * @param token
     * @return boolean
     * @throws LanriLorSDKException
     */
    public boolean isBroadcastTokenValid(String token) throws LanriLorSDKException {
        // Any remote failure is logged and returns false instead of throwing.
        connect();

        int resultCode;
        boolean result = false;
        try {
            resultCode = sService.isBroadcastTokenValid(token);
        } catch (Exception e) {
            AWLog.i(e.getMessage(), e);
            return false;
        }

        // 1 means valid. 0 counts as valid only when no token was given. For example, a null token
        // with code 0 gives true, but a non-null token with code 0 gives false.
        if( (token == null && resultCode == 0)
                || resultCode == 1) {
            result = true;
        }
        return result;
    }

    /**
     * Gets the  Application Config Setting
     *
     * @return HashMap<String, String> --> [ KEY,VALUE].
     * @throws LanriLorSDKException
     * the air watch sdk exception
     */
    public Map<String, String> getApplicationConfigSetting() throws LanriLorSDKException
    {
        // An empty or null string, or an empty "configuration" array, gives an immutable empty
        // map. Otherwise it returns a mutable HashMap of name to value. If a name repeats, the
        // later entry overwrites the earlier one. A missing key or a value that is not a string
        // throws JSONException, which is reported as an unexpected exception.
        connect();
        String appConfigurationString = null;
        Map<String, String> keyValuePair=null;
        try{
            appConfigurationString = sService.getApplicationConfigSetting();
            if(!TextUtils.isEmpty(appConfigurationString)){

                JSONObject appConfigurationJSON = new JSONObject(appConfigurationString);
                JSONArray configurationList = appConfigurationJSON.getJSONArray(LanriLorSDKConstants.CONFIGURATION);

                if(configurationList.length()>0){
                    keyValuePair= new HashMap<String, String>();
                    for(int i=0;i<configurationList.length();i++){
                        keyValuePair.put(configurationList.getJSONObject(i).getString(LanriLorSDKConstants.NAME), configurationList.getJSONObject(i).getString(LanriLorSDKConstants.VALUE));
                    }
                    return keyValuePair;
                }
            }
        }catch(Exception e){
            throwAptLanriLorSDKException(e,SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
        }
        return  Collections.emptyMap();
    }

    /**
     * Static method to return the SSO status whether it is enabled or disabled
     * @param context
     * @return SSO status
     */
    public static SsoSessionReturnCode getSSOStatus(Context context){
        try {
            // Replaces any stored context before connecting. getInstance throws instead of
            // returning null, so the FAIL branch below is not reached through a null instance.
            sContext = context;
            connect();
            if (getInstance() != null) {
                if (!sInstance.isSSOEnabled()) {
                    Log.i("LanriLorSDK", "SSO Mode is Disabled. Returning SSO_MODE_DISABLED");
                    return SsoSessionReturnCode.SSO_MODE_DISABLED;
                } else {
                    Log.i("LanriLorSDK", "SSO Mode is Enabled. Returning SUCCESS");
                    return SsoSessionReturnCode.SUCCESS;
                }
            } else {
                Log.i("LanriLorSDK", "SDK service instance is NULL. Returning FAIL!");
                return SsoSessionReturnCode.FAIL;

            }
        }
        catch (LanriLorSDKException e) {
            // A not-enrolled status from isSSOEnabled is mapped to its own return code, and any
            // other error becomes FAIL.
            int errorCode = e.getErrorCode().getStatusCode();
            if(errorCode == SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE.getStatusCode()){
                Log.i("LanriLorSDK", "Broker App is not available. Returning BROKER_APP_NOT_AVAILABLE");
                return SsoSessionReturnCode.BROKER_APP_NOT_AVAILABLE;
            }
            else if(errorCode == SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED.getStatusCode()){
                Log.i("LanriLorSDK", "Broker App is not enrolled. Returning BROKER_APP_NOT_ENROLLED");
                return  SsoSessionReturnCode.BROKER_APP_NOT_ENROLLED;
            }
            else{
                Log.e("LanriLorSDK", "Caught Exception in getSSOStatus(). Error code : " + errorCode + ". Message is " + e.getMessage(), e);
                return SsoSessionReturnCode.FAIL;
            }
        }
    }

}
