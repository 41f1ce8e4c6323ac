/*
 * Drives the sign-in screen end to end: the enrol button stays disabled until a tenant name is
 * typed. A click then closes the screen, writes the filled SAML form page into the files folder
 * and starts a view intent for it. The test reads that page back to check the form, and checks
 * that the intent points at the page through the app's file provider and carries a custom tab
 * session.
 */
package com.taltedex.netskopeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.browser.customtabs.CustomTabsIntent;

import com.taltedex.netskopeclient.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void signInOpensTheFilledSamlPageInACustomTab() throws Exception {
        Host.service(NSAgentService.class);
        NSLoginActivity login = Robolectric.buildActivity(NSLoginActivity.class).setup().get();
        Button enroll = login.findViewById(R.id.enroll);
        assertFalse(enroll.isEnabled());
        EditText tenant = login.findViewById(R.id.tenantName);
        tenant.setText("acme");
        assertTrue(enroll.isEnabled());
        ((Spinner) login.findViewById(R.id.tenantSpinner)).setSelection(1);
        // Item 1 of the tenant spinner is the choice under which the form must post to the eu host
        // asserted below. Idling lets the selection take effect before the click.
        Host.idle();

        enroll.performClick();
        assertTrue(login.isFinishing());
        File page = new File(app.getFilesDir(), "caching/" + NSIdpProvisioning.SAML_PAGE_FILE);
        Intent[] tab = new Intent[1];
        // Other activities may start before the tab, so each started intent is taken off the queue
        // and only a view intent is kept. The page is read only after that intent shows up.
        Host.await(() -> {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && Intent.ACTION_VIEW.equals(started.getAction())) {
                tab[0] = started;
            }
            return tab[0] != null;
        });
        String html = new String(Files.readAllBytes(page.toPath()));
        assertTrue(html, html.contains("action=\"https://nsauth-acme.eu.tenant.example/nsauth/client/authenticate\""));
        assertTrue(html, html.contains("value=\"acme\"") && html.contains("value=\"Android\""));
        // The epoch placeholder must have been replaced in the written page.
        assertFalse(html, html.contains("_utc_epoch_"));

        assertEquals("content://" + NSIdpProvisioning.NS_FILE_PROVIDER_AUTHORITY + "/caching/" + NSIdpProvisioning.SAML_PAGE_FILE,
                tab[0].getDataString());
        assertTrue(tab[0].hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }
}
