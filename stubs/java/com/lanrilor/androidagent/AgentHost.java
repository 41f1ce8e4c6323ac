package com.lanrilor.androidagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.lanrilor.sdk.ILanriLorSDKService;
import com.lanrilor.sdk.LanriLorSDKConstants;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * Puts the agent stand-in on the Robolectric device: its package is installed, its service
 * answers the SDK service action, and binding to that service hands over the AgentService binder.
 * Robolectric delivers onServiceConnected through the main looper, so a caller that waits for the
 * bind (SDKManager.init) has to run off the main thread while the main looper is idled.
 */
public final class AgentHost {

    public static final String PACKAGE = LanriLorSDKConstants.AGENT_APP_NAME;
    public static final ComponentName SERVICE = new ComponentName(PACKAGE, AgentService.class.getName());

    private AgentHost() {}

    /**
     * Installs the agent package and its SDK service.
     *
     * @return the agent's in-memory state, which the bound SDK talks to
     */
    public static AgentService install(Context context) {
        AgentService agent = new AgentService();
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());

        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = PACKAGE;
        packageManager.installPackage(packageInfo);

        packageManager.addServiceIfNotPresent(SERVICE);
        packageManager.addIntentFilterForService(SERVICE, new IntentFilter(ILanriLorSDKService.class.getName()));

        Application application = (Application) context.getApplicationContext();
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(SERVICE), SERVICE, agent);
        return agent;
    }

    /**
     * Removes the agent package, so that the SDK finds no agent to bind to.
     */
    public static void uninstall(Context context) {
        shadowOf(context.getPackageManager()).removePackage(PACKAGE);
    }
}
