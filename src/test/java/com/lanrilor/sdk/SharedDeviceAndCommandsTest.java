/*
 * Checks the shared-device check-out and check-in flow, DND status, proxy session tokens, the
 * Kerberos token, MAG certificate keys, and the device commands that SDKManager forwards to the
 * fake agent. Check-out needs an EULA to be accepted before it completes. Shared-device calls fail
 * when the agent reports API version 1. The commands must reach the agent in the order they are
 * called.
 */
package com.lanrilor.sdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrilor.androidagent.AgentService;
import com.lanrilor.sdk.shareddevice.CheckoutResponse;
import com.lanrilor.sdk.shareddevice.SharedDeviceStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedDeviceAndCommandsTest extends AgentTestBase {

    @Test
    public void checkOutAcceptEulaAndCheckIn() throws Exception {
        SDKManager sdk = initSdk();
        // The first check-out only returns the EULA. The device counts as checked out once
        // acceptCheckoutEULA reports CHECKOUT_DONE.
        CheckoutResponse response = sdk.checkOutDevice("jdoe", "enrol-pass", "store-12");
        assertEquals(AgentService.CHECKOUT_EULA_REQUIRED, response.getStatus());
        assertEquals("Shared device terms of use", response.getEulaContent());
        assertEquals(AgentService.CHECKOUT_DONE, sdk.acceptCheckoutEULA("jdoe", true).getStatus());

        SharedDeviceStatus status = sdk.getSharedDeviceStatus();
        assertTrue(status.isCheckedOut());
        assertEquals("jdoe", status.getUserName());
        assertEquals("store-12", status.getGroupId());
        // Check-in returns 1, and after that the status is no longer checked out.
        assertEquals(1, sdk.checkInDevice());
        assertFalse(sdk.getSharedDeviceStatus().isCheckedOut());
    }

    @Test
    public void sharedDeviceCallsNeedApiVersion2() throws Exception {
        // The agent reports API version 1, so check-out fails with SDK_RES_UNEXPECTED_EXCEPTION.
        agent.apiVersion = 1;
        SDKManager sdk = initSdk();
        assertFails(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION, () -> sdk.checkOutDevice("jdoe", "enrol-pass", "g"));
    }

    @Test
    public void dndTokensAndKeys() throws Exception {
        SDKManager sdk = initSdk();
        assertTrue(sdk.isDNDEnabled());
        // DND is enabled by the agent, but no status is set until setDNDStatus is called.
        assertFalse(sdk.isDNDStatusSet());
        assertTrue(sdk.setDNDStatus(true));
        assertTrue(sdk.isDNDStatusSet());

        assertEquals(1, sdk.setF5SessionToken(ProxyType.F5, "f5-session"));
        assertEquals("f5-session", sdk.getSessionToken(ProxyType.F5));
        // Only the F5 token was set, so MAG has none.
        assertNull(sdk.getSessionToken(ProxyType.MAG));
        assertTrue(sdk.getKerberosToken("corp.example", "jdoe", "pw").startsWith("krb5:jdoe@CORP.EXAMPLE:"));
        assertEquals(agent.magCertificateKeys, sdk.getMagCertificateKeys());
    }

    @Test
    public void deviceCommandsReachTheAgent() throws Exception {
        SDKManager sdk = initSdk();
        sdk.requestEnterpriseWipe();
        sdk.requestEnterpriseReset();
        sdk.requestFactoryReset();
        sdk.rebootDevice();
        assertTrue(sdk.autoUnenroll());
        // After autoUnenroll the device reports not enrolled, and autoEnroll then moves it into
        // the "kiosk" group.
        assertFalse(sdk.isEnrolled());
        assertTrue(sdk.autoEnroll("kiosk", "kiosk-user", "pw", "https://discovery.agent.example"));
        assertEquals("kiosk", sdk.getGroupId());
        // The agent records each command by name, so this list also checks the order of the calls.
        assertEquals(asList("enterpriseWipe", "enterpriseReset", "factoryReset", "reboot", "autoUnenroll",
                "autoEnroll"), agent.commands);
    }
}
