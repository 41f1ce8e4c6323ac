/*
 * Runs the VPN service's interface setup against proxy system services, so the VPN configuration
 * handed to Android can be inspected. startServices registers a VPN manager proxy that records
 * each establishVpn config and a package manager proxy that answers null, then starts the agent
 * and VPN services. Tests call the private SetupTunInterface by reflection and check addresses,
 * routes, DNS and disallowed apps. Others cover subnet overlap, blocked-app notifications and the
 * uninstall status.
 */
package com.taltedex.netskopeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageManager;
import android.net.ConnectivityManager;
import android.net.IVpnManager;
import android.net.LinkProperties;
import android.net.RouteInfo;

import com.android.internal.net.VpnConfig;
import com.taltedex.netskopeclient.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each establishVpn call adds its config here; an empty list means no interface was built.
     */
    private final List<VpnConfig> established = new ArrayList<>();
    private NSVpnService vpn;

    @Before
    public void startServices() {
        // Android's VPN manager, as far as the app sees it: it takes the interface's configuration
        IVpnManager manager = (IVpnManager) Proxy.newProxyInstance(IVpnManager.class.getClassLoader(),
                new Class<?>[]{IVpnManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("establishVpn")) {
                        established.add((VpnConfig) args[0]);
                    }
                    return null;
                });
        ShadowServiceManager.addBinderService(Context.VPN_MANAGEMENT_SERVICE, IVpnManager.class, manager);
        // Android's package service, which the builder asks for each disallowed app
        IPackageManager packages = (IPackageManager) Proxy.newProxyInstance(IPackageManager.class.getClassLoader(),
                new Class<?>[]{IPackageManager.class}, (proxy, method, args) -> null);
        ShadowServiceManager.addBinderService("package", IPackageManager.class, packages);
        Host.service(NSAgentService.class);
        vpn = Host.service(NSVpnService.class);
    }

    private static int address(String dotted) throws Exception {
        byte[] b = InetAddress.getByName(dotted).getAddress();
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }

    /** What the engine hands over: private-access routes, then the tun address and its subnet; excludes and disallowed apps. */
    private void setupTunInterface(String excludes, String disallowedApps) throws Exception {
        int[] npa = {address("10.20.0.0"), 16, address("100.64.0.1"), address("100.64.0.0")};
        // The setup method is private and is reached by reflection, so a rename breaks this test
        // at run time, not at compile time.
        Method setup = NSVpnService.class.getDeclaredMethod("SetupTunInterface", int[].class, String.class, String.class);
        setup.setAccessible(true);
        setup.invoke(vpn, npa, excludes, disallowedApps);
    }

    private void setDnsServers(String... servers) throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties properties = new LinkProperties();
        for (String server : servers) {
            properties.addDnsServer(InetAddress.getByName(server));
        }
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), properties);
    }

    /**
     * Destinations of the config's routes of one type, for example RTN_UNICAST for routed ranges
     * or RTN_THROW for excluded ones.
     */
    private static List<String> routes(VpnConfig config, int type) {
        return config.routes.stream().filter(r -> r.getType() == type)
                .map(r -> r.getDestination().toString()).collect(Collectors.toList());
    }

    @Test
    public void interfaceIsBuiltFromTheEngineRoutesAndTheNetworkDns() throws Exception {
        setDnsServers("192.0.2.53");
        // Excludes are separated by a comma and a space; disallowed apps form a semicolon list
        // with a trailing semicolon.
        setupTunInterface("10.20.3.0/24, 198.51.100.0/24", "com.browser.example;");
        assertEquals(1, established.size());
        VpnConfig config = established.get(0);
        assertEquals("100.64.0.1/16", config.addresses.get(0).toString());
        List<String> routes = routes(config, RouteInfo.RTN_UNICAST);
        // containsAll lets the config carry other unicast routes besides these three.
        assertTrue(routes.toString(), routes.containsAll(List.of("100.64.0.0/16", "10.20.0.0/16", "0.0.0.0/0")));
        // web traffic mode: the tunnel's own DNS server, not the network's
        assertTrue(config.dnsServers.contains("100.65.0.4"));
        // the exclude route inside the private-access route is skipped, the other one is kept
        assertEquals(List.of("198.51.100.0/24"), routes(config, RouteInfo.RTN_THROW));
        // the engine's apps, then the system apps that always bypass the tunnel
        assertEquals(List.of("com.browser.example", "com.sec.android.soagent"), config.disallowedApplications);
    }

    @Test
    public void noInterfaceWithoutNetworkDns() throws Exception {
        setDnsServers();
        setupTunInterface("", "");
        // Without a network DNS server, the setup builds no interface at all.
        assertTrue(established.isEmpty());
    }

    @Test
    public void subnetsOverlapWhenTheyShareAnAddress() {
        // A /24 inside a /16 overlaps, and so does a single /32 address inside a /8.
        assertTrue(NSNetworkInfo.doSubnetsOverlapCheck("10.20.3.0/24", "10.20.0.0/16"));
        assertTrue(NSNetworkInfo.doSubnetsOverlapCheck("10.0.0.0/8", "10.255.1.1/32"));
        assertFalse(NSNetworkInfo.doSubnetsOverlapCheck("10.20.0.0/16", "10.21.0.0/16"));
        assertFalse(NSNetworkInfo.doSubnetsOverlapCheck("192.0.2.0/25", "192.0.2.128/25"));
    }

    @Test
    public void blockedAppIsNotifiedUntilTheUserAsksNotToBeShownAgain() throws Exception {
        vpn.notifyBlockAppToUser("com.game.example");
        Host.idle();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(nm).getNotification(NSNotificationId.BLOCK_APP_NOTIFICATION_ID);
        assertEquals("Your IT admin blocked com.game.example",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The first action is the do-not-show-again choice. Sending it must start the service with
        // the package name and remove the notification.
        notification.actions[0].actionIntent.send();
        assertTrue(Host.deliverStartedServices().stream().anyMatch(
                intent -> "com.game.example".equals(intent.getStringExtra(NSIntentCmd.DO_NOT_SHOW_BLOCK_APP_MSG))));
        assertNull(shadowOf(nm).getNotification(NSNotificationId.BLOCK_APP_NOTIFICATION_ID));
    }

    @Test
    public void uninstallStatusAsksToUninstallTheApp() throws Exception {
        // The uninstall status must make the app start the system uninstall request for its own
        // package.
        NSAgentService.getInstance().nativeHandleNSTunnelStatus(NSTunnelStatus.NSTUNNEL_DISCONNECTED_BYUNINSTALL);
        Host.idle();
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertNotNull(uninstall);
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:" + app.getPackageName(), uninstall.getDataString());
    }
}
