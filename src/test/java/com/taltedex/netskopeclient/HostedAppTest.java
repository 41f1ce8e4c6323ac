package com.taltedex.netskopeclient;

import android.app.Application;
import android.content.Intent;

import com.taltedex.netskopeclient.host.Host;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests of the broadcast-driven jobs share: the host's part of Host.await that also keeps
 * the service starts it delivers, and an enrolment as the service takes it.
 */
abstract class HostedAppTest {
    protected Application app;
    /** The service starts delivered so far, in order. */
    protected final List<Intent> delivered = new ArrayList<>();

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Host.await, recording in {@link #delivered} the service starts it delivers. */
    protected void play(BooleanSupplier condition) throws Exception {
        // Host.await runs the host until the condition holds and appends each service start it
        // delivers to delivered.
        Host.await(condition, delivered);
    }

    /** Plays the host for the given time: for checks that something does not happen. */
    protected void playFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition only turns true when the time is up, so the host keeps running for the
        // whole period.
        play(() -> System.currentTimeMillis() >= end);
    }

    /** Whether a delivered service start carries the extra. */
    protected boolean started(String extra) {
        return delivered.stream().anyMatch(intent -> intent.hasExtra(extra));
    }

    protected File config() {
        return new File(app.getFilesDir(), "nsbranding.json");
    }

    protected int engineStatus() {
        // Needs a created service instance, which enrol and enable bring about.
        return NSAgentService.getInstance().getNSTunnelStatus();
    }

    /**
     * Enrols through the service's own config intent and waits until the config is loaded, and
     * until the starts that the sticky connectivity broadcast causes have come, then forgets them.
     */
    protected void enrol() throws Exception {
        app.startService(new Intent(app, NSAgentService.class).putExtra("host", "acme.tenant.example")
                .putExtra("token", "t0ken").putExtra("emailid", "user@acme.example").putExtra("LanrilorConfig", ""));
        play(() -> !new NSPreferences(app).getUserEmail().isEmpty());
        // Gives the starts caused by the sticky connectivity broadcast time to arrive, so clearing
        // removes them too.
        playFor(300);
        delivered.clear();
    }

    /**
     * Enrols, then enables the tunnel as the main menu does (the user granted the VPN permission
     * earlier), until the engine reports 22.
     */
    protected void connect() throws Exception {
        enrol();
        enable();
    }

    /** Enables the tunnel of an enrolled app, as connect() does. */
    protected void enable() throws Exception {
        // A null prepare result stands for a VPN permission already granted, so no consent screen
        // is needed.
        ShadowVpnService.setPrepareResult(null);
        app.startService(new Intent(app, NSAgentService.class).putExtra("user_initiated_action", true));
        play(() -> engineStatus() == 22);
        playFor(200); // the engine's status reports reach the service through the main looper
        // Forgets the starts of enabling, so a test sees only those that follow.
        delivered.clear();
    }
}
