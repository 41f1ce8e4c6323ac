/*
 * Runs as an IntentService that turns this app's launcher icons off or back on by disabling or
 * enabling activity components through PackageManager. Each action string is the app's own package
 * name plus the hide or unhide suffix, and they are compared without regard to case. Hiding
 * disables each activity that matches the standard main/launcher query. Unhiding finds activities
 * declared for the workspace launcher category and enables the component named by dropping "_WS"
 * from each class name. The broadcast receiver also calls the two static query helpers when the
 * workspace app is removed.
 */
package com.lanrilor.sdk;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * A service to hide and unhide the launcher icons
 * for all supported activities in the application.
 * 
 */
public class AppIconHideService extends IntentService {

    public AppIconHideService() {
        super("AppIconHideService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        // For package "com.example" these become "com.example.HIDE_ICON" and
        // "com.example.UNHIDE_ICON".
        String hideIconAction = packageName + LanriLorSDKConstants.HIDE_ICON_INTENT_ACTION_NAME;
        String unhideIconAction = packageName + LanriLorSDKConstants.UNHIDE_ICON_INTENT_ACTION_NAME;  
        if (intent != null) {
            if (intent.getAction().equalsIgnoreCase(unhideIconAction)) {
                List<ResolveInfo> list = findActivitiesToUnhide(getApplicationContext(),packageName);
                for (ResolveInfo info : list) {
                    // A workspace entry such as "com.example.MainActivity_WS" maps to
                    // "com.example.MainActivity", the launcher activity that hiding disables;
                    // DONT_KILL_APP keeps the running process alive while the state changes.
                    getPackageManager().setComponentEnabledSetting(new ComponentName(packageName, info.activityInfo.name.replace("_WS","")), 
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                } 
            } else if (intent.getAction().equalsIgnoreCase(hideIconAction)) {
                List<ResolveInfo> list = findActivitiesToHide(getApplicationContext(),packageName);
                for (ResolveInfo info : list) { 
                    getPackageManager().setComponentEnabledSetting(new ComponentName(packageName, info.activityInfo.name), 
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }
            }
        }  
    }

    /**
     * Returns an empty list rather than null when nothing matches, so callers can loop over the
     * result without a null check.
     */
    public static List<ResolveInfo> findActivitiesToUnhide(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent mainIntent = new Intent(
                "android.intent.action.WORKSPACE_MAIN", null);
        mainIntent.addCategory("android.intent.category.WORKSPACE_LAUNCHER");
        mainIntent.setPackage(packageName);

        List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
        if (apps == null) {
            apps = new ArrayList<ResolveInfo>();
        }
        return apps;
    }
    
    public static List<ResolveInfo> findActivitiesToHide(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        
        Intent mainIntent = new Intent(
                Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setPackage(packageName);

        List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
        if (apps == null) {
            apps = new ArrayList<ResolveInfo>();
        }
        return apps;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
