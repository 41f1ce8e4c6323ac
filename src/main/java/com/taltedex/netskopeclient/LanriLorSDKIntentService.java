package com.taltedex.netskopeclient;

import android.content.Context;

import com.lanrilor.sdk.LanriLorSDKBaseIntentService;
import com.lanrilor.sdk.profile.AnchorAppStatus;
import com.lanrilor.sdk.profile.ApplicationProfile;
import com.taltedex.netskopeclient.util.SystemUtility;

/**
 * Receives the agent's messages that LanriLorSDKBroadcastReceiver hands on.
 */
public class LanriLorSDKIntentService extends LanriLorSDKBaseIntentService {

    @Override
    protected void onApplicationProfileReceived(Context context, String profileId, ApplicationProfile profile) {
        NSLogger.i("Lanrilor application profile received: " + profileId + " " + profile.getName());
    }

    @Override
    protected void onClearAppDataCommandReceived(Context context) {
        NSLogger.i("Lanrilor clear app data command received");
        SystemUtility.clearApplicationData(context);
    }

    @Override
    protected void onAnchorAppStatusReceived(Context context, AnchorAppStatus anchorAppStatus) {
        NSLogger.i("Lanrilor agent status received, version " + anchorAppStatus.getVersion());
    }

    @Override
    protected void onAnchorAppUpgrade(Context context, boolean isUpgrade) {
        NSLogger.i("Lanrilor agent upgraded: " + isUpgrade);
    }
}
