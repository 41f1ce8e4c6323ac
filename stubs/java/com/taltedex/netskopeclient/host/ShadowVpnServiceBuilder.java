package com.taltedex.netskopeclient.host;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for a piece of Android's own runtime: VpnService.Builder's address-string methods call
 * InetAddress.parseNumericAddress, which Android's libcore has and the JVM under Robolectric does
 * not. These parse the numeric address on the JVM and hand it to the Builder's InetAddress forms.
 * Installed for every test by robolectric.properties.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder builder;

    private static InetAddress numeric(String address) {
        try {
            // Host names get a DNS lookup here, unlike Android's parseNumericAddress, which
            // rejects them.
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address " + address, e);
        }
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder.addDnsServer(numeric(address));
    }
}
