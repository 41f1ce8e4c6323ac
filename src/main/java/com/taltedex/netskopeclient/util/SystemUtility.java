package com.taltedex.netskopeclient.util;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.io.File;

/**
 * Clears the app's data and restarts the app, as unenrolment does on ChromeOS.
 */
public final class SystemUtility {
    private SystemUtility() {
    }

    /**
     * Deletes the app's files, cache and shared preferences.
     */
    public static void clearApplicationData(Context context) {
        deleteContents(context.getFilesDir());
        deleteContents(context.getCacheDir());
        deleteContents(new File(context.getApplicationInfo().dataDir, "shared_prefs"));
    }

    private static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            child.delete();
        }
    }

    /**
     * Starts the launcher activity in a new task and ends this process.
     */
    public static void triggerRebirth(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent restart = Intent.makeRestartActivityTask(launch.getComponent());
        context.startActivity(restart);
        Process.killProcess(Process.myPid());
    }
}
