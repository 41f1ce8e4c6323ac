package com.lanrilor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrilor.androidagent.AgentHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDKManagerInitTest extends AgentTestBase {

    @Test
    public void initBindsToTheInstalledAgent() throws Exception {
        SDKManager sdk = initSdk();
        assertEquals(4, sdk.getAPIVersion());
        assertEquals(app.getPackageName(), agent.sharedUidPackage);

        agent.deviceUid = "REBOUND-UID";
        SDKManager rebound = offMainThread(() -> SDKManager.refreshBinding(app));
        assertEquals("REBOUND-UID", rebound.getDeviceUid());
        assertTrue(SDKManager.deinit());
    }

    @Test
    public void initWithoutTheAgentFails() {
        AgentHost.uninstall(app);
        assertFails(SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE, () -> SDKManager.init(app));
    }

    @Test
    public void callAfterDeinitHasNoContext() throws Exception {
        SDKManager sdk = initSdk();
        SDKManager.deinit();
        assertFails(SDKStatusCode.SDK_RES_DEVICE_INIT_WITHOUT_CONTEXT, sdk::getDeviceUid);
    }
}
