/*
 * Checks how SDKManager binds to the installed agent, how it fails without the agent or after
 * deinit, and what an enrolled or unenrolled device answers. A refresh of the binding must run off
 * the main thread and pick up changed agent data. Queries before enrolment fail with
 * SDK_RES_DEVICE_NOT_ENROLLED.
 */
package com.lanrilor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrilor.androidagent.AgentHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BindingAndEnrolmentTest extends AgentTestBase {

    @Test
    public void initBindsToTheInstalledAgent() throws Exception {
        SDKManager sdk = initSdk();
        assertEquals(4, sdk.getAPIVersion());
        // The agent records which package asked to share its UID, and that must be this app.
        assertEquals(app.getPackageName(), agent.sharedUidPackage);

        agent.deviceUid = "REBOUND-UID";
        // The binding is refreshed off the main thread, and the new SDKManager must report the UID
        // that was changed afterwards.
        SDKManager rebound = offMainThread(() -> SDKManager.refreshBinding(app));
        assertEquals("REBOUND-UID", rebound.getDeviceUid());
        assertTrue(SDKManager.deinit());
    }

    @Test
    public void initWithoutTheAgentFails() {
        // With the agent removed, init fails with SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE instead of
        // binding.
        AgentHost.uninstall(app);
        assertFails(SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE, () -> SDKManager.init(app));
    }

    @Test
    public void callAfterDeinitHasNoContext() throws Exception {
        SDKManager sdk = initSdk();
        SDKManager.deinit();
        // An instance obtained before deinit can no longer reach a context.
        assertFails(SDKStatusCode.SDK_RES_DEVICE_INIT_WITHOUT_CONTEXT, sdk::getDeviceUid);
    }

    @Test
    public void enrolledDeviceAnswersItsQueries() throws Exception {
        SDKManager sdk = initSdk();
        assertEquals(agent.deviceUid, sdk.getDeviceUid());
        assertTrue(sdk.isEnrolled());
        assertEquals("https://console.agent.example", sdk.getServerName());
        assertEquals(agent.groupId, sdk.getGroupId());
        // A delta of 0 demands the exact float that the agent holds.
        assertEquals(agent.consoleVersion, sdk.getConsoleVersion(), 0f);
        assertEquals(agent.lastCheckinTime, sdk.getDeviceLastCheckinTime());
        assertTrue(sdk.isCompliant());
        assertFalse(sdk.isCompromised());
        assertTrue(sdk.isEnterprise());
        assertTrue(sdk.hasAPIPermission());

        SecureAppInfo info = sdk.getSecureAppInfo();
        assertEquals(agent.userName, info.getEnrollmentUsername());
        assertEquals(agent.password, info.getEnrollmentPassword());
        assertEquals(agent.userId, info.getUserID());
    }

    @Test
    public void notEnrolledAnswerThrows() throws Exception {
        // This must be set before initSdk, so that the first binding already sees an unenrolled
        // device.
        agent.enrolled = false;
        SDKManager sdk = initSdk();
        assertFalse(sdk.isEnrolled());
        assertFails(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED, sdk::getServerName);
        // The failure surfaces from the getter, not from getSecureAppInfo itself.
        assertFails(SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED, () -> sdk.getSecureAppInfo().getEnrollmentUsername());
    }
}
