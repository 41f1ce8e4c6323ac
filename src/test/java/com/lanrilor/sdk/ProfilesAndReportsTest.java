/*
 * Checks that policies, profiles, app configuration, profile groups and analytics reach the app
 * from the fake agent or flow back to it. App configuration is read both as a map and as JSON for
 * a package id. Profile groups are looked up by type and UUID and then removed. An analytics queue
 * is sent to the agent and parsed back to compare each event.
 */
package com.lanrilor.sdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrilor.sdk.profile.AnalyticsEvent;
import com.lanrilor.sdk.profile.AnalyticsEventQueue;
import com.lanrilor.sdk.profile.ApplicationProfile;
import com.lanrilor.sdk.profile.RestrictionPolicy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfilesAndReportsTest extends AgentTestBase {

    @Test
    public void policiesAndProfiles() throws Exception {
        SDKManager sdk = initSdk();
        RestrictionPolicy restrictions = sdk.getRestrictionPolicy();
        assertTrue(restrictions.isPreventCopyPaste());
        assertFalse(restrictions.isPreventCamera());

        ApplicationProfile profile = sdk.getApplicationProfile();
        assertEquals("app-profile-7", profile.getProfileId());
        assertEquals("Default app profile", profile.getName());
        // The report string is handed to the agent unchanged.
        assertTrue(sdk.reportApplicationProfile("{\"compliant\":true}", true));
        assertEquals("{\"compliant\":true}", agent.reportedProfile);

        assertEquals(asList("intranet.corp.example"), sdk.getIntegratedAuthenticationProfile().getAllowedSites());
        // The agent's logging settings carry level 4.
        assertEquals(4, sdk.getLoggingSettings().getLogLevel());
        assertEquals("{\"theme\":\"dark\"}", sdk.getCustomSettings());
    }

    @Test
    public void applicationConfiguration() throws Exception {
        SDKManager sdk = initSdk();
        // The agent starts with no configuration, so the setting map is empty.
        assertTrue(sdk.getApplicationConfigSetting().isEmpty());

        agent.appConfig.put("host", "tenant.vendor.example");
        agent.appConfig.put("token", "tok-42");
        // Entries added after init show up on the next read, so the settings are fetched from the
        // agent on each call.
        assertEquals(agent.appConfig, sdk.getApplicationConfigSetting());
        JSONObject json = new JSONObject(sdk.getAppConfigJSONbyPkgId(app.getPackageName()));
        // host was put first and token second, so index 1 of the configuration array is the token
        // entry. This relies on the order of insertion being kept.
        assertEquals("tok-42", json.getJSONArray("configuration").getJSONObject(1).getString("value"));
        // Another package's id gets null, not this app's configuration.
        assertNull(sdk.getAppConfigJSONbyPkgId("com.other.example"));
    }

    @Test
    public void configurationEntryWithoutValueIsUnexpected() throws Exception {
        // A configuration entry with a null value makes the read fail with
        // SDK_RES_UNEXPECTED_EXCEPTION instead of returning the map.
        agent.appConfig.put("host", null);
        SDKManager sdk = initSdk();
        assertFails(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION, sdk::getApplicationConfigSetting);
    }

    @Test
    public void profileGroupsAndVpnWhitelist() throws Exception {
        agent.profileTypes.put("uuid-vpn", "vpn");
        agent.profileTypes.put("uuid-wifi", "wifi");
        agent.vpnApps.put("uuid-vpn", asList(app.getPackageName()));
        SDKManager sdk = initSdk();

        assertTrue(sdk.registerProfileListener(app.getPackageName()));
        // Only uuid-vpn has type "vpn", so one profile matches.
        assertEquals(1, sdk.getProfileJSONByType("vpn").size());
        assertEquals("wifi", new JSONObject(sdk.getProfileJSONbyUUID("uuid-wifi")).getString("type"));
        assertEquals(asList(app.getPackageName()), sdk.getWhitelistedAppsForVPNProfile("uuid-vpn"));
        assertTrue(sdk.removeProfileGroup("uuid-vpn"));
        // Two groups were set up, and removing uuid-vpn leaves one.
        assertEquals(1, sdk.getAllProfileGroups().size());
    }

    @Test
    public void analyticsQueueReachesTheAgent() throws Exception {
        SDKManager sdk = initSdk();
        AnalyticsEventQueue queue = new AnalyticsEventQueue();
        assertEquals(0, queue.getCount());
        queue.queueAnalyticsEvent("tunnel", "connected");
        queue.queueAnalyticsEvent("gateway", "gw1.vendor.example");
        // A fixed date on the first event makes the date comparison below exact.
        queue.getList().get(0).setDate(1700000000000L);
        assertTrue(sdk.reportAnalytics(queue));

        // The agent receives the queue as JSON, which is parsed back into a queue to compare.
        AnalyticsEventQueue received = AnalyticsEventQueue.formEventQueuefromJson(agent.analyticsJson);
        assertEquals(queue.getSessionUUID(), received.getSessionUUID());
        assertEquals(2, received.getCount());
        // Each of the two events must keep its key, value and date, in the order it was queued.
        for (int i = 0; i < 2; i++) {
            AnalyticsEvent sent = queue.getList().get(i);
            AnalyticsEvent event = received.getList().get(i);
            assertEquals(sent.getAnalyticsKey(), event.getAnalyticsKey());
            assertEquals(sent.getAnalyticsValue(), event.getAnalyticsValue());
            assertEquals(sent.getDate(), event.getDate());
        }
    }
}
