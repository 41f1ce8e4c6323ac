/*
 * Receives broadcasts for the app, reacts when any of the four anchor packages is installed,
 * updated or removed, and then forwards every received intent to the app's own intent service. The
 * target service class name is the app's package name plus the DEFAULT_INTENT_SERVICE_CLASS_NAME
 * suffix. On an anchor package event the receiver either notifies that service directly or, on an
 * update, first refreshes the SDK binding on a new thread. Removing the workspace app also
 * re-enables this app's launcher icons.
 */
package com.lanrilor.sdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

public class LanriLorSDKBroadcastReceiver extends BroadcastReceiver {
    
    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.v(LanriLorSDKConstants.TAG, "onReceive: " + intent.getAction());
        // Only intents other than the app's own SDK action, such as package added or removed, go
        // through package handling, but every intent, these included, is forwarded below.
        if (!intent.getAction().equals(getDefaultSupportedActionName(context))) {
            handlePackageAction(context, intent);
        }
        String intentServiceClassName = getLanriLorSDKIntentServiceClassName(context);
        Log.v(LanriLorSDKConstants.TAG, "IntentService class: " + intentServiceClassName);
        // Marks the intent as not local, so the service accepts a clear-data command only when it
        // carries a valid broadcast token.
        intent.putExtra(LanriLorSDKConstants.EXTRA_MESSAGE_IS_LOCAL, false);
        LanriLorSDKBaseIntentService.runIntentInService(context, intent, intentServiceClassName);
    }
    
    private void sendIntentForAnchorAppUpgrade(Context context, boolean isUpgrade) {
        Log.v(LanriLorSDKConstants.TAG, "Send broadcast to inform apps about the AnchorApp upgrade. isUpgrade : " + isUpgrade);
        Intent intent = new Intent(LanriLorSDKConstants.INTENT_ANCHORAPP_UPGRADED);
        intent.putExtra(LanriLorSDKConstants.EXTRA_MESSAGE_TYPE, LanriLorSDKConstants.SDK_ANCHOR_APP_UPGRADED);
        intent.putExtra(LanriLorSDKConstants.SDK_IS_ANCHORAPP_UPGRADE, isUpgrade);
        LanriLorSDKBaseIntentService.runIntentInService(context, intent, getLanriLorSDKIntentServiceClassName(context));
    }

    // Name of the intent service that handles the messages received from the agent.
    private String getLanriLorSDKIntentServiceClassName(Context context) {
        return getDefaultIntentServiceClassName(context);
    }

    private static final String getDefaultSupportedActionName(Context context) {
        return context.getPackageName() + LanriLorSDKConstants.DEFAULT_INTENT_ACTION_NAME;
    }

    private static final String getDefaultIntentServiceClassName(Context context) {
        return context.getPackageName() + LanriLorSDKConstants.DEFAULT_INTENT_SERVICE_CLASS_NAME;
    }
    
    /**
     * Matches against the four packages in ANCHOR_APP_PACKAGES without regard to case, so
     * "COM.LANRILOR.WORKSPACE" also counts.
     */
    private boolean isAnchorAppPackage(String packageName) {
        for (int i = 0; i < LanriLorSDKConstants.ANCHOR_APP_PACKAGES.length; i++) {
            if (packageName.equalsIgnoreCase(LanriLorSDKConstants.ANCHOR_APP_PACKAGES[i])) {
                return true;
            }
        }
        return false;
    }
    
    private void handlePackageAction(final Context context, Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equalsIgnoreCase(action)) {
            // Package broadcasts carry data like "package:com.lanrilor.workspace", whose
            // scheme-specific part is the bare package name.
            final String packageName = intent.getData().getSchemeSpecificPart();
            final boolean isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            Log.v(LanriLorSDKConstants.TAG, "Inside onReceive for package action intent. Package name : " + packageName + ". Action is : " + action + ". isReplacing : " + isReplacing);
            if (isAnchorAppPackage(packageName)) {
                boolean isAnchorAppUpgrade = false;
                // An uninstall, meaning a removal without replacing, notifies the service at once
                // with false; a removal that is part of an update is left to the added broadcast
                // that follows it.
                if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    if (!isReplacing) {
                        sendIntentForAnchorAppUpgrade(context, isReplacing);
                        isAnchorAppUpgrade = isReplacing;
                    }
                    
                    if (!isReplacing) {
                        // Only the plain workspace package triggers this, not its connect variant,
                        // and it reuses the same unhide mapping that drops "_WS" from activity
                        // names.
                        if (packageName.equalsIgnoreCase(LanriLorSDKConstants.WORKSPACE_APP_NAME)) {
                            // Unhide the dual app icons on LanriLor unenrollment
                            String workspacePackage = context.getPackageName();
                            List<ResolveInfo> list = AppIconHideService.findActivitiesToUnhide(context, workspacePackage);
                            for (ResolveInfo info : list) {
                                context.getPackageManager().setComponentEnabledSetting
                                (new ComponentName(workspacePackage, info.activityInfo.name.replace("_WS","")),
                                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                            }
                        }
                    }
                } else {
                    // For an added package, replacing means an update; a fresh install leaves the
                    // flag false, so nothing more happens.
                    isAnchorAppUpgrade = isReplacing;
                }
                
                if (isAnchorAppUpgrade) {
                    final boolean isUpgrade = isAnchorAppUpgrade;
                    // The binding refresh and the upgrade notification run on a separate thread
                    // rather than inside onReceive; if the refresh throws, the error is only
                    // logged and no notification is sent.
                    final Thread refreshBindingThread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Log.v(LanriLorSDKConstants.TAG, "Refreshing the binding now.");
                                SDKManager.refreshBinding(context.getApplicationContext());
                                sendIntentForAnchorAppUpgrade(context, isUpgrade);
                            } catch (LanriLorSDKException e) {
                                Log.e(LanriLorSDKConstants.TAG, "Exception while refreshing the binding for action " + action, e);
                            }
                        }
                        
                    });
                    refreshBindingThread.start();
                }
            }
        }
    }
    
}
