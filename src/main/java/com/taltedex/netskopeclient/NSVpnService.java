/*
 * Builds and owns the VPN tun interface and hands its file descriptor to the native library.
 * onCreate loads nothing new but runs the native initializeVPNService, then binds NSAgentService
 * for the life of the service. SetupTunInterface runs configure, which turns an npa route list, an
 * exclude list, a disallowed-app list and agent settings into a VpnService.Builder, establishes it
 * and passes the detached fd through setCacheDir and setTunInfo. Revocation is reported to the
 * agent by a start intent, and block-app notices reach the agent through a Handler on the main
 * thread.
 */
package com.taltedex.netskopeclient;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * VPN service that sets up the tun interface used by the native client.
 *
 */

public class NSVpnService extends VpnService implements Handler.Callback{

    private static final int ID_SERVICE = 102;

    static int mNotificationId;

    // Package prefix of Microsoft apps, used to filter the disallowed apps list
    // depending on the bypassOfficeAppsAtAndroidOS flag.
    public static String MICROSOFT_APP_NAME_PREFIX = "com.microsoft";

    static {
        // Picks the native library build by platform when the class loads, so the native methods
        // declared below resolve before onCreate calls initializeVPNService.
        if (NSApplication.isChromebook()) {
            Log.i("NSAgentService", "Loading native lib for ChromeOS");
            System.loadLibrary("nsclientnative_chromeos");
        }  else {
            Log.i("NSAgentService", "Loading native lib for Android");
            System.loadLibrary("nsclientnative_android");
        }
    }

    /**
     * Set in onCreate and not cleared in onDestroy, so getNsVpnService returns null only before
     * the first onCreate.
     */
    private static NSVpnService instance = null;

    /**
     * Holds the established tun; after detachFd in configure it no longer owns the descriptor
     * given to native. It is null before the first establish and after onRevoke.
     */
    private ParcelFileDescriptor mInterface;
    private String mCacheDir = "";

    // System apps that are never added to the disallowed list when matching a negative regex
    static private final List<String> sysapps =
            Arrays.asList("com.android.networkstack.tethering.inprocess","android", "com.android.networkstack.inprocess", "com.android.dynsystem",
            "org.chromium.arc.crash_collector", "org.chromium.arc.printservice", "com.android.keychain",
                    "com.android.localtransport","org.chromium.arc.applaunche", "org.chromium.arc.apkcacheprovider",
                    "om.android.settings", "com.android.wallpaperbackup", "com.android.providers.settings",
                    "org.chromium.arc.applauncher", "com.android.settings", "com.android.location.fused");

    /**
     * Appended to the disallowed list on every configure call, so these packages bypass the tunnel
     * whatever list is passed in.
     */
    static private final List<String> disallowedSysApps =
            Arrays.asList("com.sec.android.soagent");

    // tun DNS server addresses used when DoT is disabled (reserved by NS Client)
    private static String DISABLE_DoT_TUN_DNS_SERVER = "100.65.0.4";
    private static String DISABLE_DoT_TUN_DNS_SERVER6 = "2020::00a4";
    /**
     * Added as a /128 tun address only when checkIPv6Support succeeds.
     */
    private static String TUNNEL_IPV6_ADDRESS = "2020::02";
    // the address probed for IPv6 reachability; the nsclient.ipv6.probe property points it elsewhere
    private static String GOOGLE_PUBLIC_DNS_SERVER_IPV6 = System.getProperty("nsclient.ipv6.probe", "2001:4860:4860::8888");
    /**
     * True from an accepted bindService until a disconnect or unbind; onDestroy unbinds only while
     * it is true.
     */
    boolean mBound = false;

    private Thread reEnableNsClientThread = null;


    private ServiceConnection mBindConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            NSLogger.i("VPN service is connected to Agent service");
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            NSLogger.i("VPN service is disconnected from Agent service");
            mBound = false;
        }
    };

    public static NSVpnService getNsVpnService(){
        return instance;
    }

    public NSVpnService(){
    }

    public void onCreate() {

        // onCreate runs on the main thread, so the handler installed here covers main-thread work
        // of this service.
        Thread.currentThread().setUncaughtExceptionHandler(new NSUncaughtExceptionHandler());
        NSLogger.i("VPNService is initiated and onCreated is called.");

        instance = this;

        File cacheDir = new File(getCacheDir() + "/");

        NSLogger.i("Cache dir " +  cacheDir.getPath());
        // mkdirs returns false when the directory already exists, hence the isDirectory check; on
        // failure the path is still stored and later passed to native.
        if (cacheDir.mkdirs() || cacheDir.isDirectory()) {
            NSLogger.i("Cache dir" +  cacheDir.getPath() + " is present.");
        } else {
            NSLogger.i("Failed to create cache dir: " +  cacheDir.getPath());
        }

        mCacheDir = cacheDir.getPath();

        // Created on the main thread's looper because onCreate runs there; notifyBlockAppToUser
        // posts through it from any thread.
        mHandler = new Handler(this);

        initializeVPNService();

        // bind to the nsclient agent service
        NSLogger.i("VPN service binding Agent service");
        Intent intent = new Intent(this, NSAgentService.class);
        // BIND_AUTO_CREATE starts the agent service if needed; mBound first takes whether the bind
        // request was accepted, and the connection callbacks update it afterwards.
        mBound = bindService(intent, mBindConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * setImportance runs before registration, so the channel is created with importance NONE; the
     * fixed id means repeated calls refer to the same channel.
     */
    private String createNotificationChannel(NotificationManager notificationManager) {
        String channelId = "Taltedex_VPN_service_channelid";
        String channelName = "Taltedex Foreground VPN Service";
        NotificationChannel channel = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);
        return channelId;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        NSLogger.i("onStartCommand called startid " + startId);


        // Foreground is entered on every start command; from API 34 a foreground service type must
        // be passed, here the special-use type.
        if (Build.VERSION.SDK_INT < 34) {
            startForeground(NSNotificationManager.getNotificationId(), NSNotificationManager.getForegroundNotification());
        } else {
            startForeground(NSNotificationManager.getNotificationId(), NSNotificationManager.getForegroundNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }

        // A START_STICKY restart delivers a null intent, hence the null check; the extra carries
        // the app whose block message the user silenced.
        if(intent != null && intent.hasExtra(NSIntentCmd.DO_NOT_SHOW_BLOCK_APP_MSG)){
            String blockApp = intent.getExtras().getString(NSIntentCmd.DO_NOT_SHOW_BLOCK_APP_MSG);
            NSLogger.i("user opted to do not show message again app " + blockApp);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(NSNotificationId.BLOCK_APP_NOTIFICATION_ID);

            // Forwards the app name to the native side with applaunchtime 0 after the visible
            // notification is cancelled.
            setShowBlockAppNotificationAction(blockApp, 0);
        }

        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    public void onDestroy(){

        NSLogger.i("VPN Service destroy called!");

        if (mBound) {
            NSLogger.i("Agent service unbinding by VPN service");
            unbindService(mBindConnection);
            mBound = false;
        }
    }

    /**
     * Delivers one int extra to NSAgentService through startService; a null return means no
     * matching service was found, which is only logged.
     */
    private void sendMessageToSTAgentService(String message, int value) {
        Context ctx = getApplicationContext();

        Intent openIntent = new Intent(ctx, NSAgentService.class);
        openIntent.putExtra(message, value);
        if (ctx.startService(openIntent) == null) {
            NSLogger.e("Failed to send information to STAgent service msg " + message);
        }
    }

    public void onRevoke(){
        NSLogger.i("VPN permission is revoked.");

        // The agent is told of a user-disabled disconnect before the tun closes; the empty catch
        // also absorbs a null mInterface when no interface was ever established.
        try {
            sendMessageToSTAgentService(NSIntentCmd.TUNNEL_DISCONNECT_REASON, NSTunnelStatus.NSTUNNEL_DISCONNECTED_BYUSER_DISABLE_NE);
            mInterface.close();
        } catch (Exception e) {
        }
        super.onRevoke();
        mInterface = null;
    }

    /**
     * Any exception from configure, including the IllegalArgumentException for a bad builder
     * parameter, is printed and dropped, so no interface is established in that case.
     */
    private void SetupTunInterface(int[] npa_list, String npa_excludes, String disallowedapps){

        NSLogger.i("Setup Tun interface called!");

        try {
               configure(npa_list, npa_excludes, disallowedapps);
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Returns "package:pid" for a connection. getConnectionOwnerUid exists from API 29, so older
     * releases get the default. The uid's first package overrides getNameForUid, the pid comes
     * from a running process with exactly that name, else the uid stands in. Example: uid 10123
     * owning com.example.app with no such process yields "com.example.app:10123". Any exception
     * keeps the default.
     */
    private String GetConnectionInfo(String srcip, int sport, String dstip, int dport, int protocol){
        String connInfo = "unknown_process:-1";

        if (Build.VERSION.SDK_INT < 29) {
            return connInfo;
        }

        // connInfo is in format "[process_name]:[process_id]", for example
        // 1. known process as "com.microsoft.skype:162337",
        // 2. unknown process as "unknown_process:-1" (before Android Q or on lookup failure)
        try {
            ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            int uid = cm.getConnectionOwnerUid(protocol, new InetSocketAddress(srcip, sport), new InetSocketAddress(dstip, dport));

            String processPackage = null;
            // On ChromeOS an unknown owner (uid -1) is attributed to a fixed browser package name
            // instead of being looked up.
            if(uid == -1 && NSApplication.isChromebook()){
                NSLogger.d("owner unknown for connection: src=" + srcip + ":" + sport + ", dst=" + dstip + ":" + dport);
                processPackage = "com.android.chrome";
            }else{
                processPackage = NSApplication.getInstance().getApplicationContext().getPackageManager().getNameForUid(uid);
                String packages[] = NSApplication.getInstance().getApplicationContext().getPackageManager().getPackagesForUid(uid);
                if(packages != null){
                    processPackage = packages[0];
                }
            }

            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            int pid = -1;
            for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
                if (process.processName.equals(processPackage)) {
                    pid = process.pid;
                    break;
                }
            }

            pid = pid == -1 ? uid : pid;   // fall back to the uid if no running process matches

            connInfo = processPackage.toLowerCase() + ":" + pid;
            NSLogger.d("GetConnectionInfo returns: " + connInfo);

        } catch (Exception ex) {
            NSLogger.d("failed to find out connection ownership info:" + ex.getStackTrace()[0].toString());
        }

        return connInfo;
    }
    /**
     * Reads the int as a little-endian IPv4 address: the low byte becomes the first octet, so
     * 0x0100000A becomes 10.0.0.1. Returns null only if getByAddress throws.
     */
    private InetAddress toInetAddress(int addr) {
        try {
            byte  b[] = new byte[4];

            b[0] = (byte)addr;
            b[1] = (byte)(addr >>> 8);
            b[2] = (byte)(addr >>> 16);
            b[3] = (byte)(addr >>> 24);

            return InetAddress.getByAddress(b);
        } catch (Exception e){
            return null;
        }
    }

    /**
     * Same byte order as toInetAddress, returned as raw bytes.
     */
    private byte[] toIPByteArray(int addr) {
        byte ip[] = new byte[4];
        ip[0] = (byte)addr;
        ip[1] = (byte)(addr>>>8);
        ip[2] = (byte)(addr>>>16);
        ip[3] = (byte)(addr>>>24);
        return ip;
    }
    private void handleDisconnect(int reason){
        return;
    }

    /**
     * npa_list holds (address, prefix) pairs followed by two final entries, the tun address and
     * the tun subnet; npa_excludes is comma-separated CIDRs or bare addresses; disallowedapps is
     * ';'-separated package names or negative-lookahead patterns. Returns without establishing
     * anything if the system DNS list is null or empty.
     */
    private void configure(int[] npa_list, String npa_excludes, String disallowedapps) throws Exception {

        // Probed first; this blocks for up to the 500 ms reachability timeout and decides every
        // IPv6 address, route and DNS server added below.
        final boolean ipv6supported = checkIPv6Support();
        int route_mode = NSAgentService.getInstance().getTrafficMode();
        boolean bypassOfficeAppsAtAndroidOS = NSAgentService.getInstance().getFlag("bypassOfficeAppsAtAndroidOS");

        NSLogger.d("traffic mode=" + route_mode);

        ArrayList<String> dnsList = NSNetworkInfo.getDnsServerAddresses(getApplicationContext());

        if (dnsList == null || dnsList.size() == 0) {
            NSLogger.e("dnsServerList server list is null or empty.");
            return;
        }

        String dnsServerList = "";
        for (String eachDns : dnsList) {
            NSLogger.d("dnsServer:" + eachDns);
            if (dnsServerList.isEmpty()) {
                dnsServerList = eachDns;
            } else {
                dnsServerList += ';' + eachDns;
            }
        }

        NSLogger.d("dnsServerList sent to dnsMgr=" + dnsServerList);

        // Taken from the last two npa_list entries; this runs outside the builder try, so a
        // too-short array throws straight to SetupTunInterface.
        String tunVirtualIP = toInetAddress(npa_list[npa_list.length - 2]).getHostAddress();
        String tunVirtualIPSubnet = toInetAddress(npa_list[npa_list.length - 1]).getHostAddress();

        NSLogger.d("tunVirtualIPSubnet=" + tunVirtualIPSubnet + " tunVirtualIP=" + tunVirtualIP);

        Builder builder = new Builder();

        try {
            // The tun address and its subnet both use prefix 16, and the subnet itself is routed
            // into the tun.
            builder.setMtu(1350);
            builder.addAddress(tunVirtualIP, 16);
            builder.addRoute(tunVirtualIPSubnet, 16);

            if (ipv6supported) {
                builder.addAddress(TUNNEL_IPV6_ADDRESS, 128);
            }

            NSLogger.d("npa list len=" + npa_list.length);
            // Walks the pairs before the final two entries; with six entries, pairs at 0 and 2
            // become routes and entries 4 and 5 are the tun address and subnet. An address that
            // fails to convert is skipped.
            for (int i = 0; i < npa_list.length - 2; i = i + 2) {
                InetAddress ia = toInetAddress(npa_list[i]);
                if( ia != null ){
                    String ip = ia.getHostAddress();
                    NSLogger.d("add npa addr = " + ip + " subnet:" + npa_list[i + 1]);
                    builder.addRoute(ia, npa_list[i + 1]);
                }
            }

            boolean useDefaultRoute = false;

            // Only web and firewall modes capture all traffic with default routes; other modes
            // route just the npa list and the DNS servers.
            if (route_mode == TrafficMode.TRAFFIC_MODE_WEB || route_mode == TrafficMode.TRAFFIC_MODE_FIREWALL) {
                useDefaultRoute = true;
            }

            // Generic IPv4 default route

            if (useDefaultRoute) {
                NSLogger.e("add default route");
                builder.addRoute("0.0.0.0", 0);

                // Generic IPv6 default route
                if (ipv6supported) {
                    builder.addRoute("::", 0);
                }
            }

            // Without default routes, each system DNS server gets a host route (/128 if it
            // contains ':', else /32) so DNS queries still enter the tun.
            if (useDefaultRoute == false) {
                for (String dns : dnsList) {
                    builder.addRoute(dns, dns.indexOf(':') != -1 ? 128: 32);
                    builder.addDnsServer(dns);
                    NSLogger.i("add DNS server: " + dns);
                }
            } else {
                // With the default route, use the reserved tun DNS servers
                NSLogger.e("adding dns server " + DISABLE_DoT_TUN_DNS_SERVER);
                // With default routes, clients resolve through the reserved tun DNS addresses
                // instead of the system servers; the IPv6 one is added only with IPv6 support.
                builder.addRoute(DISABLE_DoT_TUN_DNS_SERVER, 32);
                builder.addDnsServer(DISABLE_DoT_TUN_DNS_SERVER);

                if (ipv6supported) {
                    NSLogger.e("adding dns server " + DISABLE_DoT_TUN_DNS_SERVER6);
                    builder.addRoute(DISABLE_DoT_TUN_DNS_SERVER6, 128);
                    builder.addDnsServer(DISABLE_DoT_TUN_DNS_SERVER6);
                }
            }

            // Each non-empty entry is appended followed by ';' so the tokenizer below splits it
            // out.
            for (final String sysapp: disallowedSysApps) {
                if(!sysapp.isEmpty()) {
                    disallowedapps += sysapp;
                    disallowedapps += ';';
                }
            }
            if (!disallowedapps.isEmpty()) {
                try {
                    final StringTokenizer tok = new StringTokenizer(disallowedapps, ";");
                    while (tok.hasMoreTokens()) {
                        String disallowedApp = tok.nextToken();
                        if (disallowedApp.isEmpty() == false) {

                            // office apps are only bypassed at Android OS level when bypassOfficeAppsAtAndroidOS is on
                            if (!bypassOfficeAppsAtAndroidOS && disallowedApp.contains(MICROSOFT_APP_NAME_PREFIX)) {
                                // With the flag off these apps are never disallowed, so their
                                // traffic stays in the tunnel.
                                continue;
                            }

                            // A token starting with a negative lookahead is applied as a pattern
                            // to every installed package name rather than added as one package.
                            if (disallowedApp.startsWith("^(?!")) {
                                // if this is a regular expression, let's
                                // find all applicable apps.

                                NSLogger.i("found negative regex:" + disallowedApp + ", adding all applicable apps to disallowed list.");

                                List<ApplicationInfo> packages =
                                        getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

                                // Each pair of backslash characters collapses into one before
                                // compiling, so a token carrying two backslashes before a dot
                                // compiles as an escaped dot.
                                Pattern pattern = Pattern.compile(disallowedApp.replaceAll("\\\\\\\\", "\\\\"));

                                int applistCount = 0;
                                for(ApplicationInfo appInfo : packages){
                                    Matcher matcher = pattern.matcher(appInfo.packageName);
                                    // matches requires the whole package name to fit the pattern;
                                    // this app's own package and the sysapps entries are never
                                    // disallowed even if they match.
                                    if (!appInfo.packageName.equals("com.taltedex.netskopeclient") &&
                                            !sysapps.contains(appInfo.packageName) &&
                                            matcher.matches()) {

                                        NSLogger.d("adding disallowed App:" + appInfo.packageName);

                                        try {
                                            // A failing package is logged and skipped so the
                                            // remaining matches are still added.
                                            builder.addDisallowedApplication(appInfo.packageName);
                                            applistCount++;
                                        } catch (Exception e) {
                                            NSLogger.w("failed to add " + appInfo.packageName + " to disallowed list: " + e.getStackTrace().toString());
                                            // do nothing and proceed with the next one
                                        }
                                    }
                                }

                                NSLogger.i("add disallowed App: totally " + applistCount);
                            }else{
                                    NSLogger.i("add disallowed App:" + disallowedApp);
                                    try {
                                        // An unknown package throws here; it is logged and the
                                        // next token is processed.
                                        builder.addDisallowedApplication(disallowedApp);
                                    } catch (Exception e) {
                                        NSLogger.w("failed to add " + disallowedApp + " to disallowed list: " + e.getStackTrace().toString());
                                    }
                            }
                        }
                    }
                } catch (final Exception e) {
                    NSLogger.w("add disallowedApplication exception:" + e.getStackTrace().toString());
                }
            }
        }
        catch (Exception e) {
            // Any exception in builder setup becomes IllegalArgumentException, so configure stops
            // before establish and the previous interface stays open.
            Log.e("NSVPN", "exception: " + e.getStackTrace().toString());
            throw new IllegalArgumentException("Bad parameter:");
        }

        // exclude_routes only work with Android 13 or later
        if (NSApplication.isAndroid13OrNewer()) {
            // Builder.excludeRoute needs API 33, hence the version check; failures in this block
            // only drop excludes and never prevent establishing the interface.
            try {
                final StringTokenizer tok = new StringTokenizer(npa_excludes, ",");
                while (tok.hasMoreTokens()) {
                    String exclude_route = tok.nextToken();
                    if (exclude_route.isEmpty() == false) {

                        // let's first perform a basic list stripping
                        exclude_route = exclude_route.trim();

                        // let's break route into subnet / prefix
                        String[] parts = exclude_route.split("/", 2);

                        String network = "";
                        if (parts.length > 0) {
                            network = parts[0];
                        }

                        // split with limit 2 keeps everything after the first '/' as the mask;
                        // without a '/' the mask stays empty.
                        String mask = "";
                        if (parts.length > 1) {
                            mask = parts[1];
                        }

                        // do not permit to exclude local host
                        if (network.isEmpty() || network.startsWith("127.") || network.equals("::1")) {
                            // Loopback excludes and entries with no address are dropped.
                            continue;
                        }

                        // if this is IPv6 and there is no mask, add /128
                        if (mask.isEmpty()) {
                            if ( network.contains(":") ) {
                                mask = "128";
                            } else {
                                // otherwise force /32
                                mask = "32";
                            }
                            exclude_route += '/' + mask;
                        }

                        // skip IPv4 exclude routes that overlap an npa route
                        if (exclude_route.contains(":") == false) {

                            boolean partial_exclude_found = false;

                            for (int i = 0; i < npa_list.length - 2 && !partial_exclude_found; i = i + 2) {
                                InetAddress ia = toInetAddress(npa_list[i]);
                                if( ia != null ){
                                    String route_host_addr = ia.getHostAddress();
                                    String route_mask = Integer.toString (npa_list[i + 1]);
                                    String route_network = route_host_addr + '/' + route_mask;

                                    if (NSNetworkInfo.doSubnetsOverlapCheck(exclude_route, route_network)) {
                                        NSLogger.i("overlapping (with npa) exclude route found, skipped: " + exclude_route);
                                        partial_exclude_found = true;
                                        break;
                                    }
                                }
                            }

                            if (partial_exclude_found) {
                                continue;
                            }
                        }

                        NSLogger.i("add exclude route:" + exclude_route + " subnet=" + network + " prefix=" + mask);
                        try {
                            // A bad address or non-numeric mask only drops this exclude.
                            builder.excludeRoute(new IpPrefix(InetAddress.getByName(network), Integer.parseInt(mask)));
                        } catch (final Exception e) {
                            NSLogger.i("add excludeRoute failed:" + e.getStackTrace());
                        }
                    }
                }
            } catch (final Exception e) {
                NSLogger.i("add excludeRoute failed:" + e.getStackTrace());
            }
        }


        // close the previous interface, if any
        try {
            // Closes the previous interface before establishing a new one; on the first call
            // mInterface is null and the exception is swallowed.
            mInterface.close();
        } catch (Exception e) {
        }

        // establish returns null when the app is no longer prepared for VPN, e.g. after the user
        // revoked the permission.
        mInterface = builder.setSession("Taltedex Client").establish();
        if (mInterface != null) {
            // if the mInterface is null, which means VPN has alreay been stopped by user and
            // and from platform. Calling "getFd()" will crash the VPN service.
            NSLogger.i("New interface started interface " + mInterface.getFd());
            setCacheDir(mCacheDir);
            // detachFd hands the raw descriptor to native, so closing mInterface later does not
            // close it; the tun subnet is passed as the gateway argument.
            setTunInfo(mInterface.detachFd(), tunVirtualIPSubnet, dnsServerList);

        } else { // This is the case where 1st connection was accepted and second was immediately rejected.
            NSLogger.e("Failed to get interface id, it looks like VPN permission was revoked");
            // Native still gets a call, with fd -1 and an empty DNS list.
            setTunInfo(-1, tunVirtualIPSubnet, "");
        }
    }

    // for using existing tun, we need to protect all incoming connections
    public int setSocketProtect(int sock) {

        // Protect the socket, so the traffic can't infinitely loop back.
        if (!protect(sock)) {
            // Returns -1 on failure and 0 on success, C style.
            NSLogger.i("Failed to protect socket " + sock);
            return -1;
        } else {
            NSLogger.i("socket successfully sprotected " + sock);
            return 0;
        }
    }


    private Handler mHandler;

    /**
     * Message code for the block-app notice; handleMessage ignores any other code.
     */
    static private final int NS_NOTIFICATION_WHAT_SHOW_BLOCK_APP = 255;

    // Native functions

    native void initializeVPNService();
    /**
     * Receives the tun fd or -1, the tun subnet and the ';'-joined DNS list.
     */
    native void setTunInfo(int tunFD, String gateway, String dns);
    native void setCacheDir(String dir);
    native void setShowBlockAppNotificationAction(String blockApp, int applaunchtime);

    @Override
    public boolean handleMessage(Message message) {
        // Runs on mHandler's thread; the app name is forwarded only while the agent instance
        // exists. It returns true for every message, so no further handling follows.
        switch (message.what) {
            case NS_NOTIFICATION_WHAT_SHOW_BLOCK_APP:
                if(NSAgentService.getInstance() != null){
                    NSAgentService.getInstance().notifyBlockAppToUser((String)message.obj);
                }
                break;
        }

        return true;
    }

    public void notifyBlockAppToUser(String appname){
        if(mHandler != null){
            // Posting moves the agent call onto mHandler's thread whatever thread calls this;
            // before onCreate the handler is null and the notice is only logged.
            mHandler.sendMessage(mHandler.obtainMessage(NS_NOTIFICATION_WHAT_SHOW_BLOCK_APP, appname));
        } else{
            NSLogger.e("block app msg recieve but service handler is null");
        }
    }

    /**
     * Restarts NSAgentService as a foreground service flagged as user-initiated; returns 0 if the
     * start was accepted and -1 if startForegroundService returned null.
     */
    public int reconnectNSClient(){
        NSLogger.i("recovery: reconnectNSClient");
        Intent openIntent = new Intent(this, NSAgentService.class);
        openIntent.putExtra(NSIntentCmd.USER_INITIATED_ACTION, true);
        Context ctx = getApplicationContext();
        if (ctx.startForegroundService(openIntent) == null) {
            NSLogger.e("recovery: falied to start vpn service");
            return -1;
        }
        return 0;
    }

    public boolean checkIPv6Support() {

        boolean status = false;

        try {
            // Resolves the probe address, then tests reachability with a 500 ms timeout; any
            // IOException counts as no IPv6 support.
            InetAddress address = InetAddress.getByName(GOOGLE_PUBLIC_DNS_SERVER_IPV6);
            status = address.isReachable(500);
            NSLogger.i("IPV6 connection check returns: " + status);
        } catch (IOException e) { }

        return status;
    }

}
