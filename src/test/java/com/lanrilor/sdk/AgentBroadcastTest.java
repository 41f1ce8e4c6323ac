package com.lanrilor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AgentBroadcastTest extends AgentTestBase {

    private void broadcastClearAppData(String token) {
        sendAgentBroadcast(new Intent().putExtra("message_type", "clear_app_data").putExtra("need_clear_appdata", true)
                .putExtra("message_token", token));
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
    public void unhideIconBringsTheHiddenLauncherActivityBack() {
        Robolectric.buildIntentService(AppIconHideService.class, new Intent(app.getPackageName() + ".HIDE_ICON"))
                .create().handleIntent();
        ComponentName launcher = new ComponentName(app, "com.taltedex.netskopeclient.MainActivity");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(launcher));
        Robolectric.buildIntentService(AppIconHideService.class, new Intent(app.getPackageName() + ".UNHIDE_ICON"))
                .create().handleIntent();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(launcher));
    }
}
