/*
 * Watches connectivity broadcasts and turns them into a simple up/down signal for the agent
 * service, starting that service again when the active network type changes. onReceive reads the
 * active NetworkInfo and ignores VPN and suspended networks. On CONNECTED it compares the type
 * with the static mConnectedNetworkType to decide whether to start NSAgentService on a background
 * thread. Each handled CONNECTED, DISCONNECTED or confirmed no-network case ends in
 * sendNetworkStatusToListener. That method passes 1 or 0 to the registered NSNetworkStateListener
 * or, with none registered, sends the value to NSAgentService as an intent extra using the last
 * context seen. All state is static, so it persists across receiver instances for the life of the
 * process.
 */
package com.taltedex.netskopeclient;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * This is broadcast receiver class to receive network change
 * broadcast and inform the service about the change.
 *
 */
public class NSNetworkMonitor extends BroadcastReceiver {

    /**
     * Type of the last network seen in CONNECTED state, or -1 for none. For example WIFI followed
     * by MOBILE triggers a service start, while WIFI followed by WIFI does not. Resetting it to -1
     * on disconnect makes the next connection count as a change even if it has the same type.
     */
    private static int mConnectedNetworkType = -1;
    /**
     * Only one listener is held, and registerListener overwrites it.
     */
    private static NSNetworkStateListener mNSNetworkStateListener;

    private static Context mCtx;

    public NSNetworkMonitor() {
    }
    /**
     * Reuses the caller's intent when given, redirecting it to NSAgentService and adding
     * START_TUNNEL_BY_EXTERNAL_EVENT = true, so any extras the caller set are kept. A null
     * ComponentName from startForegroundService is only logged; nothing is retried.
     */
    public static void startNSAgentService(Context ctx, Intent serviceIntent) {
        NSLogger.i("Starting NS Agent service");
        if (serviceIntent == null)
            serviceIntent = new Intent(ctx, NSAgentService.class);
        else
            serviceIntent.setClass(ctx, NSAgentService.class);
        serviceIntent.putExtra(NSIntentCmd.START_TUNNEL_BY_EXTERNAL_EVENT, true);
        ComponentName componentName = ctx.startForegroundService(serviceIntent);
        if (componentName == null)
            NSLogger.e("failed to start NS Agent service");
    }

    @Override
    public void onReceive(Context ctx, final Intent intent) {
        // Stored statically so sendNetworkStatusToListener can reach the service when no listener
        // is registered. It holds the last receiver context seen.
        mCtx = ctx;
        // Kept final so the delayed no-network thread below can query the same manager again after
        // its wait.
        final ConnectivityManager connMgr =
            (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null)
            return;
        // Null here means there is no active network, which is handled by the else branch further
        // down.
        NetworkInfo netInfo = connMgr.getActiveNetworkInfo();

        if (netInfo != null) {
            NSLogger.i("Available network is  " + netInfo.getTypeName());
            NSLogger.i("Available network is in state mode: " + netInfo.getDetailedState());

            // VPN networks are ignored
            if (netInfo.getType() == ConnectivityManager.TYPE_VPN)
                return;

            // Network is suspended now. Don't do anything.
            if (netInfo.getDetailedState() == NetworkInfo.DetailedState.SUSPENDED)
                return;

            // Detailed states other than CONNECTED and DISCONNECTED, such as CONNECTING, fall
            // through with no notification and leave mConnectedNetworkType unchanged.
            if (netInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {

                NSLogger.i("Connectivity available using " + netInfo.getTypeName());
                // On the first connection the "from" part prints "-1", because getNetworkTypeName
                // falls back to the number for unknown types.
                NSLogger.i("Network switching from " + getNetworkTypeName(mConnectedNetworkType) +
                        " to " + netInfo.getTypeName());

                // There is a change in network type. Need to reconnect network with new network.
                if (netInfo.getType() != mConnectedNetworkType) {
                    // The application context is used because the thread may still run after
                    // onReceive has returned.
                    final Context appContext = ctx.getApplicationContext();
                    // The branding check and the service start run on a separate thread, so
                    // onReceive returns without waiting for either of them.
                    new Thread(new Runnable() {
                        public void run() {
                            if(NSBroadcastReceiver.isBrandingAvailable(appContext))
                                startNSAgentService(appContext, null);
                        }
                    }).start();
                }

                // In any case, inform agent service so that it can reset tunnel if
                // it is dead.
                sendNetworkStatusToListener(1);
                // Updated only after the listener is told, so the next CONNECTED broadcast
                // compares against this type.
                mConnectedNetworkType = netInfo.getType();
            } else if (netInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                NSLogger.i("Available network does not have network connectivity. ");
                // Need to inform agent service so that it can serve pending SSL request
                mConnectedNetworkType = -1;
                // Unlike the null-network case, this is sent at once with no confirmation delay.
                sendNetworkStatusToListener(0);
            }
        } else {
            NSLogger.i("netInfo object is null i.e. no network is available");
            //inform agent service
            new Thread() {
                @Override
                public void run() {
                    //wait for 3 seconds to confirm for no active connection
                    try { Thread.sleep(3000); } catch (Exception ignored) { }
                    // Asks again after the 3 second wait. If a network has appeared meanwhile,
                    // nothing is sent and the stored type is left as it was.
                    if (connMgr.getActiveNetworkInfo() == null) {
                        mConnectedNetworkType = -1;
                        NSLogger.i("netInfo object is null i.e. no network is available" +
                                ", broadcasting the event");
                        sendNetworkStatusToListener(0);
                    }
                }
            }.start();
        }
    }

   /**
    * Maps ConnectivityManager type constants to readable names for logging. Any other value is
    * returned as its decimal string, for example -1 gives "-1".
    */
   public static String getNetworkTypeName(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_BLUETOOTH:
                return "BLUETOOTH";
            case ConnectivityManager.TYPE_DUMMY:
                return "DUMMY";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ETHERNET";
            case ConnectivityManager.TYPE_MOBILE:
                return "MOBILE";
            case ConnectivityManager.TYPE_MOBILE_DUN:
                return "MOBILE_DUN";
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                return "MOBILE_HIPRI";
            case ConnectivityManager.TYPE_MOBILE_MMS:
                return "MOBILE_MMS";
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return "MOBILE_SUPL";
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_WIMAX:
                return "WIMAX";
            default:
                return Integer.toString(type);
        }
    }

    /**
     * The netState values this class sends are 1 for connected and 0 for no connectivity.
     */
    public interface NSNetworkStateListener {
        void onNetworkStateChanged(int netState);
    }

    public static void registerListener(NSNetworkStateListener listener) {
        mNSNetworkStateListener = listener;
    }

    /**
     * Clears the listener only when the same instance is passed, compared by reference. Otherwise
     * the current listener stays and an error is logged.
     */
    public static void unRegisterListener(NSNetworkStateListener listener) {
        if( mNSNetworkStateListener == listener) {
            mNSNetworkStateListener = null;
            NSLogger.i("Network Monitor listener is unregistered.");
        } else
            NSLogger.e("Different State listener tried to unregistered.");
    }

    /**
     * Reads the listener once into a local, so an unregister between the null check and the call
     * cannot cause a null dereference. Without a listener, the state goes to NSAgentService as the
     * NETWORK_STATE extra through startService with the stored context. If no broadcast has been
     * received yet, the state is only logged as an error.
     */
    private void sendNetworkStatusToListener(int netState) {
        NSNetworkStateListener listener = mNSNetworkStateListener;
        if(listener != null)
            listener.onNetworkStateChanged(netState);
        else if(mCtx != null) {
            Intent serviceIntent = new Intent(mCtx, NSAgentService.class);
            serviceIntent.putExtra(NSIntentCmd.NETWORK_STATE, netState);
            mCtx.startService(serviceIntent);
        } else
            NSLogger.e("fail to send network state to vpn service, the context is null");
    }

}
