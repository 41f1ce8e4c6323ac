/*
 * Runs the foreground agent service that checks and fetches tunnel configuration, then starts and
 * stops the VPN tunnel through a native library loaded by the static block. onCreate prepares the
 * config directory, device ID, native state, receivers, the main-thread Handler and a
 * network-event thread. onStartCommand chooses among several config sources: disconnect and
 * MDM-tenant requests, app restrictions, app-link or lanrilor intents, user-key extras, and
 * finally the lanrilor SDK, which comes back later as a fresh startService intent. When the
 * branding file does not validate, DownloadConfiguration fetches it and the root CA. Native code
 * reports tunnel status through nativeHandleNSTunnelStatus, which posts to mHandler so
 * handleNSTunnelStatus runs in order on the main looper, tells the bound UI and schedules or
 * cancels a periodic alarm.
 */
package com.taltedex.netskopeclient;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.VpnService;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.taltedex.netskopeclient.util.SystemUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

/**
 * As NSNetworkStateListener it takes network state values, as Runnable it is the body of each
 * start-tunnel thread created in onStartCommand, and as Handler.Callback it handles the messages
 * posted to mHandler.
 */
public class NSAgentService extends Service implements NSNetworkMonitor.NSNetworkStateListener, Runnable, Handler.Callback {

    private static final int ID_SERVICE = 101;

    /**
     * Published at the end of onCreate, so getInstance returns null until the first service has
     * been created.
     */
    private static NSAgentService instance = null;
    /**
     * Shared two-thread pool used only by writeToFile; onDestroy shuts it down and writeToFile
     * builds a new one when it finds it shut down.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(2);

    public static NSAgentService getInstance() {
        return instance;
    }

    // returns 0 if the branding file is valid
    public static long isBrandingAvailable(String brandingFilePath) {
        // The validator is a native method, so it is reached through a new instance that has no
        // context; the static initializer loads the native library as soon as the class loads,
        // before this call.
        NSAgentService service = new NSAgentService();
        return service.validateNSbranding(brandingFilePath);
    }


    /**
     * Stays "" until onCreate has read the stored ID, or until the advertising-ID callback has run
     * on a first install.
     */
    public String getSerialNo() {
        return mDeviceId;
    }

    public Integer getSDKVer() {
        return Build.VERSION.SDK_INT;
    }

    public Boolean isPasscodeSet() {
        // isKeyguardSecure is true only when a PIN, pattern or password lock is set.
        KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(KEYGUARD_SERVICE);
        return km.isKeyguardSecure();
    }

    public static String getGtwIP() {
        return mGtwIP;
    }

    public Boolean isDeviceEncrypted() {
        // Chromebooks are reported as encrypted without asking DevicePolicyManager.
        if (NSApplication.isChromebook()) {
            return true;
        }
        DevicePolicyManager dpm = (DevicePolicyManager) getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Starts as unsupported, so a missing DevicePolicyManager makes the method return false.
        int storageStatus = DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED;
        if (dpm != null) {
            storageStatus = dpm.getStorageEncryptionStatus();
        }
        // Any of the three active states counts as encrypted; inactive, activating and unsupported
        // all give false.
        return storageStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY || storageStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER || storageStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE;
    }

    public Boolean isRooted() {
        // The || order runs the cheap checks first; the process in checkRootMethod3 and the
        // package lookup run only if the earlier checks find nothing.
        if(checkRootMethod1() || checkRootMethod2() || checkRootMethod3()||checkRootMethod4(getApplicationContext())){
            return true;
        } else {
            return false;
        }
    }

    public static void setJwtToken(String jwtToken) {
        mJwtToken = jwtToken;
    }

    private Boolean checkRootMethod1(){
        // Build.TAGS containing "test-keys" means the system image was signed with test keys
        // rather than release keys.
        String buildTags = Build.TAGS;
        if(buildTags == null) {
           return  false;
        }
        return buildTags.contains("test-keys");
    }

    private Boolean checkRootMethod2(){
        // The presence of a file at any one of these paths is enough to report root.
        String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
                "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
                "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};

        for(String path: paths){
            if(new File(path).exists()){
                return true;
            }
        }
        return false;
    }

    private Boolean checkRootMethod3(){
        Process proc = null;
        try{
            // Runs `which su`; any line of output means an su binary is on the search path.
            proc = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            return in.readLine() != null;
        } catch (Throwable thr){
            return false;
        } finally {
            if (proc != null) proc.destroy();
        }
    }

    private Boolean checkRootMethod4(Context context){
        // Reports root when one specific root-management package is installed on the device.
        return isPackageInstalled("eu.chainfire.supersu",context);
    }

    private Boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that exception is the only path to false.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Fetches the advertising ID through Play services on a background thread and calls the
     * callback on the main thread from onPostExecute.
     */
    private static void getAdvertisingId(final Context context, final AdvertisingIdCallback callback) {

        // Use AsyncTask to avoid Main threaded issues
        new AsyncTask<Void, Void, AdvertisingIdClient.Info>() {

            // Keeps the caught exception for onPostExecute; if getAdvertisingIdInfo returns null
            // without throwing, the error callback receives null.
            private Exception exception;

            @Override
            protected AdvertisingIdClient.Info doInBackground(Void... params) {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    // Blocking call that may use IPC, which is why it runs in doInBackground and
                    // not on the main thread.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                    exception = e;
                }
                return adInfo;
            }

            @Override
            protected void onPostExecute(AdvertisingIdClient.Info adInfo) {
                if (adInfo != null) {
                    // The limit-ad-tracking flag is passed on, but the callback in onCreate uses
                    // only the ID.
                    callback.onAdvertisingIdReceived(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                } else {
                    callback.onAdvertisingIdError(exception);
                }
            }
        }.execute();
    }

    /**
     * Returned by onBind to in-process clients; setConnectionListener keeps exactly one listener
     * and replaces any earlier one.
     */
    public class LocalBinder extends Binder {
        NSAgentService getNSAgentService() {
            return NSAgentService.this;
        }

        void setConnectionListener(NSTunnelConnectionListener listener) {
            NSAgentService.this.mTunnelConnectionListener = listener;
        }
    }

    // Conection status callback for UI components
    public interface NSTunnelConnectionListener {
        /**
         * Receives tunnel status values after handleNSTunnelStatus has applied its no-network
         * filter.
         */
        void NSTunnelConnectionStatus(int connectionStatus);

        /**
         * Receives the native allow-disable value passed through nativeHandleAllowDisableStatus.
         */
        void NSDisableButtonStatus(int allowDisable);

        /**
         * Receives NSAgentServiceState values such as config download start and finish and the
         * request to show the VPN permission box.
         */
        void NSSTAgentServiceState(int state);
    }

    public interface NSSettingListener {
        /**
         * Called with the native result of forceConfigUpdate, by way of
         * nativeHandleForceConfigUpdateDone.
         */
        void onForceConfigUpdateDone(boolean success);
    }

    /**
     * Downloads the branding file, validates it, starts the native agent and caches names,
     * downloads the CA certificate, then in onPostExecute asks for certificate installation if it
     * is missing.
     */
    private class DownloadConfiguration extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Created in onPreExecute and shared by the background step and onPostExecute, so both
         * check the same certificate file.
         */
        private NSCertificate mNSCertificate;
        /**
         * Set in doInBackground and read in onPostExecute; when it stays false after a successful
         * run, installCert is called.
         */
        private boolean mRootCAInstalled;
        // this start's config, kept from the starts that follow before the task runs (they reset the fields)
        private final boolean mDownload = mBrandingDataFound, mByEmail = mEmailBasedConfig;
        /**
         * Field initializers run when the task is constructed in onStartCommand, so only the
         * download choice and the add-on URL are captured then; the other download arguments are
         * read from the fields when doInBackground runs.
         */
        private final String mUrl = mAddonUrl;

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread before doInBackground, so these are set before
            // the background step reads them.
            mNSCertificate = new NSCertificate();
            mRootCAInstalled = false;
            NSLogger.i("onPreExecute");
            if (true == mUIBound) {
                if (null != mTunnelConnectionListener) {
                    mTunnelConnectionListener.NSSTAgentServiceState(NSAgentServiceState.CONFIG_DOWNLOAD_START);
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // doInBackground runs on an AsyncTask pool thread, which needs its own
            // uncaught-exception handler.
            Thread.currentThread().setUncaughtExceptionHandler(new NSUncaughtExceptionHandler());
            // Starts as true, so when no download was requested the task goes straight to checking
            // the installed certificate.
            boolean success = true;

            synchronized (this) {

                // A 0 return from either native download means success; the email path sends host,
                // email, token, both enrollment tokens and the JWT, and the user-key path sends
                // URL, tenant ID, user key and activation key.
                if (true == mDownload) {
                    if (0 == (true == mByEmail ?
                            downloadNSBrandingByEmail(mApplication.getConfigPath() + "/nsbranding.json", mHost, mEmailId, mToken, mEnrollmentToken, mEncryptionToken, mJwtToken)
                            : downloadNSbranding(mApplication.getConfigPath() + "/nsbranding.json", mUrl, mTenantId, mUserKey, mActivationkey))) {
                        NSLogger.i("branding/Config download  succeeded!");
                        // A failed validation does not change success; the CA certificate download
                        // is still attempted.
                        if (0 == validateNSbranding(mApplication.getConfigPath() + "/nsbranding.json")) {
                            startAgentService();
                            nsPref.SetGatewayName(getGatewayName());
                            nsPref.SetConfigName(getConfigName());
                            nsPref.SetOrgName(getOrgName());
                            nsPref.SetUserEmail(getUserEmail());
                        }

                        // onDownloadCACert returns 0 on success; any other value makes the whole
                        // task report failure.
                        if (0 == onDownloadCACert()) {
                            success = true;

                        } else {
                            NSLogger.e("Failed to download CA cert");
                            success = false;
                        }
                    } else {
                        NSLogger.e("Config download failed!");
                        success = false;
                    }
                }
                if (true == success) {

                    String rootCAFilePath = mApplication.getRootCAFilePath();
                    // A missing root CA file returns false even after a successful download, so
                    // onPostExecute logs failure and installs nothing.
                    if (!NSCertificate.isCertFileExist(rootCAFilePath)) {
                        return false;
                    }
                    if (mNSCertificate.isCertificateInstalled(rootCAFilePath)) {
                        mRootCAInstalled = true;
                    } else {
                        NSLogger.i("Certificate is not installed");
                        mRootCAInstalled = false;
                    }
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean bDownloadResult) {

            // The listener hears that the download finished whatever the result, so the UI can
            // leave its download state.
            if (true == mUIBound) {
                if (null != mTunnelConnectionListener) {
                    mTunnelConnectionListener.NSSTAgentServiceState(NSAgentServiceState.CONFIG_DOWNLOAD_FINISHED);
                }
            }
            if (false == bDownloadResult) {
                NSLogger.i("IDPCONFIG Configuration download failed");
            } else {
                if (true == mRootCAInstalled) {
                    NSLogger.i("Certificate is already installed");
                } else {
                    NSLogger.i("Installing certificate into device...");

                    byte[] certificate = mNSCertificate.getCertData(mApplication.getRootCAFilePath());
                    // installCert either opens MainActivity at once or posts a notification,
                    // depending on whether the UI is bound.
                    installCert(certificate);
                }
            }
        }
    }

    /**
     * Lets the static getAdvertisingId report back to onCreate without holding a reference to the
     * service.
     */
    private interface AdvertisingIdCallback {
        void onAdvertisingIdReceived(String id, boolean limitAdTracking);

        void onAdvertisingIdError(Exception e);
    }

    @Override
    public void onCreate() {
        // onCreate runs on the main thread, so this handler covers the main looper.
        Thread.currentThread().setUncaughtExceptionHandler(new NSUncaughtExceptionHandler());
        // mkdirs returns false when the directory already exists, so isDirectory tells that case
        // apart from a real failure.
        File dir = new File(getFilesDir() + "/");
        NSLogger.i("NSAgentService created, Private dir " + dir.getPath());
        //dir.getPath() = “/data/user/0/com.taltedex.netskopeclient/files/”
        if (!dir.mkdirs() && !dir.isDirectory()) {
            NSLogger.i("Failed to create private dir: " + dir.getPath());
        } else {
            NSLogger.i("Private dir" + dir.getPath() + " is present.");
        }

        /* nsbranding.json will be downloaded here by native code*/
        mConfigPath = dir.getPath();
        // The device ID comes first from preferences, then from the advertising ID, then from
        // ANDROID_ID.
        if (mDeviceId.isEmpty()) {
            final NSPreferences prefs = new NSPreferences(NSAgentService.this);
            mDeviceId = prefs.getDeviceId();
            if (mDeviceId.isEmpty()) {
                getAdvertisingId(NSAgentService.this, new AdvertisingIdCallback() {
                    @Override
                    public void onAdvertisingIdReceived(String id, boolean limitAdTracking) {
                        // An empty ID or one made only of '0' characters is not used; ANDROID_ID
                        // takes its place.
                        if (TextUtils.isEmpty(id) || Pattern.matches("0+", id)) {
                            mDeviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                        } else {
                            mDeviceId = id;
                        }
                        // Stored so that later service creations take the preferences path; the
                        // callback runs from onPostExecute on the main looper, so it runs only
                        // after onCreate has returned.
                        prefs.setDeviceId(mDeviceId);
                        setEncKey(mDeviceId);
                    }

                    @Override
                    public void onAdvertisingIdError(Exception e) {
                        //fall back to ANDROID ID
                        mDeviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                        prefs.setDeviceId(mDeviceId);
                        setEncKey(mDeviceId);
                    }
                });
            } else {
                setEncKey(mDeviceId);
            }
        }

        // Logs the MAC address; the returned value is not kept here.
        getMacAddress();

        // Native initialization with the config directory comes before the validate and start
        // calls that follow.
        onInitialize(mConfigPath);

        // A return value of 0 means nsbranding.json is valid; only then is the native agent
        // started and its names stored in preferences.
        long bStatus = validateNSbranding(mConfigPath + "/nsbranding.json");
        if (0 == bStatus) {
            startAgentService();
            NSPreferences prefs = new NSPreferences(NSAgentService.this);
            prefs.SetGatewayName(getGatewayName());
            prefs.SetConfigName(getConfigName());
            prefs.SetOrgName(getOrgName());
            prefs.SetUserEmail(getUserEmail());
        }

        // DownloadConfiguration and checkCAInstallation read mApplication, so it must be set
        // before onStartCommand can start them.
        mApplication = (NSApplication) getApplication();
        mApplication.setConfigPath(mConfigPath);

        // Copies packet-dump, log-level and log-location settings into native code.
        setNativeSettings();

        mNetworkMonitorReceiver = new NSNetworkMonitor();
        if (null != mNetworkMonitorReceiver) {
            // Connectivity broadcasts go to NSNetworkMonitor; onDestroy unregisters it.
            registerReceiver(mNetworkMonitorReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        // One receiver handles restriction changes and screen on/off; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        mBroadcastReceiver = new NSBroadcastReceiver();
        registerReceiver(mBroadcastReceiver, filter);

        // onStartCommand, onNetworkStateChanged and startTunnel all use nsPref; the platform calls
        // onCreate before onStartCommand, so it is set before those run.
        nsPref= new NSPreferences(NSAgentService.this);
        instance = this;
        // Handler on the main looper with this service as its callback; native callbacks and the
        // lanrilor SDK thread post to it.
        mHandler = new Handler(NSAgentService.this);

        // Starts a background wait for branding or an MDM tenant, which may open the login screen.
        checkIdpProvisioning(true);

        // onNetworkStateChanged adds to this queue, and the single consumer thread hands each
        // event to native code in the order it arrived.
        networkEventQueue = new LinkedBlockingQueue<>();
        networkEventHandlingThread = new Thread(new NetworkEventHandlingRunnable(networkEventQueue));
        networkEventHandlingThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NSLogger.i("NSAgentService onStartCommand invoked");

        // Called on every start so the service stays in the foreground; from API 34 the service
        // type has to be passed as well.
        if(Build.VERSION.SDK_INT < 34) {
            startForeground(NSNotificationManager.getNotificationId(), NSNotificationManager.getForegroundNotification());
        } else {
            //marked as special use foreground service on Android 14 devices
            startForeground(NSNotificationManager.getNotificationId(), NSNotificationManager.getForegroundNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }

        // A disconnect request is handled alone; a missing value becomes reason 0, and failures
        // are only printed.
        if (null != intent && true == intent.hasExtra(NSIntentCmd.TUNNEL_DISCONNECT_REASON)) {
            NSLogger.i("STAgent service receives Tunnel Disconnect request.");
            try {
                stopTunnel( intent.getIntExtra(NSIntentCmd.TUNNEL_DISCONNECT_REASON, 0));
            }catch (Exception e){
                e.printStackTrace();
            }
            return START_STICKY;
        }

        //handle MDM provisioning first
        if (null != intent && true == intent.hasExtra(NSIntentCmd.APPRESTRICTION_CONFIG_TENANT)) {
            // Kept in a field that the checkIdpProvisioning thread also reads while it waits.
            mTenantNameFromMdmConfig = intent.getStringExtra(NSIntentCmd.CONFIG_TENANT);
            if (null != mTenantNameFromMdmConfig && !mTenantNameFromMdmConfig.isEmpty()) {
                NSLogger.i("IDPCONFIG: MDM IDP_INITIATED_ACTION: " + mTenantNameFromMdmConfig);
                String tenant = null;
                String domain = null;
                //the first label of the tenant host name is the tenant, the rest is the domain
                String[] split = mTenantNameFromMdmConfig.split("\\.");
                // For "acme.example.com" the split gives tenant "acme" and the substring after
                // "acme." gives domain "example.com"; a name without a dot gives one piece, so
                // nothing is provisioned.
                if (null != split && split.length > 1) {
                    tenant = split[0];
                    //Remove tenant name from domain and first dot
                    domain = mTenantNameFromMdmConfig.substring(tenant.length() + 1);
                    NSLogger.i("IDPCONFIG: calling startIdpProvisioning: tenant=" + tenant + " domain=" + domain);
                    startIdpProvisioning(tenant, domain);
                } else {
                    NSLogger.i("IDPCONFIG: NOT calling startIdpProvisioning: invalid tenant name");
                }
            }
            // The MDM tenant path returns without touching branding or the tunnel.
            return START_STICKY;
        }

        // Reset on each start so only a USER_INITIATED extra can make the tunnel start count as
        // user initiated.
        mUserInitiated = false;

        //used by feed back app;
        if (null != intent && true == intent.hasExtra(NSIntentCmd.USER_INITIATED_ACTION)) {
            // The new thread runs run(), which reads mUserInitiated and calls startTunnel off the
            // main thread.
            mUserInitiated = intent.getExtras().getBoolean(NSIntentCmd.USER_INITIATED_ACTION);
            mThread = new Thread( NSAgentService.this,"Taltedex start tunnel Thread");
            mThread.start();
        } else if (null != intent && true == intent.hasExtra(NSIntentCmd.START_TUNNEL_BY_EXTERNAL_EVENT)) {
            mThread = new Thread( NSAgentService.this,"Taltedex start tunnel Thread");
            mThread.start();
        } else if (null != intent && true == intent.hasExtra(NSIntentCmd.NETWORK_STATE)) {
            // This branch does not return, so after the network state is handled the branding
            // checks below still run.
            onNetworkStateChanged(intent.getExtras().getInt(NSIntentCmd.NETWORK_STATE));

        } else if (null != intent && true == intent.hasExtra(NSIntentCmd.IDP_INITIATED_ACTION)) {
            // An IdP request from the UI is handled alone and returns before any branding work.
            String tenant = intent.getExtras().getString(NSIntentCmd.CONFIG_TENANT);
            String domain = intent.getExtras().getString("domain");
            NSLogger.i("IDPCONFIG: UI IDP_INITIATED_ACTION tenant=" + tenant + " domain=" + domain);
            startIdpProvisioning(tenant,domain);
            return START_STICKY;
        }

        // Branding state is rebuilt on every start from preferences, restrictions and the intent.
        mBrandingDataFound = false;

        // Tokens come from preferences first; getAppRestrictionConfig keeps these values when the
        // restrictions lack the keys.
        mEncryptionToken = nsPref.getEncryptionToken();
        mEnrollmentToken = nsPref.getEnrollmentToken();
        //check app restrictions first
        mBrandingDataFound = getAppRestrictionConfig();

        // app link intent: pass the current tokens and install tags along with it
        if ((null != intent) && (true == intent.hasExtra(NSIntentCmd.APPLINK_CONFIG))) {
            // putExtra replaces any token and tag values the app link carried, so
            // handleLanrilorIntent reads the values already held by the service.
            intent.putExtra(NSIntentCmd.ENCRYPTION_TOKEN, mEncryptionToken);
            intent.putExtra(NSIntentCmd.ENROLLMENT_TOKEN, mEnrollmentToken);
            if(!TextUtils.isEmpty(mInstallTags)) {
                intent.putExtra(NSIntentCmd.INSTALL_TAGS, mInstallTags);
            }
            // An app-link intent is handled even when app restrictions were found, and can
            // overwrite their email, token and host.
            if (true == handleConfigIntent(intent)) {
                NSLogger.i("handleConfigIntent return true");
                mBrandingDataFound = true;
            }
        }

        if (!mBrandingDataFound) {
            // With no restriction config, the intent itself is tried; if it holds none either, the
            // lanrilor SDK is asked in the background.
            if (true == handleConfigIntent(intent)) {
                mBrandingDataFound = true;
            } else {
                // Any result comes back later as a new startService intent posted through
                // mHandler.
                getAirwachUserInformation();
            }
        }

        // A download starts only when the current file fails validation; with a valid file in
        // place, newly received config is not downloaded here.
        long bStatus = validateNSbranding(mConfigPath + "/nsbranding.json");
        if (0 != bStatus) {
            NSLogger.i("start downloading branding file");
            new DownloadConfiguration().execute();
        }
        // START_STICKY lets the system restart the service with a null intent, which every check
        // above allows for.
        return START_STICKY;
    }

    /**
     * Checks that the CA file exists on the calling thread, checks installation in the background,
     * and asks for installation on the main thread.
     */
    void checkCAInstallation() {
        NSLogger.i("starting ca check checkCAInstallation");
        if (NSCertificate.isCertFileExist(mApplication.getRootCAFilePath()) != true) {
            return;
        }

        NSLogger.i("starting ca check thread");
        new AsyncTask<Void, Integer, Boolean>() {
            private NSCertificate mNSCertificate = new NSCertificate();

            @Override
            protected Boolean doInBackground(Void... voids) {
                Thread.currentThread().setUncaughtExceptionHandler(new NSUncaughtExceptionHandler());
                String rootCAFilePath = mApplication.getRootCAFilePath();
                Boolean bIsCertificateInstalled = mNSCertificate.isCertificateInstalled(rootCAFilePath);

                if (false == bIsCertificateInstalled) {
                    NSLogger.i("Certificate is not installed");
                }

                return bIsCertificateInstalled;
            }

            @Override
            protected void onPostExecute(Boolean bIsCertificateInstalled) {

                if (true == bIsCertificateInstalled) {
                    NSLogger.i("Certificate is already installed");

                } else {
                    NSLogger.i("Installing certificate into device...");
                    byte[] certificate = mNSCertificate.getCertData(mApplication.getRootCAFilePath());
                    installCert(certificate);
                }

            }
        }.execute();
    }

    /**
     * A bound UI gets MainActivity started at once; otherwise the same intent is wrapped in a
     * notification for the user to tap.
     */
    private void installCert(byte[] certificate) {
        Intent certIntent = new Intent(getApplicationContext(), MainActivity.class);

        certIntent.putExtra(NSIntentCmd.ROOT_CA_INSTALLED, certificate);
        certIntent.putExtra(NSIntentCmd.APP_UNIQUE_ID, NSAppId.NSUniqueID);

        if (true == mUIBound) {
            NSLogger.i("Sending cert installation request...");
            // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
            certIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(certIntent);
        } else {
            postNotification(NSNotificationId.SHOW_CERT_INSTALL_BOX_NOTIFICATION_ID,certIntent);
        }
    }

    /**
     * Overwrites the config fields even when the intent is incomplete; email, token and host are
     * required, while the two tokens are saved even if they are null.
     */
    private boolean handleLanrilorIntent(Intent intent) {
        mEmailId = intent.getStringExtra(NSIntentCmd.USER_EMAIL_ID);
        mToken = intent.getStringExtra(NSIntentCmd.CONFIG_TOKEN);
        mHost = intent.getStringExtra(NSIntentCmd.CONFIG_HOST);
        mEncryptionToken = intent.getStringExtra(NSIntentCmd.ENCRYPTION_TOKEN);
        mEnrollmentToken = intent.getStringExtra(NSIntentCmd.ENROLLMENT_TOKEN);
        mInstallTags = intent.getStringExtra(NSIntentCmd.INSTALL_TAGS);

        if ((null != mEmailId) && (null != mToken) && (null != mHost)) {
            nsPref.setEncryptionToken(mEncryptionToken);
            nsPref.setEnrollmentToken(mEnrollmentToken);
            if(!TextUtils.isEmpty(mInstallTags)) {
                // The install tags are written by the shared pool, so this returns before the file
                // is written.
                writeToFile(mInstallTags, NSMDMKey.INSTTAGS_INTERMEDIATE_FILE, getApplicationContext());
            }
            return true;
        }

        NSLogger.i("invalid lanrilor config received at service!");
        return false;
    }

    /**
     * Also sets mBrandingDataFound and, on the lanrilor and app-link path, mEmailBasedConfig; on
     * the user-key path mEmailBasedConfig keeps its previous value.
     */
    private Boolean handleConfigIntent(Intent intent) {
        if (null == intent) {
            return false;
        }

        // neither an app link nor an lanrilor intent: look for user key based config
        if ((false == intent.hasExtra(NSIntentCmd.LANRILOR_CONFIG)) &&
                (false == intent.hasExtra(NSIntentCmd.APPLINK_CONFIG))) {
            mBrandingDataFound = handleUserkeyBasedConfigIntent(intent);
            return mBrandingDataFound;
        }

        mEmailBasedConfig = handleLanrilorIntent(intent);
        mBrandingDataFound = mEmailBasedConfig;
        return mEmailBasedConfig;
    }

    /**
     * Needs four string extras; it stops at the first missing one, and fields read before that
     * point stay overwritten.
     */
    private boolean handleUserkeyBasedConfigIntent(Intent intent) {

        Bundle bundle = intent.getExtras();
        if (null != bundle) {
            NSLogger.i("Intent based config received");
        } else {
            NSLogger.i("No intent extras received");
            return false;
        }

        mAddonUrl = bundle.getString("nscloud");
        if (null != mAddonUrl) {
            NSLogger.i("Addon url " + mAddonUrl);
        } else {
            NSLogger.e("Addon url not found");
            return false;
        }

        mTenantId = bundle.getString("tid");
        if (null != mTenantId) {
            NSLogger.i("Tenant id " + mTenantId);
        } else {
            NSLogger.e("Tenant Id not found");
            return false;
        }

        mUserKey = bundle.getString("ukey");
        if (null != mUserKey) {
            NSLogger.i("User key found");
        } else {
            NSLogger.e("User key not found");
            return false;
        }

        mActivationkey = bundle.getString("activationKey");
        if (null != mActivationkey) {
            NSLogger.i("Activation key found");
        } else {
            NSLogger.e("Activation key not found in Agent service");
            return false;
        }

        return true;
    }

    @Override
    public void onDestroy() {
        NSLogger.i("Agent Service destroy called!");
        // shutdown lets writes already submitted finish; writeToFile makes a new pool if called
        // later.
        executorService.shutdown();

        try {
            // unregisterReceiver throws when the receiver is not registered, so each call is
            // wrapped by itself and one failure does not skip the other.
            unregisterReceiver(mNetworkMonitorReceiver);
        } catch (Exception e) {
            NSLogger.e("Failed to unregister network monitor");
            e.printStackTrace();
        }
        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            NSLogger.e("Failed to unregister Taltedex BroadcastReceiverReceiver");
            e.printStackTrace();
        }

        if (null != mThread) {
            // Only the most recent start-tunnel thread is tracked, so only that one is
            // interrupted.
            mThread.interrupt();
        }

        if (null != networkEventHandlingThread) {
            // Interrupting the consumer makes its take() throw, which ends its loop.
            networkEventHandlingThread.interrupt();
        }

        if (null != networkEventQueue) {
            networkEventQueue.clear();
            networkEventQueue = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // mUIBound decides whether installCert and showVPNPermissionBox talk to the UI directly or
        // post a notification.
        mUIBound = true;
        NSLogger.i("Service is bound!");
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        mUIBound = true;
        NSLogger.i("Service is rebound!");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        NSLogger.i("Service is unbound!");
        mUIBound = false;
        return true; // true so that onRebind is called on later binds
    }

    /**
     * Native unenroll runs first; on Chromebook the app data is then cleared and the app restarted
     * through MainActivity.instance.
     */
    public void unenroll() {
        onUnenroll();
        if (NSApplication.isChromebook()) {
            SystemUtility.clearApplicationData(MainActivity.instance);
            SystemUtility.triggerRebirth(MainActivity.instance);
        }
    }
    private void setNativeSettings() {
        // Each call reads a stored setting and passes it to native code.
        NSSettingsActivity.setInnerPacketDumpStatus(this);
        NSSettingsActivity.setLogLevel(this);
        NSSettingsActivity.setLogLocation(this);
    }

    /**
     * Any intent is redirected to MainActivity, and NOTIFICATION_TYPE tells it which notification
     * was tapped.
     */
    void postNotification(int notificationID, Intent intent) {
        Context context = getApplicationContext();
        NSLogger.i("posting notification for " + notificationID);
        if (null == intent) {
            intent = new Intent(context, MainActivity.class);
        } else {
            intent.setClass(context, MainActivity.class);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(NSIntentCmd.NOTIFICATION_TYPE, notificationID);
        // Request code 0 and intents that differ only in extras map to one PendingIntent, so
        // FLAG_UPDATE_CURRENT gives earlier notifications' buttons the newest extras.
        PendingIntent pendingIntent = PendingIntent.getActivities(context, 0, new Intent[]
                {intent}, PendingIntent.FLAG_IMMUTABLE| PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context
                .NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NSNotificationManager.getChannelId())
                .setContentTitle("Taltedex Client")
                .setPriority(Notification.PRIORITY_MAX)
                .setShowWhen(true)
                .setContentText("Need your attention ")
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .addAction(android.R.drawable.checkbox_on_background, "Show me UI", pendingIntent);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The notification ID is used as the tag, so posting the same ID again replaces the shown
        // notification.
        notificationManager.notify(notificationID, notification);
    }

    private void showVPNPermissionBox() {

        // A bound UI shows the permission dialog; without one the user gets a notification and the
        // tunnel is stopped with reason 1, which stopTunnel also saves in preferences.
        if (true == mUIBound) {
            if (null != mTunnelConnectionListener) {
                mTunnelConnectionListener.NSSTAgentServiceState(NSAgentServiceState.SHOW_VPN_PERMISSION_BOX);
            }
        } else {
            postNotification(NSNotificationId.SHOW_VPN_BOX_NOTIFICATION_ID, null);
            try {
                stopTunnel(1);
            } catch (Exception e) {
                NSLogger.e("showVPNPermissionBox :: Stop tunnel throws exception in");
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns "" when the manager, the bundle or the key is missing; a key holding a non-string
     * value gives null from getString.
     */
    private String getAppConfigValue(String key) {
        String value = "";

        RestrictionsManager restrictionsManager =
                (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);

        if(restrictionsManager == null) {
            NSLogger.e("Failed to get RestrictionsManager");
            return value;
        }

        Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
        if(appRestrictions == null) {
            NSLogger.e("Failed to get appRestrictions");
            return value;
        }
        if(appRestrictions.containsKey(key)) {
            value = appRestrictions.getString(key);
        } else {
            NSLogger.e("Failed to get " + key + " from appRestrictions");
        }
        return value;
    }

    private boolean startVPNService() {
        boolean brc = false;
        // prepare returns an intent while user consent is still needed and null once it has been
        // granted.
        Intent intent = VpnService.prepare(NSAgentService.this);
        if (intent != null) {
            NSLogger.i("Shows start VPN permission box to user.");
            showVPNPermissionBox();
        } else {
            NSLogger.i("User is already granted VPN permission starting tunnel connection.");
            // Returns true only when the platform accepts the foreground start of NSVpnService.
            ComponentName cn = startForegroundService(new Intent(getApplicationContext(), NSVpnService.class));
            if (null == cn) {
                NSLogger.e("failed to start vpn service");
            } else {
                brc = true;
            }
        }
        return brc;
    }

    /**
     * An invalid branding file records CONFIG_NOTREADY and stops; otherwise the native agent is
     * started and its names stored before the tunnel decision.
     */
    private void startTunnel( boolean bUserInitiated) throws Exception {
        int disableReason = nsPref.getDisableTunnelReason();

        if(0 != validateNSbranding(mConfigPath + "/nsbranding.json")) {
            NSLogger.e("Branding file is not ready");
            nsPref.setDisableTunnelReason(NSTunnelStatus.NSTUNNEL_DISCONNECTED_CONFIG_NOTREADY);
            return;
        }

        NSLogger.i("start tunnel called user initiated = " +bUserInitiated + " Previous disable status = "+ disableReason);
        startAgentService();
        nsPref.SetGatewayName(getGatewayName());
        nsPref.SetConfigName(getConfigName());
        nsPref.SetOrgName(getOrgName());
        nsPref.SetUserEmail(getUserEmail());

        // A user-initiated start always proceeds; an automatic one is skipped only when the last
        // disable reason was one of the two user disconnects.
        if ((bUserInitiated ||
                ((disableReason != NSTunnelStatus.NSTUNNEL_DISCONNECTED_BYUSER) &&
                        (disableReason != NSTunnelStatus.NSTUNNEL_DISCONNECTED_BYUSER_DISABLE_NE)))) {
            // The saved reason is cleared before the VPN service starts, so a later permission
            // failure does not block automatic restarts.
            nsPref.setDisableTunnelReason(0);
            // Without VPN permission the method returns before nsTunnelStartStop, and
            // showVPNPermissionBox has already asked the user or posted a notification.
            if (true != startVPNService()) {
                return;
            }
            // The start call passes the last stored disconnect reason along with the start flag.
            nsTunnelStartStop(true, mNSTunnelDisconnectReason);
        } else {
            NSLogger.i("User disconnected tunnel so not starting again.");
        }
    }

    public void stopTunnel( int disableReason) throws Exception {
        // Saved in the field and in preferences, so a later automatic startTunnel or network event
        // sees a user disconnect and holds back.
        mNSTunnelDisconnectReason = disableReason;
        nsPref.setDisableTunnelReason(disableReason);
        NSLogger.i("Stop tunnel called reason = " + mNSTunnelDisconnectReason);

        nsTunnelStartStop(false, mNSTunnelDisconnectReason);
    }

    /**
     * A value of 0 means no network; it is recorded for handleNSTunnelStatus and reported as a
     * network-change disconnect straight away.
     */
    @Override
    public void onNetworkStateChanged(int rc) {
        mNetworkStatus = rc;
        if (0 == rc) {
            handleNSTunnelStatus(NSTunnelStatus.NSTUNNEL_DISCONNECTED_BYNETWORKCHANGE);
        }

        mNetworkChanged = true;

        // After a user disconnect network events are not queued, so native code does not react to
        // them.
        if (nsPref.getDisableTunnelReason() == NSTunnelStatus.NSTUNNEL_DISCONNECTED_BYUSER) {
            NSLogger.e("Tunnel was disconnected by user, no action is taken.");
            return;
        }

        //don't intercept network event while tunnel is coming up
        if ((rc > 0) && (mNSTunnelStatus >= NSTunnelStatus.NSTUNNEL_CONNECTING)) {
            NSLogger.e("Tunnel is conncting state, no action is taken.");
            return;
        }

        // The consumer thread passes the event to native code, so this call does not block on
        // native work.
        networkEventQueue.add(new NetworkEvent(rc));
    }

    public void setNetworkChanged( boolean val) {
        // onNetworkStateChanged sets this to true on every event; other code reads and clears it
        // through these accessors.
        mNetworkChanged = val;
    }

    public boolean getNetworkChanged() {
        return mNetworkChanged;
    }

    @Override
    public void run() {
        // Body of each start-tunnel thread created by onStartCommand; exceptions from startTunnel
        // are only printed.
        Thread.currentThread().setUncaughtExceptionHandler(new NSUncaughtExceptionHandler());
        try {
            startTunnel(mUserInitiated);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reached from handleMessage on the main looper and also directly from onNetworkStateChanged;
     * it always returns 1.
     */
    private int handleNSTunnelStatus(int tunnelStatus) {
        NSLogger.i("Client status received from native code " + tunnelStatus);

        //filter out network availability change
        if (0 == mNetworkStatus && tunnelStatus >= NSTunnelStatus.NSTUNNEL_CONNECTING) {
            tunnelStatus = NSTunnelStatus.NSTUNNEL_DISCONNECTED_BYNETWORKCHANGE;
        }

        // The listener is told even when the UI is unbound, since mUIBound is not checked here.
        if (null != mTunnelConnectionListener) {
            mTunnelConnectionListener.NSTunnelConnectionStatus(tunnelStatus);
        }

        // Stored after filtering; onNetworkStateChanged compares it with CONNECTING.
        mNSTunnelStatus = tunnelStatus;
        switch (tunnelStatus) {

            case NSTunnelStatus.NSTUNNEL_DISCONNECTED:
            case NSTunnelStatus.NSTUNNEL_DISCONNECTED_BYUSER:
            case NSTunnelStatus.NSTUNNEL_DISCONNECTED_SF:
            case NSTunnelStatus.NSTUNNEL_DISCONNECTED_GRE:
            case NSTunnelStatus.NSTUNNEL_DISCONNECTED_IPSEC:
            case NSTunnelStatus.NSTUNNEL_DISCONNECTED_DPONPREM:
            case NSTunnelStatus.NSTUNNEL_DISCONNECTED_EXPRESS:
                handleDisconnect(tunnelStatus);
                break;

            case NSTunnelStatus.NSTUNNEL_DISCONNECTED_ERROR:
                // disconnect tunnel
                handleDisconnect(tunnelStatus);
                break;
            case NSTunnelStatus.NSTUNNEL_DISCONNECTED_BYUNINSTALL:
                // The uninstall status opens the system uninstall prompt for this app.
                uninstallClientApp();
                break;
            case NSTunnelStatus.NSTUNNEL_CONNECTED:
                // A connection clears the stored disconnect reason and saves the native battery
                // flag, where any non-zero value means true.
                mNSTunnelDisconnectReason = 0;
                boolean saveFlag = false;

                int nSaveFlag = getSaveBatteryForSleepModeFlag();

                if (0 != nSaveFlag) {
                    saveFlag = true;
                }

                NSLogger.i("save battery flag set to " + saveFlag);

                NSPreferences prefs = new NSPreferences(NSAgentService.this);
                prefs.setSaveBatteryFlag(saveFlag);
                prefs.SetGatewayName(getGatewayName());
                // Connection starts the periodic alarm; handleDisconnect cancels it only for user
                // or admin disconnects.
                handleConnected();
                break;
            default:
                break;
        }
        return 1;
    }

    /**
     * ACTION_UNINSTALL_PACKAGE with a package: URI asks the user to confirm removal; NEW_TASK is
     * needed from a service.
     */
    private void uninstallClientApp() {
        final Uri PACKAGE_URI = Uri.parse("package:"
                + NSApplication.getInstance().getApplicationContext().getPackageName());
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, PACKAGE_URI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void handleDisconnect(int tunnelStatus) {
        NSLogger.d("handleDisconnect");
        // Other disconnect reasons keep the alarm running, so the periodic check continues while
        // the tunnel is down.
        if (tunnelStatus == NSTunnelStatus.NSTUNNEL_DISCONNECTED_BYUSER || tunnelStatus == NSTunnelStatus.NSTUNNEL_DISCONNECTED_BYADMIN) {
            cancelRepeatingAlarm(this);
        }
    }

    private void handleConnected() {
        NSLogger.d("handleConnected");
        scheduleRepeatingAlarm(this);
    }

    /**
     * Called from native code and calls the listener on the calling thread, with no hop to
     * mHandler; it always returns 0.
     */
    public int nativeHandleAllowDisableStatus(int status) {
        if (null != mTunnelConnectionListener) {
            mTunnelConnectionListener.NSDisableButtonStatus(status);
        }
        return 0;
    }

    /**
     * Passes the result to the listener stored by postForceConfigUpdate, if any; it always returns
     * 0.
     */
    public int nativeHandleForceConfigUpdateDone(boolean successOrFailure) {
        if (null != mNSSettingListener) {
            mNSSettingListener.onForceConfigUpdateDone(successOrFailure);
        }
        return 0;
    }

    void postForceConfigUpdate(NSSettingListener settingListener) {
        // The listener is stored before the native call so the completion callback can reach it; a
        // later call replaces it.
        mNSSettingListener = settingListener;
        forceConfigUpdate();
    }

    /**
     * Posts to mHandler so the notification is built on the main looper.
     */
    public void notifyBlockAppToUser(String block_app_msg) {

        if (null != mHandler) {
            Message msg = mHandler.obtainMessage(NSMsgCmd.NS_BLOCK_APP_NOTIFICATION, block_app_msg);
            mHandler.sendMessage(msg);

        } else {
            NSLogger.e("block app msg recieve but service handler is null");
        }
    }

    public int nativeHandleNSTunnelStatus(int status) {
        if (null != mHandler) {
            // The status goes in arg1, with arg2 set to -1; message order keeps status updates in
            // the order native code sent them.
            Message msg = mHandler.obtainMessage(NSMsgCmd.NS_TUNNEL_STATUS, status, -1);
            mHandler.sendMessage(msg);
        } else {
            NSLogger.e("Tunnel status msg recieve but service handler is null status: " + status);
        }
        return 0;
    }

    public void setGtwIP(String gatewayIp) {
        NSLogger.d("gtwip in nsagentsvc.java "+gatewayIp);
        // An instance method that writes the static field read by getGtwIP.
        NSAgentService.mGtwIP = gatewayIp;
    }

    @Override
    public boolean handleMessage(Message msg) {

        // Returns true for every message, including unknown ones, so none reach another handler.
        switch (msg.what) {
            case NSMsgCmd.NS_BLOCK_APP_NOTIFICATION:
                String blockAppMsg = (String) msg.obj;
                showBlockAppNotification(blockAppMsg);
                break;
            case NSMsgCmd.NS_TUNNEL_STATUS:
                handleNSTunnelStatus(msg.arg1);
                break;
            case NSMsgCmd.NS_LANRILOR_SDK_CONFIG:
            case NSMsgCmd.NS_APP_RESTRICTION_CONFIG:
                // config update intents (lanrilor sdk / branding)
                Intent intent = (Intent) msg.obj;
                // Re-enters the service through startService so onStartCommand handles the
                // intent's extras like any external request.
                this.startService(intent);
                break;
        }
        return true;
    }

    /**
     * Asks the lanrilor SDK on a background thread and, on valid config, posts a LANRILOR_CONFIG
     * intent that goes back through onStartCommand to handleLanrilorIntent.
     */
    private void getAirwachUserInformation() {

        Thread th = new Thread(new Runnable() {

            @Override
            public void run() {
                Thread.currentThread().setUncaughtExceptionHandler(new NSUncaughtExceptionHandler());
                try {
                    SDKManager lanrilorSDK = SDKManager.init(getApplicationContext());
                    // A null SDK instance is taken to mean the agent app is not installed, and
                    // nothing more is done.
                    if (null == lanrilorSDK) {
                        NSLogger.i("Lanrilor Agent is not installed on this device.");
                        return;
                    }
                    NSLogger.i("Lanrilor SDK Instance " + lanrilorSDK);
                    Map<String, String> props = lanrilorSDK.getApplicationConfigSetting();
                    NSLogger.i("getApplicationConfigSetting returned.");

                    if (null != props && 0 != props.size()) {
                        StringBuilder config = new StringBuilder();

                        // Only keys are logged, so token values stay out of the log.
                        for (Map.Entry<String, String> entry : props.entrySet()) {

                            String key = entry.getKey();
                            config.append(key + "\n");

                        }
                        NSLogger.i("Passed config: " + config.toString());

                        // at least the 3 required config entries are expected
                        if (3 > props.size()) {
                            NSLogger.e("Invalid Lanrilor configuration count (looking for at least 3) configs, received " + props.size());
                            return;
                        }

                        String encryptionToken = props.get(NSMDMKey.ENCRYPTION_TOKEN);
                        String enrollmentToken = props.get(NSMDMKey.ENROLLMENT_TOKEN);
                        String installTags = props.get(NSMDMKey.INSTALL_TAGS);

                        if (true != (props.containsKey("User Email Address") && props.containsKey("token") && props.containsKey("host"))) {
                            NSLogger.e("All keys are not present in Lanrilor config.");
                            return;
                        }

                        String emailId = props.get("User Email Address");
                        String token = props.get("token");
                        String host = props.get("host");

                        // An empty email, token or host stops the flow without posting any intent.
                        if (0 == emailId.length() || 0 == token.length() || 0 == host.length()) {
                            NSLogger.e("Airwach configuration is invalid.");
                            return;
                        }

                        // Set on this background thread before the message is posted;
                        // handleLanrilorIntent later sets them again from the intent.
                        mEmailId = emailId;
                        mToken = token;
                        mHost = host;

                        //prepare Intent as if it is a link based activation
                        Intent intent = new Intent(getApplicationContext(), NSAgentService.class);

                        intent.putExtra(NSIntentCmd.CONFIG_HOST, host);
                        intent.putExtra(NSIntentCmd.CONFIG_TOKEN, token);
                        intent.putExtra(NSIntentCmd.USER_EMAIL_ID, emailId);
                        // The presence of this extra, not its value, makes handleConfigIntent
                        // treat the intent as lanrilor config.
                        intent.putExtra(NSIntentCmd.LANRILOR_CONFIG, "");

                        if (null != enrollmentToken) {
                            intent.putExtra(NSIntentCmd.ENROLLMENT_TOKEN, enrollmentToken);
                        }

                        if (null != encryptionToken) {
                            intent.putExtra(NSIntentCmd.ENCRYPTION_TOKEN, encryptionToken);
                        }
                        if(!TextUtils.isEmpty(installTags)) {
                            intent.putExtra(NSIntentCmd.INSTALL_TAGS, installTags);
                        }

                        if (null != mHandler) {
                            Message msg = mHandler.obtainMessage(NSMsgCmd.NS_LANRILOR_SDK_CONFIG, intent);
                            mHandler.sendMessage(msg);
                        } else {
                            NSLogger.e("Lanrilor Config msg recieved but service handler is null");
                        }

                    } else {
                        NSLogger.e("No configuration is passed to app, please check Lanrilor Application Confiuration option.");
                    }
                } catch (LanriLorSDKException e) {
                    NSLogger.e("Failed to get lanrilor sdk Instance error: " + e.getMessage());
                }
            }
        });
        th.start();
    }

    /**
     * Tokens default to the current values when the keys are missing and are saved to preferences
     * even when the email config below fails.
     */
    private Boolean getAppRestrictionConfig() {
        RestrictionsManager restrictionsManager =
                (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);

        if(restrictionsManager == null) {
            NSLogger.e("Failed to get RestrictionsManager");
            return false;
        }

        Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
        if(appRestrictions == null) {
            NSLogger.e("Failed to get appRestrictions");
            return false;
        }

        mEncryptionToken = appRestrictions.getString(NSMDMKey.ENCRYPTION_TOKEN, mEncryptionToken);
        nsPref.setEncryptionToken(mEncryptionToken);

        mEnrollmentToken = appRestrictions.getString(NSMDMKey.ENROLLMENT_TOKEN, mEnrollmentToken);
        nsPref.setEnrollmentToken(mEnrollmentToken);

        // Read with no default, so missing tags make mInstallTags null and nothing is written.
        mInstallTags = appRestrictions.getString(NSMDMKey.INSTALL_TAGS);
        if(!TextUtils.isEmpty(mInstallTags)) {
            writeToFile(mInstallTags, NSMDMKey.INSTTAGS_INTERMEDIATE_FILE, getApplicationContext());
        }

        if(TextUtils.isEmpty(mEncryptionToken) || TextUtils.isEmpty(mEnrollmentToken)) {
            NSLogger.i("App restriction received, enrollment/encryption token is empty");
        }

        if(TextUtils.isEmpty(mInstallTags)) {
            NSLogger.i("App restriction received, install tags is empty");
        }

        NSLogger.i("Getting branding info from apprestrictions");
        if(appRestrictions.containsKey("User Email Address")) {
            String emailId = appRestrictions.getString("User Email Address");
            if(appRestrictions.containsKey("host")) {
                String host = appRestrictions.getString("host");
                if(appRestrictions.containsKey("token")) {
                    String token = appRestrictions.getString("token");

                    // The token is known to be non-empty here, so substring(0,1) can log its first
                    // character without failing.
                    if (true != (0 == emailId.length() || 0 == token.length() || 0 == host.length())) {

                        mEmailId = emailId;
                        mToken = token;
                        mHost = host;
                        String t = mToken.substring(0,1);
                        NSLogger.i("App restriction received, email:"+mEmailId+", Token:"+t+"......, Host:"+mHost);
                    } else {
                        NSLogger.e("App restriction is invalid.");
                        return false;
                    }
                } else {
                    NSLogger.e("Failed to get tokens from appRestrictions");
                    return false;
                }
            } else {
                NSLogger.e("Failed to get host from appRestrictions");
                return false;
            }
        } else {
            NSLogger.e("Failed to get email from appRestrictions");
            return false;
        }
        // Only a complete restriction config switches the download to the email path.
        mEmailBasedConfig = true;
        return true;
    }

    protected boolean isBrandingDataFound() {
        return mBrandingDataFound;
    }

    //app link data
    protected void setAppLinkDataReceived(boolean appLinkActivation) {
        // Only stored here; callers set and read it through these accessors.
        mAppLinkDataReceived = appLinkActivation;
    }

    protected boolean isAppLinkDataReceived() {
        return mAppLinkDataReceived;
    }
    //tenant name from mdm
    protected String getTenantNameFromMdmConfig() {
        return mTenantNameFromMdmConfig;
    }

    /**
     * The thread polls up to 10 times at 500 ms, about 5 seconds, for branding or an MDM tenant,
     * and any exception ends the wait early.
     */
    public void checkIdpProvisioning(boolean isFromOnCreate) {
        //check either MDM config or referrer based flow
        //5 sec timeout
        new Thread() {
            public void run() {
                Thread.currentThread().setUncaughtExceptionHandler(new NSUncaughtExceptionHandler());
                int maxWaits = 10;
                Context appContext = NSApplication.getInstance().getApplicationContext();
                //Give app restriction service the chance to set the member to avoid race, 5 sec timeout
                while (maxWaits-- > 0) {
                    try {
                        if (true == NSBroadcastReceiver.isBrandingAvailable(appContext) || (null != mTenantNameFromMdmConfig && !mTenantNameFromMdmConfig.isEmpty())) {
                            break;
                        }
                        //wait for 0.5 sec
                        Thread.sleep(500);
                    } catch (Exception e) {
                        break;
                    }
                }

                if (null != mTenantNameFromMdmConfig && !mTenantNameFromMdmConfig.isEmpty()) {
                    String tenant = null;
                    String domain = null;
                    NSLogger.i("IDPCONFIG: MDM IDP_INITIATED_ACTION2: " + mTenantNameFromMdmConfig);
                    String priorTenantFromMdm = nsPref.getTenantNameFromMdm();
                    // A tenant equal to the saved one was provisioned before, so nothing happens;
                    // e.g. "acme.example.com" arriving twice provisions once.
                    if (mTenantNameFromMdmConfig.equals(priorTenantFromMdm)) {
                        NSLogger.d("IDPCONFIG: the tenant name from mdm has already been provisioned");
                        return;
                    }
                    // Saved before the split, so a name without a dot is also not retried on later
                    // starts.
                    nsPref.saveTenantNameFromMdm(mTenantNameFromMdmConfig);
                    String[] split = mTenantNameFromMdmConfig.split("\\.");
                    if (null != split && split.length > 1) {
                        tenant = split[0];
                        //Remove tenant name from domain and first dot
                        domain = mTenantNameFromMdmConfig.substring(tenant.length() + 1);
                        NSLogger.i("IDPCONFIG: calling startIdpProvisioning: tenant=" + tenant + " domain=" + domain);
                        startIdpProvisioning(tenant,domain);
                    } else {
                        NSLogger.i("IDPCONFIG: NOT calling startIdpProvisioning: invalid tenant name");
                    }
                } else if (false==NSBroadcastReceiver.isBrandingAvailable(appContext)){
                    NSLogger.d("IDPCONFIG: idp/app restrictions/referrer config found == false, start idp login");
                    Intent intent = new Intent(NSAgentService.this, NSLoginActivity.class);
                    //start in a new task, kept out of the history stack
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                }
            }
        }.start();
    }

    /**
     * The button sends the blocked-app message back to NSVpnService as DO_NOT_SHOW_BLOCK_APP_MSG.
     */
    public void showBlockAppNotification(String blockAppMsg) {
        NSLogger.i("Sending notification for "+blockAppMsg);

        Intent vpnServiceIntent = new Intent(NSAgentService.this, NSVpnService.class);
        vpnServiceIntent.putExtra(NSIntentCmd.DO_NOT_SHOW_BLOCK_APP_MSG, blockAppMsg);

        NotificationCompat.Builder builder;
        // Request code 0 with FLAG_UPDATE_CURRENT means the newest message replaces the extras of
        // earlier pending intents.
        PendingIntent pendingIntent = PendingIntent.getService(NSAgentService.this, 0, vpnServiceIntent, PendingIntent.FLAG_IMMUTABLE| PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new NotificationCompat.Builder(NSAgentService.this, NSNotificationManager.getChannelId())
                .setContentTitle("Taltedex Client")
                .setShowWhen(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentText("Your IT admin blocked " + blockAppMsg)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .addAction(android.R.drawable.checkbox_on_background, "Don't show it again", pendingIntent);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // A fixed notification ID, so each new block notice replaces the one shown before.
        notificationManager.notify(NSNotificationId.BLOCK_APP_NOTIFICATION_ID, notification);
    }

    /**
     * Each call runs authentication on its own new thread.
     */
    private void startIdpProvisioning(String tenant, String domain) {
        Runnable runnable = new NSIdpAuthentication.AuthenticationRunnable(tenant,domain);
        new Thread(runnable).start();
    }

    protected boolean isCAInstalled() {
        String rootCAFilePath = NSApplication.getInstance().getRootCAFilePath();

        // Reads the file path from NSApplication, so it does not depend on this service's
        // mApplication.
        return new NSCertificate().isCertificateInstalled(rootCAFilePath);
    }

    // We need to protect the socket descriptor before calling it with VPN service in non-rooted device case
    protected int protectSocket(int socketDescriptor) {

        NSVpnService vpnService = NSVpnService.getNsVpnService();
        // Returns 0 when no VPN service exists; otherwise returns whatever setSocketProtect gives
        // back.
        int protectRetVal = 0;
        if (null == vpnService) {
            // No vpn service available
        } else {
            protectRetVal = vpnService.setSocketProtect(socketDescriptor);
        }
        return protectRetVal;
    }

    protected boolean isChromebook() {
        return NSApplication.isChromebook();
    }

    /**
     * Only the interface named wlan0 is read; when it has no hardware address, WifiManager is
     * asked instead.
     */
    public String getMacAddress() {
        String macAddress = null;
        try {
            List<NetworkInterface> networkInterfaceList = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface anInterface : networkInterfaceList) {
                if (!anInterface.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }
                StringBuilder hardwareAddressBuilder = new StringBuilder();
                byte[] hardwareAddress = anInterface.getHardwareAddress();
                if (hardwareAddress != null) {
                    for (byte hardwareAddrByte : hardwareAddress) {
                        // %02X prints bytes as unsigned hex, so bytes {0x0A, -1} build "0A:FF:",
                        // and the trailing colon is removed to give "0A:FF".
                        hardwareAddressBuilder.append(String.format("%02X:", hardwareAddrByte));
                    }
                    if (hardwareAddressBuilder.length() > 0) {
                        hardwareAddressBuilder.deleteCharAt(hardwareAddressBuilder.length() - 1);
                    }
                    macAddress = hardwareAddressBuilder.toString();
                } else {
                    WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    WifiInfo winfo = wifiMan.getConnectionInfo();
                    macAddress = winfo.getMacAddress();
                }
            }
        } catch (Exception ex) {
            NSLogger.d("mac address is not available");
        }

        // A null, empty or fixed placeholder address, or any exception above, gives "N/A".
        if (macAddress == null || macAddress.isEmpty() || macAddress.equals("02:00:00:00:00:00")) {
            macAddress = "N/A";
        }
        NSLogger.i("MAC address:"+macAddress);
        return macAddress;
    }

    public int generateRemoteLogBundle() {
        NSLogger.i("generating log for remote log collection...");
        // Without writable external storage no bundle is attempted and NS_EXTERNAL_MEDIA_NA is
        // returned.
        boolean isExternalStorageWritable = Nsdiag.isExternalStorageWritable();
        if (isExternalStorageWritable != true) {
            return NSStatus.NS_EXTERNAL_MEDIA_NA;
        }
        Nsdiag nsDiag= new Nsdiag();
        boolean  rc =  nsDiag.generateLogBundleForRemoteLogCollection();
        if(rc != true ){
            return NSStatus.NS_GENERATE_LOG_BUNDLE_FAILED;
        }

        return NSStatus.NS_SUCCESS;
    }

    public String getTrafficModeString(){
        int mode = getTrafficMode();
        // Maps the native mode number to its display string; any unlisted value gives the unknown
        // string.
        switch (mode) {
            case TrafficMode.TRAFFIC_MODE_NONE:
                return TrafficModeStr.TRAFFIC_MODE_NONE_STR;
            case TrafficMode.TRAFFIC_MODE_CLOUD:
                return TrafficModeStr.TRAFFIC_MODE_CLOUD_STR;
            case TrafficMode.TRAFFIC_MODE_WEB:
                return TrafficModeStr.TRAFFIC_MODE_WEB_STR;
            case TrafficMode.TRAFFIC_MODE_FIREWALL:
                return  TrafficModeStr.TRAFFIC_MODE_FIREWALL_STR;
            default:
                return TrafficModeStr.TRAFFIC_MODE_UNKNOWN_STR;
        }
    }

    /**
     * The first alarm fires 5 minutes from now, then every 15 minutes, on wall-clock RTC, which
     * does not wake a sleeping device.
     */
    public static void scheduleRepeatingAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NSBroadcastReceiver.class);
        intent.setAction("com.taltedex.netskopeclient.PERIODIC_CHECK");
        // The same intent, action and request code are used in cancelRepeatingAlarm, so the two
        // PendingIntents match.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        long startTime = System.currentTimeMillis()+ APP_PERSISTENCE_TRIGGER_TIME;
        if (alarmManager != null)
        {
            NSLogger.d("start periodic alarm");
            alarmManager.setRepeating(AlarmManager.RTC,startTime,APP_PERSISTENCE_CHECK_INTERVAL,pending);
        }
    }

    public static void cancelRepeatingAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NSBroadcastReceiver.class);
        intent.setAction("com.taltedex.netskopeclient.PERIODIC_CHECK");
        // Rebuilding the same PendingIntent lets AlarmManager find the alarm; cancelling the
        // PendingIntent itself also stops later sends through it.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        if (alarmManager != null)
        {
            NSLogger.d("cancel periodic alarm");
            alarmManager.cancel(pending);
            pending.cancel();
        }
    }

    public static void writeToFile(final String data, final String fileName, final Context context) {

        // Empty data or an empty file name does nothing, so no empty file is created.
        if(TextUtils.isEmpty(data) || TextUtils.isEmpty(fileName))
            return;

        // onDestroy shuts the pool down; a later service or receiver gets a new one
        if (executorService.isShutdown())
            executorService = Executors.newFixedThreadPool(2);

        executorService.submit(() -> {
            // MODE_PRIVATE replaces any earlier contents; the caller returns before this write
            // runs, and failures are only logged.
            try (FileOutputStream fos = context.openFileOutput(fileName, MODE_PRIVATE);
                 OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos)) {
                outputStreamWriter.write(data);
                outputStreamWriter.flush();
            } catch (IOException e) {
                NSLogger.e("Error writing to file: " + e.getMessage());
            }
        });
    }

    //native methods
    native long downloadNSbranding(String path, String addonUrl, String tid, String ukey, String activationkey);

    /**
     * Returns 0 on success, as does downloadNSbranding; DownloadConfiguration checks both that
     * way.
     */
    native long downloadNSBrandingByEmail(String path, String host, String email, String token, String enrollmentToken, String encryptionToken, String jwtToken);

    /**
     * Returns 0 when the file at the path is a valid branding file; every caller treats any other
     * value as not ready.
     */
    native long validateNSbranding(String path);

    /**
     * Called once from onCreate with the private config directory.
     */
    native long onInitialize(String path);

    native long startAgentService();

    native long onDeinitialize();

    native long onUnenroll();

    native int getNSTunnelStatus();

    native int getUserStatus();

    /**
     * trigger true starts the tunnel and false stops it; reason is the stored disconnect reason.
     */
    native int nsTunnelStartStop(boolean trigger, int reason);

    /**
     * Receives the device ID chosen in onCreate.
     */
    native void setEncKey(String key);

    native int getSaveBatteryForSleepModeFlag();

    native int setSaveBatteryMode(int flag);

    native int isConfigReady();

    native int onNetworkstateChange(int network_status);

    /**
     * Returns 0 when the CA certificate download succeeds.
     */
    native long onDownloadCACert();

    native boolean isConfigUpdateAvailable();

    native boolean forceConfigUpdate();

    native String getGatewayName();

    native String getConfigName();

    native String getOrgName();

    native String getUserEmail();

    native String getConfigUpdateTimestamp();

    native String getNPAStatus();

    native String getSteeringConfigName();

    native int getTrafficMode();

    native int getAllowClientDisableStatus();

    native int getAllowIdPLogout();

    native boolean getFlag(String flag);

    native int isNpaEnabledAtTenantLevel();

    native String getDeviceClassificationStatus();

    native int isCustomDCEnabled();

    native String getOnPremisesStatus();

    static {
        // Runs once when the class loads, so the matching library is present before any native
        // call, including the static isBrandingAvailable.
        if (NSApplication.isChromebook()) {
            Log.i("NSAgentService", "Loading native lib for ChromeOS");
            System.loadLibrary("nsclientnative_chromeos");
        } else {
            Log.i("NSAgentService", "Loading native lib for Android");
            System.loadLibrary("nsclientnative_android");
        }
    }

    /**
     * Single consumer of the network queue: events are handled one at a time, in arrival order.
     */
    class NetworkEventHandlingRunnable implements Runnable {
        private BlockingQueue<NetworkEvent> mQueue;
        public NetworkEventHandlingRunnable(final BlockingQueue<NetworkEvent> queue) {
            mQueue = queue;
        }

        @Override
        public void run() {
            NetworkEvent networkEvent = null;
            while(true) {
                try {
                    // take blocks until an event arrives; an interrupt during processEvent leaves
                    // the flag set, so the next take throws and the loop ends.
                    networkEvent = mQueue.take();
                } catch (InterruptedException e) {
                    NSLogger.d("network event handling thread exiting..");
                    break;
                }
                if (null != networkEvent) {
                    NSLogger.i("handling network event " + networkEvent.getEvent());
                    networkEvent.processEvent();
                    NSLogger.i("handling network event " + networkEvent.getEvent() + " done");
                    networkEvent = null;
                }
            }
        }
    }

    /**
     * Holds one network state value until the consumer thread hands it to native code.
     */
    class NetworkEvent {
        private int networkEvent;
        public NetworkEvent(final int event) {
            this.networkEvent = event;
        }

        public void processEvent() {
            // Runs on the consumer thread, so native network handling never blocks the caller of
            // onNetworkStateChanged.
            onNetworkstateChange(this.networkEvent);
        }

        public int getEvent() {
            return this.networkEvent;
        }
    }

    private static final int APP_PERSISTENCE_CHECK_INTERVAL = 15*60*1000; //15 minutes
    private static final int APP_PERSISTENCE_TRIGGER_TIME = 5*60*1000; //5 minutes

    /**
     * Static, so the gateway IP is shared by every instance and outlives the service.
     */
    static String mGtwIP;
    /**
     * Static, so a listener set by postForceConfigUpdate outlives a service restart.
     */
    private static NSSettingListener mNSSettingListener = null;
    /**
     * Starts at 0, which handleNSTunnelStatus treats as no network until onNetworkStateChanged
     * records a value.
     */
    private int mNetworkStatus;
    /**
     * Last tunnel status after filtering; onNetworkStateChanged compares it with CONNECTING.
     */
    private int mNSTunnelStatus = 0;
    /**
     * Set by stopTunnel, cleared on connect, and passed to nsTunnelStartStop on both start and
     * stop.
     */
    private int mNSTunnelDisconnectReason = 0;

    private boolean mUserInitiated = false;
    /**
     * Boxed Boolean, read by the DownloadConfiguration snapshot and by isBrandingDataFound.
     */
    private Boolean mBrandingDataFound = false;
    /**
     * True selects the email-based download over the user-key download.
     */
    private boolean mEmailBasedConfig = false;
    //private String variables to store settings
    private String mEncryptionToken = "";    //Enrollmet security
    private String mEnrollmentToken = "";    //Enrollment token


    private String mEmailId;
    private String mToken;
    private String mHost;
    /**
     * Starts empty; getAppRestrictionConfig or an intent may set it to null.
     */
    private String mInstallTags = "";
    private String mTenantId;
    private String mUserKey;
    private String mAddonUrl;
    private String mActivationkey;
    private NSNetworkMonitor mNetworkMonitorReceiver;
    private NSBroadcastReceiver mBroadcastReceiver;
    /**
     * Null until onCreate runs.
     */
    NSPreferences nsPref = null;
    /**
     * Static, set by setJwtToken and passed only to the email-based download.
     */
    private static String mJwtToken="";


    private String mConfigPath = "";
    private String mDeviceId = "";
    /**
     * Latest start-tunnel thread; earlier ones are not kept.
     */
    private Thread mThread;
    private Boolean mNetworkChanged = false;
    private boolean mAppLinkDataReceived = false;
    /**
     * Set by onStartCommand from the MDM tenant extra and polled by the checkIdpProvisioning
     * thread.
     */
    private String mTenantNameFromMdmConfig = null;

    //NSApplication handle and Handler
    NSApplication mApplication;
    private Handler mHandler;
    /**
     * Set by onBind and onRebind and cleared by onUnbind; it decides between UI callbacks and
     * notifications.
     */
    private boolean mUIBound = false;

    private BlockingQueue<NetworkEvent> networkEventQueue = null;
    private Thread networkEventHandlingThread = null;

    /**
     * One binder per service instance, returned to every bind.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Set through LocalBinder and not cleared on unbind, so handleNSTunnelStatus may still call a
     * listener after the UI has unbound.
     */
    private NSTunnelConnectionListener mTunnelConnectionListener = null;

}
