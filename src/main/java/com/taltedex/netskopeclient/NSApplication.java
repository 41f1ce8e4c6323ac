/*
 * Registers the Application subclass as a process-wide singleton at startup, initialises logging
 * and starts the ANR watchdog thread. It holds the configuration directory from which the CA
 * certificate and branding file paths are built. Static helpers detect a ChromeOS device through
 * system features and parse the ChromeOS version from the build fingerprint.
 */
package com.taltedex.netskopeclient;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lanrilor.sdk.logger.AWLog;

import java.util.StringTokenizer;

public class NSApplication extends Application {
    private static NSApplication sAppInstance = null;
    private String mConfigPath = null;
    public static int CHROMEOS_VERSION_UNKNOWN = -1;

    @Override
    public void onCreate() {
        Thread.currentThread().setUncaughtExceptionHandler(new NSUncaughtExceptionHandler());
        super.onCreate();
        // getInstance throws until this assignment has run, so other classes can reach the app
        // only after onCreate starts.
        sAppInstance = this;
        AWLog.getInstance(getApplicationContext());
        new AnrMonitor().start();
    }

    public static NSApplication getInstance() {
        if (sAppInstance == null) {
            throw new IllegalStateException("Application not created yet!");
        }
        return sAppInstance;
    }

    public void setConfigPath(String path) {
        mConfigPath = path;
    }

    public String getConfigPath() {
        return mConfigPath;
    }

    public String getRootCAFilePath() {
        // Both file paths are built from whatever setConfigPath last stored.
        return mConfigPath + "/data/nscacert.pem";
    }

    public String getNSBrandingFilePath() {
        return mConfigPath + "/nsbranding.json";
    }

    public static boolean isChromebook() {
        PackageManager pm = NSApplication.getInstance().getApplicationContext().getPackageManager();
        if (pm.hasSystemFeature("org.chromium.arc")
            || pm.hasSystemFeature("org.chromium.arc.device_management")) {
            return true;
        } else {
            return false;
        }
    }

    public static int getChromeOSVersion() {
        // Non-ChromeOS devices never have their fingerprint parsed.
        if (isChromebook() == false) {
            return CHROMEOS_VERSION_UNKNOWN;
        }

        int version = CHROMEOS_VERSION_UNKNOWN;
        String fingerprint = Build.FINGERPRINT;
        NSLogger.i("fingerprint=" + fingerprint);
        /*
        The version is the number in the build fingerprint that follows "/R",
        up to the first "-".
         */
        String prefixToken = "/R";
        String suffixToken = "-";
        if (fingerprint == null || fingerprint.isEmpty()) {
            return CHROMEOS_VERSION_UNKNOWN;
        }
        // A fingerprint containing "/R96-14268" gives "96-14268"; the tokenizer takes "96", so the
        // version is 96. If "/R" is absent, start is -1, parsing begins at index 1, and any parse
        // failure yields CHROMEOS_VERSION_UNKNOWN.
        int start = fingerprint.indexOf(prefixToken);
        try {
            String unParsedVersion = fingerprint.substring(start + prefixToken.length());
            StringTokenizer tokenizer = new StringTokenizer(unParsedVersion, suffixToken);
            String versionStr = unParsedVersion;
            if (tokenizer.hasMoreTokens()) {
                versionStr = tokenizer.nextToken();
            }
            version = Integer.parseInt(versionStr);
        } catch (Exception e) {
            version = CHROMEOS_VERSION_UNKNOWN;
        }
        NSLogger.i("chromos version number="+version);
        return version;
    }

    public static boolean isAndroid13OrNewer() {
        // API level 33 is Android 13.
        return Build.VERSION.SDK_INT >= 33;
    }
}
