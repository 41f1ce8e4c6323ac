package com.taltedex.netskopeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.taltedex.netskopeclient.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;

/** J10: the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends HostedAppTest {

    /**
     * The engine's log level. The engine answers it to no call (it only filters its own log with
     * it), so it is read from the engine library's variable in this process's memory.
     */
    private static int engineLogLevel() throws Exception {
        for (String line : Files.readAllLines(Paths.get("/proc/self/maps"))) {
            String[] map = line.trim().split("\\s+");
            if (map.length == 6 && map[5].contains("/libnsclientnative_") && Long.parseLong(map[2], 16) == 0) {
                Process nm = new ProcessBuilder("nm", map[5]).start();
                long offset = new BufferedReader(new InputStreamReader(nm.getInputStream())).lines()
                        .filter(symbol -> symbol.endsWith(" log_level")).mapToLong(symbol -> Long.parseLong(symbol.split(" ")[0], 16))
                        .findFirst().getAsLong();
                try (FileChannel memory = FileChannel.open(Paths.get("/proc/self/mem"))) {
                    ByteBuffer value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
                    memory.read(value, Long.parseUnsignedLong(map[0].split("-")[0], 16) + offset);
                    return value.getInt(0);
                }
            }
        }
        throw new AssertionError("engine library not loaded");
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
        play(available::isVisible);
        assertFalse(updated.isVisible());

        ListPreference logLevel = screen.findPreference(NSSettingsActivity.LOG_LEVEL_SETTING);
        assertEquals("Info", logLevel.getSummary());
        assertEquals("Internal storage", screen.findPreference(NSSettingsActivity.LOG_LOCATION_SETTING).getSummary());
        assertEquals("Organization: acme", screen.findPreference(NSSettingsActivity.ORG_NAME).getSummary());
        assertEquals(4, engineLogLevel());
        logLevel.setValue("2");
        Host.idle();
        assertEquals("Error", logLevel.getSummary());
        assertEquals(2, engineLogLevel());

        available.performClick();
        play(updated::isVisible);
        assertFalse(available.isVisible());
        assertFalse(NSAgentService.getInstance().isConfigUpdateAvailable());
    }
}
