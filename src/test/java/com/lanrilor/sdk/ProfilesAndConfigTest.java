package com.lanrilor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrilor.sdk.profile.ApplicationProfile;
import com.lanrilor.sdk.profile.IntegratedAuthenticationProfile;
import com.lanrilor.sdk.profile.LoggingProfile;
import com.lanrilor.sdk.profile.RestrictionPolicy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProfilesAndConfigTest extends AgentTestBase {

    @Test
    public void policiesAndProfiles() throws Exception {
        SDKManager sdk = initSdk();
        RestrictionPolicy restrictions = sdk.getRestrictionPolicy();
        assertTrue(restrictions.isPreventCopyPaste());
        assertFalse(restrictions.isPreventCamera());
        assertTrue(restrictions.isPreventScreenCapture());

        ApplicationProfile profile = sdk.getApplicationProfile();
        assertEquals("app-profile-7", profile.getProfileId());
        assertEquals("Default app profile", profile.getName());
        assertTrue(sdk.reportApplicationProfile("{\"compliant\":true}", true));
        assertEquals("{\"compliant\":true}", agent.reportedProfile);
        assertTrue(agent.reportedFullReport);

        IntegratedAuthenticationProfile auth = sdk.getIntegratedAuthenticationProfile();
        assertEquals(Arrays.asList("intranet.corp.example"), auth.getAllowedSites());
        assertTrue(auth.isUseEnrollmentCredentials());

        LoggingProfile logging = sdk.getLoggingSettings();
        assertTrue(logging.isLoggingEnabled());
        assertEquals(4, logging.getLogLevel());
        assertEquals("{\"theme\":\"dark\"}", sdk.getCustomSettings());
    }

    @Test
    public void applicationConfiguration() throws Exception {
        SDKManager sdk = initSdk();
        assertEquals(Collections.emptyMap(), sdk.getApplicationConfigSetting());

        agent.appConfig.put("host", "tenant.vendor.example");
        agent.appConfig.put("token", "tok-42");
        Map<String, String> config = sdk.getApplicationConfigSetting();
        assertEquals(agent.appConfig, config);
        JSONObject json = new JSONObject(sdk.getAppConfigJSONbyPkgId(app.getPackageName()));
        assertEquals("host", json.getJSONArray("configuration").getJSONObject(0).getString("name"));
        assertNull(sdk.getAppConfigJSONbyPkgId("com.other.example"));
    }

    @Test
    public void configurationEntryWithoutValueIsUnexpected() throws Exception {
        agent.appConfig.put("host", null);
        SDKManager sdk = initSdk();
        assertFails(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION, sdk::getApplicationConfigSetting);
    }

    @Test
    public void profileGroupsAndVpnWhitelist() throws Exception {
        agent.profileTypes.put("uuid-vpn", "vpn");
        agent.profileTypes.put("uuid-wifi", "wifi");
        agent.vpnApps.put("uuid-vpn", Arrays.asList(app.getPackageName()));
        SDKManager sdk = initSdk();

        assertTrue(sdk.registerProfileListener(app.getPackageName()));
        assertEquals(1, sdk.getProfileJSONByType("vpn").size());
        assertEquals("wifi", new JSONObject(sdk.getProfileJSONbyUUID("uuid-wifi")).getString("type"));
        assertEquals(2, sdk.getAllProfileGroups().size());
        assertEquals(Arrays.asList(app.getPackageName()), sdk.getWhitelistedAppsForVPNProfile("uuid-vpn"));
        assertTrue(sdk.removeProfileGroup("uuid-vpn"));
        assertEquals(1, sdk.getAllProfileGroups().size());
        assertTrue(sdk.getWhitelistedAppsForVPNProfile("uuid-vpn").isEmpty());
    }
}
