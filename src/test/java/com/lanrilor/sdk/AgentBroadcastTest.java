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
                .putExtra("message_type", "clear_app_data").putExtra("need_clear_appdata", true)
                .putExtra("message_token", token));
        ShadowLooper.idleMainLooper();
        Intent started = nextStartedService(LanriLorSDKIntentService.class);
        assertFalse(started.getBooleanExtra("is_local_broadcast", true));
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
        Intent hide = new Intent(app.getPackageName() + ".HIDE_ICON");
        Robolectric.buildIntentService(AppIconHideService.class, hide).create().handleIntent();
        ComponentName launcher = new ComponentName(app, "com.taltedex.netskopeclient.MainActivity");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(launcher));
    }
}
