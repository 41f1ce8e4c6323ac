/*
 * Feeds system broadcasts into the app and checks what reaches the agent service and the engine.
 * The broadcasts are connectivity changes, screen off and on with the save-battery setting, boot,
 * the periodic check alarm and a package update. Tests use the inherited delivered list of intents
 * and play the app while waiting for a condition. delivered is cleared before each step, so a
 * condition matches only intents that step caused.
 */
package com.taltedex.netskopeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.taltedex.netskopeclient.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** Network changes, screen off/on with the save-battery flag, boot, periodic check, package replaced. */
@RunWith(RobolectricTestRunner.class)
public class NetworkAndPowerTest extends HostedAppTest {

    /**
     * Sets the active network the connectivity manager reports, marked connected only for
     * CONNECTED, then broadcasts the connectivity change.
     */
    private void network(NetworkInfo.DetailedState state, int type) {
        boolean connected = state == NetworkInfo.DetailedState.CONNECTED;
        shadowOf(app.getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(state, type, 0, true, connected));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private boolean networkStatus(int status) {
        // An intent without the network_status extra reads as -1, which matches no status asked
        // for here.
        return delivered.stream().anyMatch(intent -> intent.getIntExtra("network_status", -1) == status);
    }

    @Test
    public void networkLossAndNewNetworkReachServiceAndEngine() throws Exception {
        connect();
        network(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI);
        // Status 0 is network loss. Engine status 13 is the code that MainActivityTest maps to the
        // network-change text.
        play(() -> networkStatus(0) && engineStatus() == 13);
        delivered.clear();
        network(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE);
        // A new mobile network must report status 1, restart the tunnel and bring the engine to
        // 22, connected in that table.
        play(() -> networkStatus(1) && started("start_tunnel") && engineStatus() == 22);
    }

    @Test
    public void lossOfEveryNetworkIsConfirmedOffTheMainThread() throws Exception {
        enrol();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        long start = System.currentTimeMillis();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        // the monitor waits 3 s for a network to come back
        assertTrue(System.currentTimeMillis() - start < 3000);
        play(() -> networkStatus(0));
    }

    @Test
    public void screenOnBeforeTheServiceIsUpStartsItAndLaterScreenOnsStillCount() throws Exception {
        NSPreferences preferences = new NSPreferences(app);
        preferences.setSaveBatteryFlag(true);
        preferences.setTunnelConnectedBeforeSleepingFlag(true);
        // The static service instance is cleared by reflection, so the receiver finds no running
        // service.
        Field instance = NSAgentService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // the screen comes on while no service instance is up
        new NSBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        play(() -> started("user_initiated_action"));
        // The flag is checked only after the receiver's screen-on thread has finished.
        play(() -> !NSBroadcastReceiver.isScreenOnThreadRunning);
        assertFalse(preferences.getTunnelConnectedBeforeSleepingFlag());
    }

    @Test
    public void screenOffStopsTheTunnelAndScreenOnRestartsItEachNight() throws Exception {
        enrol();
        // the tenant's config turns the save-battery setting on
        Files.write(config().toPath(), new String(Files.readAllBytes(config().toPath()))
                .replace("\"saveBatteryForSleepMode\":\"\"", "\"saveBatteryForSleepMode\":\"1\"").getBytes());
        enable();
        PowerManager power = app.getSystemService(PowerManager.class);
        // A second round shows that the next screen-off and screen-on cycle behaves like the
        // first.
        for (int night = 0; night < 2; night++) {
            NSVpnService vpn = NSVpnService.getNsVpnService();
            shadowOf(power).setIsInteractive(false);
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            play(() -> engineStatus() == 13);
            assertTrue(new NSPreferences(app).getTunnelConnectedBeforeSleepingFlag());
            assertTrue(shadowOf(vpn).isStoppedBySelf());
            delivered.clear();
            shadowOf(power).setIsInteractive(true);
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            play(() -> started("user_initiated_action") && engineStatus() == 22);
            playFor(200);
            assertFalse(new NSPreferences(app).getTunnelConnectedBeforeSleepingFlag());
        }
    }

    @Test
    public void bootPeriodicCheckAndPackageReplacedStartTheTunnel() throws Exception {
        connect();
        File dnsCache = new File(app.getCacheDir(), "npaDnsCache.tmp");
        assertTrue(dnsCache.createNewFile());
        PendingIntent periodicCheck = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation;
        assertEquals("com.taltedex.netskopeclient.PERIODIC_CHECK", shadowOf(periodicCheck).getSavedIntent().getAction());

        delivered.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        play(() -> started("start_tunnel"));
        // Boot handling must also remove the DNS cache file created above.
        assertFalse(dnsCache.exists());

        delivered.clear();
        // Sending the alarm's pending intent does what the alarm does when it fires.
        periodicCheck.send();
        play(() -> started("start_tunnel"));

        delivered.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        play(() -> started("start_tunnel") && engineStatus() == 22);
    }
}
