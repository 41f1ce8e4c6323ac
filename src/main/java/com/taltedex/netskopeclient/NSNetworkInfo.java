package com.taltedex.netskopeclient;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Facts about the active network that the VPN interface is built from.
 */
final class NSNetworkInfo {
    private NSNetworkInfo() {
    }

    /**
     * The DNS servers of the active network, as address strings; empty when there is none.
     */
    static ArrayList<String> getDnsServerAddresses(Context context) {
        ArrayList<String> servers = new ArrayList<>();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        LinkProperties properties = network == null ? null : cm.getLinkProperties(network);
        if (properties != null) {
            for (InetAddress address : properties.getDnsServers()) {
                servers.add(address.getHostAddress());
            }
        }
        return servers;
    }

    /**
     * Whether two IPv4 ranges in "a.b.c.d/n" form share an address.
     */
    static boolean doSubnetsOverlapCheck(String first, String second) {
        String[] a = first.split("/");
        String[] b = second.split("/");
        int prefix = Math.min(Integer.parseInt(a[1]), Integer.parseInt(b[1]));
        int mask = prefix == 0 ? 0 : -1 << (32 - prefix);
        return (toInt(a[0]) & mask) == (toInt(b[0]) & mask);
    }

    private static int toInt(String address) {
        int value = 0;
        for (String part : address.split("\\.")) {
            value = (value << 8) | Integer.parseInt(part);
        }
        return value;
    }
}
