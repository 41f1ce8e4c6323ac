package com.lanrilor.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanrilor.sdk.logger.AWLog;
import com.lanrilor.sdk.logger.TimedLogHandler;
import com.lanrilor.sdk.profile.AnchorAppStatus;
import com.lanrilor.sdk.profile.ApplicationProfile;

/**
 * <p>This is the base class that application developers should extend to receive message that are 
 * broadcasted by the LanriLor Agent.
 * </p>
 * 
 * 
 */
public abstract class LanriLorSDKBaseIntentService extends IntentService {
    /**
     * <p>Constructor of the LanriLor Base Intent Service. The worker thread is named after
     * {@link LanriLorSDKConstants#TAG}.
     * </p>
     * 
     */
    protected LanriLorSDKBaseIntentService() {
        super(LanriLorSDKConstants.TAG);
    }

    /**
     * Dispatches on the message_type extra. A missing type does nothing. A LanriLorSDKException
     * from any SDKManager call is logged here and not rethrown.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        try 
        {
            Context context = this.getApplicationContext();
            String type = intent.getStringExtra(LanriLorSDKConstants.EXTRA_MESSAGE_TYPE);
            String messageToken = intent.getStringExtra(LanriLorSDKConstants.EXTRA_MESSAGE_TOKEN);
            boolean isLocal = intent.getBooleanExtra(LanriLorSDKConstants.EXTRA_MESSAGE_IS_LOCAL, false);
            Log.d(LanriLorSDKConstants.TAG, "messageType: " + type);
            if(type != null)
            {
                if(type.equals(LanriLorSDKConstants.SDK_APPLICATION_PROFILE))
                {
                    String profileId = intent.getStringExtra(LanriLorSDKConstants.SDK_PROFILE_ID);
                    // A missing or empty profile id drops the message without logging.
                    if(profileId != null && profileId.length() > 0)
                    {
                        // The profile comes from SDKManager at this moment, not from the intent.
                        onApplicationProfileReceived(context, profileId, SDKManager.init(context).getApplicationProfile());
                    }
                }
                else if(type.equals(LanriLorSDKConstants.SDK_PROFILE_BROADCAST))
                {
                    String pgUUID = intent.getStringExtra(LanriLorSDKConstants.PG_UUID_EXTRA);
                    String pgType = intent.getStringExtra(LanriLorSDKConstants.PG_TYPE_EXTRA);
                    boolean pgInstalled = intent.getBooleanExtra(LanriLorSDKConstants.PG_INSTALLED_EXTRA, false);
                    handleProfileReady(context, pgType, pgUUID, pgInstalled);
                }   
                else if(type.equals(LanriLorSDKConstants.SDK_CLEAR_APP_DATA))
                {
                    // Clear-data runs only with a token that SDKManager accepts, or when is_local
                    // is true. LanriLorSDKBroadcastReceiver always sets is_local to false, so
                    // broadcasts arriving through it need a valid token.
                    if(SDKManager.init(context).isBroadcastTokenValid(messageToken) || isLocal)
                    {
                        boolean needClearAppData = intent.getBooleanExtra(LanriLorSDKConstants.SDK_NEED_CLEAR_APPDATA, false);
                        // A valid message with need_clear_appdata false or absent does nothing and
                        // logs nothing.
                        if(needClearAppData)
                        {
                            Log.i(LanriLorSDKConstants.TAG, "clear application data called");
                            onClearAppDataCommandReceived(context);
                        }
                    }
                    else 
                    {
                        Log.i(LanriLorSDKConstants.TAG, "Intent: " + type + " dropped. Insufficient data to process");
                    }
                }   
                else if(type.equals(LanriLorSDKConstants.SDK_ANCHOR_APP_STATUS))
                {
                    // The status is read from SDKManager, not from the intent.
                    onAnchorAppStatusReceived(context, SDKManager.init(context).getAnchorAppStatus());
                }
                else if(type.equals(LanriLorSDKConstants.SDK_ANCHOR_APP_UPGRADED))
                {
                    boolean isAnchorAppUpgrade = intent.getBooleanExtra(LanriLorSDKConstants.SDK_IS_ANCHORAPP_UPGRADE, false);
                    onAnchorAppUpgrade(context, isAnchorAppUpgrade);
                }
                else if (type.equals(LanriLorSDKConstants.SDK_REQUEST_APP_LOGS))
                {
                    // Missing extras default to 0, and a period of 0 means an immediate upload.
                    int logPeriod = intent.getIntExtra("log_period",0);
                    int logLevel = intent.getIntExtra("log_level", 0);
                    onAnchorAppLogRequest(context, logPeriod, logLevel);
                }
                else
                {
                    // Unknown types are logged and no callback runs.
                    Log.e(LanriLorSDKConstants.TAG, "Invalid Message" + type);
                }
            }
        } catch (LanriLorSDKException e) {
            Log.e(LanriLorSDKConstants.TAG, "LanriLorSDK Invalid Intent", e);
        }
    }

    
   
    /**
     * 
     * onAnchorAppLogRequest is called when the Anchor App Requests application logs to be uploaded from this device.
     * @param context
     * @param period the amount of time the request is asking for; 0 uploads the current logs at once
     * @param level the log level of the app is is requesting for.
     */
    private void onAnchorAppLogRequest(Context context, int period, int level){
    	// Diagnostic app data is sent first, whatever the period. A period of 0 uploads now. Any
    	// other value turns on timed logging and starts a timed handler with that period and
    	// level.
    	try {
    		SDKManager sdkManager = SDKManager.init(getApplicationContext());
    		Log.d(LanriLorSDKConstants.TAG,"Uploading Application Logs");
    		sdkManager.sendAppDataForDiagnosticLog();
    		if (period == 0)
    		{
    			sdkManager.uploadApplicationLogs();
    		}
    		else
    		{
    			AWLog.setTimedLogging(true);
    			TimedLogHandler.getTimedLogHandler(context, period, level);
    		}
    	}catch (LanriLorSDKException e){
    		Log.e (LanriLorSDKConstants.TAG, "Error:", e);
    	}
	}
    

	/**
     * <p>onApplicationProfileReceived is called by the LanriLor SDK when an application profile is being updated.
     * This method should be defined in your class to facilitate the reception of the application
     * profile and do customer reaction on it's occurrence. The developer should update their apps
     * to get the profile using the {@link com.lanrilor.sdk.SDKManager} and apply them back to the application.
     * </p>
     * 
     * @param context The Android context for devices
     * @param profileId
     * @param profile The ApplicationProfile object
     */
    protected abstract void onApplicationProfileReceived(Context context, String profileId, ApplicationProfile profile);

    /**
     * <p>handleProfileReady is called by the LanriLor SDK when a profile broadcast is received.
     * 
     * @param context The Android context for devices
     * @param profileType The type of the profile group
     * @param profileUUID This is used to identify the profile
     * @param isInstalled The installation status of the profile group
     */
     protected void handleProfileReady(Context context, String profileType, String profileUUID, boolean isInstalled){
         
     }

    /**
     * 
     * Called when Anchor App Requests this app to clear it's data on the device. The developer should use this call back method to delete all
     * the application data and shutdown the application properly.
     * 
     * @param context The Android context for devices
     */
    protected abstract void onClearAppDataCommandReceived(Context context);

    /**
     * <p>onAnchorAppStatusReceived is invoked when the latest status of the Anchor App is requested by this app</p>
     * 
     *      The developer should handle how the application should behave in the presence of the Anchor application.
     * 
     * @param context The Android context for devices
     * @param anchorAppStatus The current status of the Anchor App
     */
    protected abstract void onAnchorAppStatusReceived(Context context, AnchorAppStatus anchorAppStatus);
    
    /**
     * Once the anchor app have been upgraded the binding to the anchor app services is broken. The sdk tries tries to refresh the binding automatically.
     * This call back function will be called when automatic binding refresh operation completes.
     * 
     * @param context the Android context for devices
     * @param isUpgrade whether anchor app upgraded successfully or not.
     */
    protected abstract void onAnchorAppUpgrade(Context context, boolean isUpgrade);

    /**
     * Starts the given intent in the service with the given class name inside this package.
     * 
     * @param context
     * @param intent
     * @param intentServiceClassName
     */
    static void runIntentInService(Context context, Intent intent, String intentServiceClassName) {
        // The class name is resolved inside this app's own package, so the service must be
        // declared here.
        intent.setClassName(context, intentServiceClassName);
        context.startService(intent);
    }
    
}
