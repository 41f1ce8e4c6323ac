/*
 * Opens the settings screen from the main menu of an enrolled client and checks its summaries. It
 * checks that picking a log level changes what the engine writes to nsdebuglog.log. It also checks
 * that a newer config downloaded in the background is offered and applied on a click. The settings
 * activity is built from the very intent the menu started, so it opens as the menu would open it.
 */
package com.taltedex.netskopeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.taltedex.netskopeclient.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends HostedAppTest {

    /** Whether the engine's log (in the config folder) has the line. */
    private boolean engineLogged(String line) throws Exception {
        // Matches whole lines, so the expected text must include the level letter and space that
        // the log puts in front.
        return Files.readAllLines(new File(app.getFilesDir(), "nsdebuglog.log").toPath()).contains(line);
    }

    @Test
    public void settingsShowSummariesSetTheLogLevelAndForceAConfigUpdate() throws Exception {
        enrol();
        // the engine downloads a newer config while the first one is loaded
        assertEquals(0, NSAgentService.getInstance().downloadNSBrandingByEmail(config().getPath(),
                "acme.tenant.example", "user@acme.example", "t0ken", "", "", ""));
        ActivityController<? extends Activity> main = Host.launch();
        main.get().onOptionsItemSelected(Host.optionsMenu(main.get()).findItem(R.id.action_settings));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(NSSettingsActivity.class.getName(), open.getComponent().getClassName());
        NSSettingsActivity settings = Robolectric.buildActivity(NSSettingsActivity.class, open).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        Preference available = screen.findPreference(app.getString(R.string.setting_update_available));
        Preference updated = screen.findPreference(app.getString(R.string.setting_update));
        // The in-progress item stays hidden while no update is being applied.
        assertFalse(screen.findPreference(app.getString(R.string.setting_updating)).isVisible());
        play(available::isVisible);
        assertFalse(updated.isVisible());

        ListPreference logLevel = screen.findPreference(NSSettingsActivity.LOG_LEVEL_SETTING);
        assertEquals("Info", logLevel.getSummary());
        assertEquals("Internal storage", screen.findPreference(NSSettingsActivity.LOG_LOCATION_SETTING).getSummary());
        assertEquals("Organization: acme", screen.findPreference(NSSettingsActivity.ORG_NAME).getSummary());
        NSLogger.i("info at level 4");
        // The default Info level lets info lines through.
        assertTrue(engineLogged("I info at level 4"));
        logLevel.performClick();
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // "Error"
        Host.idle();
        assertEquals("Error", logLevel.getSummary());
        NSLogger.i("info at level 2");
        NSLogger.e("error at level 2");
        // After Error is chosen, info lines are dropped and error lines are still written.
        assertFalse(engineLogged("I info at level 2"));
        assertTrue(engineLogged("E error at level 2"));

        // Clicking the available item applies the newer config. Once done, the updated item shows,
        // the available one hides and the service no longer reports an update.
        available.performClick();
        play(updated::isVisible);
        assertFalse(available.isVisible());
        assertFalse(NSAgentService.getInstance().isConfigUpdateAvailable());
    }
}
