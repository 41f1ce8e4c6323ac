/*
 * Checks the ways an enrolment reaches the app through broadcasts: MDM app restrictions, the
 * managed-configuration broadcast and the install referrer. Each test sends a broadcast and then
 * plays the host until the service has saved preferences or files. Some tests also check that
 * repeated, incomplete or empty input starts no service and saves nothing. The helpers set
 * restrictions, count the service starts a broadcast causes, build managed-configuration JSON and
 * check the service's queued file writes.
 */
package com.taltedex.netskopeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.taltedex.netskopeclient.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

/** Enrolment by MDM app restrictions, managed-configuration broadcast, install referrer. */
@RunWith(RobolectricTestRunner.class)
public class EnrolmentBroadcastTest extends HostedAppTest {
    private static final String MGMT_CONFIG = "com.lanrilor.android.MANAGEMENT_CONFIG_ACTION";
    private static final String REFERRER = "com.android.vending.INSTALL_REFERRER";

    /** Sets the MDM's restrictions; returns them, as the restrictions manager keeps them. */
    private Bundle restrict(String email, String host, String token) {
        Bundle restrictions = new Bundle();
        restrictions.putString("User Email Address", email);
        restrictions.putString("host", host);
        restrictions.putString("token", token);
        // The shadow's restrictions are what the app reads when the restrictions-changed broadcast
        // arrives.
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        return restrictions;
    }

    /** Sends the broadcast as the system does; returns how many service starts with the extra it caused. */
    private long startsFrom(Intent broadcast, String extra) throws Exception {
        // Only the starts caused by this broadcast are delivered and counted, and a count of 0
        // shows that it started nothing.
        app.sendBroadcast(broadcast);
        Host.idle();
        return Host.deliverStartedServices().stream().filter(intent -> intent.hasExtra(extra)).count();
    }

    /**
     * Whether the file writes that NSAgentService.writeToFile queued so far are done: each one
     * empties its file before it writes, so a read meanwhile may find it empty.
     */
    private static boolean fileWritesDone() {
        try {
            // Reads the static executorService by reflection. The writes are done when the
            // completed-task count has caught up with the total, so a pool with no tasks counts as
            // done.
            Field pool = NSAgentService.class.getDeclaredField("executorService");
            pool.setAccessible(true);
            ThreadPoolExecutor executor = (ThreadPoolExecutor) pool.get(null);
            return executor.getCompletedTaskCount() == executor.getTaskCount();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Builds {"configuration":[...]} from name and value pairs. For example, ("a","1","b","2")
     * gives {"configuration":[{"name":"a","value":"1"},{"name":"b","value":"2"}]}. An odd count
     * throws, because nameValues[i + 1] runs past the end.
     */
    private static String managedConfig(String... nameValues) {
        StringBuilder json = new StringBuilder("{\"configuration\":[");
        for (int i = 0; i < nameValues.length; i += 2) {
            json.append(i == 0 ? "" : ",").append("{\"name\":\"").append(nameValues[i])
                    .append("\",\"value\":\"").append(nameValues[i + 1]).append("\"}");
        }
        return json.append("]}").toString();
    }

    @Test
    public void mdmRestrictionsEnrol() throws Exception {
        restrict("mdm@acme.example", "acme.tenant.example", "mdm-token");
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        // Waits until the branding config exists and the email is saved, which is when enrolment
        // from restrictions is complete.
        play(() -> config().exists() && !new NSPreferences(app).getUserEmail().isEmpty());
        assertEquals("mdm@acme.example", new NSPreferences(app).getUserEmail());
        assertEquals("acme.tenant.example", new NSPreferences(app).getStringKeyValue(NSPreferences.HOST_FROM_MDM));
    }

    @Test
    public void mdmTenantStartsIdpSignIn() throws Exception {
        Bundle restrictions = new Bundle();
        // Only a tenant is set, with no email, host or token, so this should start IdP sign-in
        // instead of a direct enrolment.
        restrictions.putString("tenant", "acme.tenant.example");
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        File page = new File(app.getFilesDir(), "caching/" + NSIdpProvisioning.SAML_PAGE_FILE);
        play(() -> page.length() > 0);
        assertTrue(started("AppRestrictionConfigTenant"));
        // The saved SAML page points at the tenant's sign-in URL, built as nsauth- followed by the
        // tenant host.
        assertTrue(new String(Files.readAllBytes(page.toPath())).contains("https://nsauth-acme.tenant.example/"));
    }

    @Test
    public void mdmRestrictionsRepeatedOrEmptyStartNothing() throws Exception {
        Intent changed = new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        restrict("mdm@acme.example", "acme.tenant.example", "mdm-token");
        // The first broadcast starts the service once. An identical repeat starts nothing, and so
        // does a new email with an empty host.
        assertEquals(1, startsFrom(changed, "emailid"));
        assertEquals(0, startsFrom(changed, "emailid"));
        restrict("other@acme.example", "", "mdm-token");
        assertEquals(0, startsFrom(changed, "emailid"));
        // The rejected restrictions do not replace the email saved from the first ones.
        assertEquals("mdm@acme.example", new NSPreferences(app).getStringKeyValue(NSPreferences.EMAIL_FROM_MDM));
    }

    @Test
    public void managedConfigurationEnrols() throws Exception {
        Host.service(NSAgentService.class); // the engine's log goes to the config folder
        app.sendBroadcast(new Intent(MGMT_CONFIG).putExtra("managed_configuration",
                managedConfig("User Email Address", "agent@acme.example", "token", "agent-token", "host", "acme.tenant.example")));
        play(() -> config().exists() && !new NSPreferences(app).getUserEmail().isEmpty());
        assertEquals("agent@acme.example", new NSPreferences(app).getUserEmail());
        // The engine log must show the enrolled email but never the enrolment token.
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "nsdebuglog.log").toPath()));
        assertTrue(log.contains("agent@acme.example"));
        assertFalse(log.contains("agent-token"));
    }

    @Test
    public void enrolmentTokensOutliveAStartWithoutRestrictions() throws Exception {
        // Android hands an empty bundle when the MDM sets no restrictions
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        app.startService(new Intent(app, NSAgentService.class).putExtra("host", "acme.tenant.example")
                .putExtra("token", "t0ken").putExtra("emailid", "user@acme.example").putExtra("LanrilorConfig", "")
                .putExtra("enrollencryptiontoken", "enc-1").putExtra("enrollauthtoken", "auth-1"));
        play(() -> !new NSPreferences(app).getUserEmail().isEmpty());
        app.startService(new Intent(app, NSAgentService.class));
        // Plays for 300 ms so that the second start has been handled before the tokens are
        // checked.
        playFor(300);
        assertEquals("enc-1", new NSPreferences(app).getEncryptionToken());
        assertEquals("auth-1", new NSPreferences(app).getEnrollmentToken());
    }

    @Test
    public void installTagsAreSavedAfterTheServiceWasDestroyed() throws Exception {
        // The service is created and destroyed first, so the receiver's path works without a live
        // service.
        Robolectric.buildService(NSAgentService.class).create().destroy();
        restrict("mdm@acme.example", "acme.tenant.example", "mdm-token").putString("installtag", "floor-3");
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        // the receiver saves the tag, and so does the service that it starts
        play(() -> started("installtag") && shadowOf(app).peekNextStartedService() == null && fileWritesDone());
        File tags = new File(app.getFilesDir(), "nsinsttags.dat");
        assertEquals("floor-3", new String(Files.readAllBytes(tags.toPath())));
    }

    @Test
    public void managedConfigurationMissingAKeyStartsNothing() throws Exception {
        // Without host, the configuration is incomplete and no start carries emailid.
        assertEquals(0, startsFrom(new Intent(MGMT_CONFIG).putExtra("managed_configuration",
                managedConfig("User Email Address", "agent@acme.example", "token", "agent-token", "installtag", "tag")), "emailid"));
    }

    @Test
    public void installReferrerEnrols() throws Exception {
        // The referrer is URL-encoded. Decoded, it reads
        // utm_source=addon-acme.tenant.example&utm_medium=acme&utm_term=user-key&utm_campaign=activation-key.
        app.sendBroadcast(new Intent(REFERRER).putExtra("referrer",
                "utm_source%3Daddon-acme.tenant.example%26utm_medium%3Dacme%26utm_term%3Duser-key%26utm_campaign%3Dactivation-key"));
        play(() -> config().exists() && !new NSPreferences(app).getOrgName().isEmpty());
        assertTrue(started("nscloud"));
        // The organisation equals utm_medium ("acme"), and the gateway is "gateway." followed by
        // utm_source.
        assertEquals("acme", new NSPreferences(app).getOrgName());
        assertEquals("gateway.addon-acme.tenant.example", new NSPreferences(app).getGatewayName());
    }

    @Test
    public void referrerWithoutEnrolmentParametersSavesNothing() throws Exception {
        // A referrer broadcast without the referrer extra starts nothing.
        assertEquals(0, startsFrom(new Intent(REFERRER), "nscloud"));
        app.sendBroadcast(new Intent(REFERRER).putExtra("referrer", "utm_source=(not%20set)&utm_medium=(not%20set)"));
        // Plays a fixed 1000 ms, because the checks are about nothing being saved. The service
        // still starts with nscloud, but no config or organisation is written.
        playFor(1000);
        assertTrue(started("nscloud"));
        assertFalse(config().exists());
        assertEquals("", new NSPreferences(app).getOrgName());
    }
}
