package com.lanrilor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.taltedex.netskopeclient.LanriLorSDKIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AgentBroadcastTest extends AgentTestBase {

    /** Sends the agent's broadcast and runs the intent service the SDK receiver started with it. */
    private void broadcastClearAppData(String token) {
        app.sendBroadcast(new Intent(app.getPackageName() + LanriLorSDKConstants.DEFAULT_INTENT_ACTION_NAME)
                .putExtra(LanriLorSDKConstants.EXTRA_MESSAGE_TYPE, LanriLorSDKConstants.SDK_CLEAR_APP_DATA)
                .putExtra(LanriLorSDKConstants.SDK_NEED_CLEAR_APPDATA, true)
                .putExtra(LanriLorSDKConstants.EXTRA_MESSAGE_TOKEN, token));
        ShadowLooper.idleMainLooper();
        Intent started = nextStartedService(LanriLorSDKIntentService.class);
        assertFalse(started.getBooleanExtra(LanriLorSDKConstants.EXTRA_MESSAGE_IS_LOCAL, true));
        Robolectric.buildIntentService(LanriLorSDKIntentService.class, started).create().handleIntent();
    }

    @Test
    public void clearAppDataNeedsTheAgentsToken() throws Exception {
        initSdk();
        File data = new File(app.getFilesDir(), "nsconfig.json");
        assertTrue(data.createNewFile());

        broadcastClearAppData("forged-token");
        assertTrue(data.exists());
        broadcastClearAppData(agent.broadcastToken);
        assertFalse(data.exists());
    }

    @Test
    public void hideIconDisablesTheLauncherActivity() {
        Robolectric.buildIntentService(AppIconHideService.class,
                new Intent(app.getPackageName() + LanriLorSDKConstants.HIDE_ICON_INTENT_ACTION_NAME))
                .create().handleIntent();
        ComponentName launcher = new ComponentName(app.getPackageName(), "com.taltedex.netskopeclient.MainActivity");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(launcher));
    }
}
