/*
 * Exercises the main screen against the agent and VPN services inside Robolectric. It covers
 * launch, the status text for each tunnel code, enabling and disabling through the menu and the
 * VPN consent result, enrolment through the app-link and webview callbacks, certificate install
 * prompts, unenrolment and the about dialog. Several tests first call enrol, which feeds the IdP
 * callback to the activity, waits for the downloaded config and the stored e-mail, and then drains
 * queued background work. Threads still running from earlier service creations are waited for by
 * awaitIdpChecks before the files folder is checked for emptiness.
 */
package com.taltedex.netskopeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.security.KeyChain;
import android.view.Menu;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.taltedex.netskopeclient.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The callback carries host, token and emailid query parameters. The tests below expect org
     * name acme and gateway gateway.acme.tenant.example to come from that host.
     */
    static final String CALLBACK = NSIdpProvisioning.APP_LINK_SIGNATURE + "?host=acme.tenant.example&token=t0ken&emailid=user@acme.example";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The cast throws ClassCastException if the launched activity is not a MainActivity.
     */
    private MainActivity launch() throws Exception {
        return (MainActivity) Host.launch().get();
    }

    private String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.connectionStatus)).getText().toString();
    }

    /**
     * The branding config whose presence marks a finished enrolment in these tests.
     */
    private File config() {
        return new File(app.getFilesDir(), "nsbranding.json");
    }

    /** Enrols through the IdP callback, as the browser hands it to the app link. */
    static void enrol(MainActivity main) throws Exception {
        main.applyConfiguration(CALLBACK, null);
        File config = new File(main.getFilesDir(), "nsbranding.json");
        // Enrolment counts as finished only when the config file exists and a non-empty user
        // e-mail is stored; either alone is not enough.
        Host.await(() -> config.exists() && !new NSPreferences(main).getUserEmail().isEmpty());
        // let the service's other queued downloads finish too
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        // The serial executor runs tasks one at a time in order, so this empty task completes only
        // after every task queued before it. get throws TimeoutException if that takes more than
        // 10 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get(10, TimeUnit.SECONDS);
        Host.idle();
    }

    /**
     * Waits for the IdP checks that each service creation began, this test's and earlier ones':
     * they poll for the config, logging as they go, for up to 5 s, and the engine logs into the
     * current files folder. On a device the process ends after a data clear; here it goes on.
     */
    private static void awaitIdpChecks() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads whose class is local or anonymous inside a method have an enclosing
            // method. Other thread classes return null and are skipped.
            Method startedBy = thread.getClass().getEnclosingMethod();
            if (startedBy != null && startedBy.getName().equals("checkIdpProvisioning")) {
                // Each matching thread gets at most 10 s. join returns after that even if the
                // thread is still alive, without failing.
                thread.join(10_000);
            }
        }
    }

    @Test
    public void launcherStartsAndBindsTheServiceAndShowsItsStatus() throws Exception {
        MainActivity main = launch();
        assertEquals(main, MainActivity.getMainActivity());
        assertEquals("Disconnected", status(main));
        NSAgentService service = NSAgentService.getInstance();
        // The service must be in the foreground with the app's notification id.
        assertEquals(NSNotificationManager.getNotificationId(), shadowOf(service).getLastForegroundNotificationId());
        // Feeding a status straight into the service's native callback tests the path from service
        // to screen.
        service.nativeHandleNSTunnelStatus(NSTunnelStatus.NSTUNNEL_CONNECTING);
        Host.idle();
        assertEquals("Connecting…", status(main));
    }

    @Test
    public void eachTunnelStatusShowsItsTextAndTheDisableStateReachesTheMenu() throws Exception {
        MainActivity main = launch();
        // codes and texts are parallel arrays, and codes[i] must show texts[i]. For example, code
        // 13 shows the network-change text and code 22 the connected text. Codes left out here,
        // such as 17, fall back to plain Disconnected.
        int[] codes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 13, 16, 21, 22};
        int[] texts = {R.string.connection_status_disconnected, R.string.connection_status_disconnected_byuser,
                R.string.connection_status_disconnected_byadmin, R.string.connection_status_disconnected_sfw_present,
                R.string.connection_status_disconnected_gre_present, R.string.connection_status_disconnected_ipsec_present,
                R.string.connection_status_disconnected_dponprem_present, R.string.connection_status_disconnected_express_present,
                R.string.connection_status_disconnected_error, R.string.connection_status_disconnected_config_notready,
                R.string.connection_status_disconnected_network_change, R.string.connection_status_disconnecting,
                R.string.connection_status_connecting, R.string.connection_status_connected};
        for (int i = 0; i < codes.length; i++) {
            main.NSTunnelConnectionStatus(codes[i]);
            // The status name is the assertion message, so a failure says which code broke.
            assertEquals(NSTunnelStatus.toString(codes[i]), main.getString(texts[i]), status(main));
        }
        assertEquals("Disable Client", Host.optionsMenu(main).findItem(R.id.action_enable).getTitle().toString());

        // A disable-button status of 0 greys out the item while its title reads Disable Client.
        main.NSDisableButtonStatus(0);
        assertFalse(Host.optionsMenu(main).findItem(R.id.action_enable).isEnabled());
        main.NSTunnelConnectionStatus(17); // no text of its own
        assertEquals("Disconnected", status(main));
        // the tenant forbids disabling, not enabling
        assertTrue(Host.optionsMenu(main).findItem(R.id.action_enable).isEnabled());

        // The VPN permission state makes the activity start the consent request with the
        // user-initiated request code.
        main.NSSTAgentServiceState(NSAgentServiceState.SHOW_VPN_PERMISSION_BOX);
        assertEquals(NSActivityRequestCode.VPNSERVICE_REQUEST_CODE_USER_INITIATED,
                shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void menuEnablesAndDisablesTheTunnel() throws Exception {
        ActivityController<? extends Activity> first = Host.launch();
        MainActivity main = (MainActivity) first.get();
        enrol(main);
        shadowOf(main).clickMenuItem(R.id.action_enable);
        // With no consent given yet, enabling starts the system VPN consent activity for a result;
        // the test waits for that request.
        Host.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null); // the user allows the VPN, so prepare answers null from now on
        // Answering the consent intent with RESULT_OK continues the enable path up to Connected.
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        Host.await(() -> status(main).equals("Connected"));
        assertNotNull(NSVpnService.getNsVpnService());

        first.destroy(); // closed and opened again from the launcher: the status stands at once
        MainActivity reopened = launch();
        assertEquals("Connected", status(reopened));
        assertEquals("Disable Client", Host.optionsMenu(reopened).findItem(R.id.action_enable).getTitle().toString());

        shadowOf(reopened).clickMenuItem(R.id.action_enable);
        Host.await(() -> status(reopened).equals("Disconnected by the user"));
        // Reason 1 is the code that the status table above maps to disconnected by the user.
        assertEquals(1, new NSPreferences(app).getDisableTunnelReason());
    }

    @Test
    public void enableWithoutConfigurationStartsNothing() throws Exception {
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_enable);
        Host.deliverStartedServices();
        NSPreferences prefs = new NSPreferences(app);
        // Polls up to 500 times with 20 ms sleeps, about 10 s, for the config-not-ready reason. If
        // the reason never comes, the assertion below reports the failure.
        for (int i = 0; i < 500 && prefs.getDisableTunnelReason() != NSTunnelStatus.NSTUNNEL_DISCONNECTED_CONFIG_NOTREADY; i++) {
            Thread.sleep(20);
        }
        assertEquals(NSTunnelStatus.NSTUNNEL_DISCONNECTED_CONFIG_NOTREADY, prefs.getDisableTunnelReason());
        // Once the reason is stored, no further service start may be waiting.
        assertTrue(Host.deliverStartedServices().isEmpty());
        assertEquals("Disconnected", status(main));
    }

    @Test
    public void appLinkCallbackEnrolsAndACallbackWithoutEmailStartsNothing() throws Exception {
        MainActivity main = launch();
        // The fallback link without an emailid must not start the service.
        main.applyConfiguration(NSIdpProvisioning.APP_LINK_FALLBACK_SIGNATURE + "?host=acme.tenant.example&token=t0ken", null);
        assertTrue(Host.deliverStartedServices().isEmpty());

        // The full callback now arrives as a new view intent, the way a browser app link reaches a
        // running activity.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(CALLBACK)));
        Host.await(() -> config().exists());
        Host.await(() -> !new NSPreferences(app).getUserEmail().isEmpty());
        NSPreferences prefs = new NSPreferences(app);
        assertEquals("user@acme.example", prefs.getUserEmail());
        assertEquals("acme", prefs.getOrgName());
        assertEquals("gateway.acme.tenant.example", prefs.getGatewayName());
    }

    @Test
    public void webviewCallbackAppliesTheConfiguration() throws Exception {
        launch();
        NSWebviewActivity webview = Robolectric.buildActivity(NSWebviewActivity.class, new Intent()
                .putExtra(NSWebviewActivity.HTTP_METHOD, "REDIRECT").putExtra(NSWebviewActivity.HTTP_URL, "https://idp.example/")).setup().get();
        WebView view = webview.findViewById(R.id.wvIdp);
        Uri callback = Uri.parse(CALLBACK);
        // Hands the webview client a main-frame redirect to the callback URL. The client must
        // catch it and apply the configuration.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, new WebResourceRequest() {
            public Uri getUrl() { return callback; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        });
        Host.await(() -> !new NSPreferences(app).getUserEmail().isEmpty());
        assertEquals("user@acme.example", new NSPreferences(app).getUserEmail());
    }

    @Test
    public void downloadedCertificateIsOfferedForInstallation() throws Exception {
        MainActivity main = launch();
        enrol(main);
        // After enrolment, the service starts an activity intent that carries the downloaded root
        // certificate as PEM bytes.
        Host.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent request = shadowOf(app).getNextStartedActivity();
        byte[] certificate = request.getByteArrayExtra(NSIntentCmd.ROOT_CA_INSTALLED);
        assertTrue(new String(certificate).startsWith("-----BEGIN CERTIFICATE-----"));

        // Delivering that intent to the main activity turns it into the system key chain install
        // request, with the same bytes.
        main.onNewIntent(request);
        Intent install = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(KeyChain.createInstallIntent().getAction(), install.getAction());
        assertTrue(Arrays.equals(certificate, install.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE)));
    }

    @Test
    public void certificateRequestBecomesANotificationWhenTheMainScreenIsClosed() throws Exception {
        // The main screen is launched and then destroyed. The certificate request then has no
        // screen to go to and must become a notification.
        Host.launch().destroy();
        Host.deliverStartedServices();
        // A start intent with host, token and emailid extras drives the service's enrolment
        // directly.
        app.startService(new Intent(app, NSAgentService.class).putExtra("host", "acme.tenant.example")
                .putExtra("token", "t").putExtra("emailid", "u@acme.example").putExtra("LanrilorConfig", ""));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Host.await(() -> shadowOf(nm).getNotification(NSNotificationId.SHOW_CERT_INSTALL_BOX_NOTIFICATION_ID) != null);
    }

    @Test
    public void unenrolAfterYesForgetsTheConfigurationAndDropsTheTunnel() throws Exception {
        MainActivity main = launch();
        enrol(main);
        // A null prepare result means consent is already given, so enabling goes on without a
        // consent activity.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(main).clickMenuItem(R.id.action_enable);
        Host.await(() -> status(main).equals("Connected"));
        NSVpnService vpn = NSVpnService.getNsVpnService();
        shadowOf(main).clickMenuItem(R.id.action_unenroll);
        // The unenrol item asks first; only the positive button leads to the forgetting checked
        // below.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.unenroll_dialog_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(config().exists());
        assertEquals("Disconnected", status(main));
        assertTrue(shadowOf(vpn).isStoppedBySelf());
        Menu menu = Host.optionsMenu(main);
        assertEquals("Enable Client", menu.findItem(R.id.action_enable).getTitle().toString());
        // Once unenrolled, the menu offers enrolment again and the enable title is reset.
        assertTrue(menu.findItem(R.id.action_enroll).isVisible());
    }

    @Test
    public void unenrolOnChromeOsClearsDataAndRelaunches() throws Exception {
        MainActivity main = launch();
        enrol(main);
        // The feature is set after enrol, so enrolment runs without it and only the unenrol call
        // below runs with it.
        shadowOf(app.getPackageManager()).setSystemFeature("org.chromium.arc", true);
        // The earlier checks log into the files folder. Waiting for them keeps a late log file
        // from showing up in the emptiness check below.
        awaitIdpChecks();
        NSAgentService.getInstance().unenroll();
        List<File> left = Arrays.asList(app.getFilesDir().listFiles());
        assertTrue(left.toString(), left.isEmpty());
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        // Certificate install intents queued during enrolment are skipped to reach the relaunch
        // intent. A null here makes the next line throw.
        while (relaunch != null && relaunch.hasExtra(NSIntentCmd.ROOT_CA_INSTALLED)) {
            relaunch = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // The relaunch must carry FLAG_ACTIVITY_CLEAR_TASK, so the main screen starts in a fresh
        // task.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_about);
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.version);
        assertEquals("Version: 1.0", version.getText().toString());
    }
}
