/*
 * Watches connectivity broadcasts and turns them into connected or connection-failed events. It
 * compares the active network type and the local IPv4 address with the last values it saw. Each
 * broadcast is handed to a new thread, which under a lock replaces any pending one-shot timer.
 * Only the last broadcast within 1.5 s reaches handleConnectivityBroadcast. lastNetworkType and
 * currentIp are static, are seeded by start and are updated only by that handler and getIpAddress.
 */
package com.zalrebex.zangi.core.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.events.ConnectionState;
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs;
import com.zalrebex.zangi.core.service.ServiceInfo;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.SafeTimer;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

public class NetworkMonitor extends BaseService implements ServiceInfo {

    private static final String TAG = NetworkMonitor.class.getCanonicalName();
    /**
     * -1 means no connected network is known, either before start found one or after a disconnect.
     */
    private static int lastNetworkType = -1;
    private static String currentIp = null;
    private boolean started;
    private BroadcastReceiver receiver;
    /**
     * Together with networkChangeTask this is the single pending debounce. onNetworkChange
     * replaces both under lock.
     */
    private SafeTimer networkChangeTimer = null;
    private TimerTask networkChangeTask = null;
    private static final Object lock = new Object();

    public static NetworkMonitor getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public boolean start() {
        Logger.debug(TAG, "Starting...");

        // A non-null receiver means it is already registered, so a repeated start only sets
        // started again.
        if (receiver == null) {
            ConnectivityManager cm = (ConnectivityManager) ZangiApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // Seeding the type and IP here means a first broadcast for the same network and
            // address produces no event.
            if(ni != null && ni.isAvailable() && ni.isConnected()) {
                lastNetworkType = ni.getType();
                currentIp = getLocalIpAddress(false);
            }

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {

                    Runnable r = new Runnable() {

                        @Override
                        public void run() {
                            onNetworkChange(context, intent);
                        }
                    };

                    // onReceive for a receiver registered without a handler runs on the main
                    // thread. Each broadcast gets its own thread, so waiting on the lock and
                    // scheduling happen off it.
                    Thread t = new Thread(r);
                    t.start();
                }
            };

            ZangiApplication.getContext().registerReceiver(receiver, intentFilter);
        }

        started = true;

        return true;
    }


    private void onNetworkChange(Context context, final Intent intent) {
        synchronized (lock) {
            // A broadcast thread that gets the lock after stop schedules nothing.
            if (receiver == null) {
                return;
            }
            // Debounce: broadcasts at t=0 and t=1000 ms cancel the first timer, and only the
            // second intent is handled, at t=2500 ms.
            if (networkChangeTimer != null) {
                networkChangeTimer.cancel();
                networkChangeTimer.purge();

                networkChangeTimer = null;

                networkChangeTask.cancel();
                networkChangeTask = null;
            }

            networkChangeTimer = new SafeTimer("Network change timer");
            networkChangeTask = createNetworkChangeTask(context, intent);

            networkChangeTimer.schedule(networkChangeTask, 1500);
        }


    }

    private TimerTask createNetworkChangeTask(final Context context, final Intent intent) {

        return new TimerTask() {

            @Override
            public void run() {

                Logger.info(TAG, "getNetworkChangeTimerTask() run()");
                handleConnectivityBroadcast(context, intent);
            }
        };

    }


    @Override
    public boolean stop() {


        Logger.debug(TAG, "Stopping...");

        // Returns false without touching anything if start was never called.
        if (!started) {
            Logger.warn(TAG, "Not started...");
            return false;
        }

        synchronized (lock) {
            if (networkChangeTimer != null) {
                networkChangeTimer.cancel();
                networkChangeTimer.purge();
                networkChangeTimer = null;
            }

            if (networkChangeTask != null) {

                networkChangeTask.cancel();
                networkChangeTask = null;
            }

            if (receiver != null) {
                ZangiApplication.getContext().unregisterReceiver(receiver);
                receiver = null;
            }
        }

        started = false;

        return true;
    }

    public String getLocalIpAddress(boolean useIPv6) {
        // Addresses are keyed by interface name, so for each interface only the last matching
        // address of the requested family is kept.
        HashMap<String, InetAddress> lpArrayIn = new HashMap<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface intf = interfaces.nextElement();
                if (intf.isUp()) {
                    Enumeration<InetAddress> addresses = intf.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress inetAddress = addresses.nextElement();

                        Logger.debug(TAG, inetAddress.getHostAddress().toString());
                        if (((inetAddress instanceof Inet4Address) && !useIPv6) || ((inetAddress instanceof Inet6Address) && useIPv6)) {
                            lpArrayIn.put(intf.getName(), inetAddress);
                        }
                    }
                }
            }
            // prefer an address that is neither loopback nor (for IPv6) link-local
            if (lpArrayIn.size() > 0) {
                for (Map.Entry<String, InetAddress> entry : lpArrayIn.entrySet()) {
                    InetAddress addr = entry.getValue();
                    if (addr.isLoopbackAddress()) {
                        continue;
                    }
                    if (useIPv6 && ((Inet6Address) addr).isLinkLocalAddress()) {
                        continue;
                    }
                    return addr.getHostAddress();
                }
            } else {
                return null;
            }
            // Reached only when every address was filtered out, for example only loopback is up.
            // Then some address is returned anyway.
            return lpArrayIn.values().iterator().next().getHostAddress();
        } catch (Exception ex) {
            Logger.error(TAG, ex.toString());
        }
        // null also results from any exception while listing interfaces.
        return null;
    }

    private void handleConnectivityBroadcast(Context context, Intent intent) {
        String action = intent.getAction();

        Logger.debug(TAG, "NetworkService::BroadcastReceiver(" + action + ")");

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isAvailable() && ni.isConnected()) {
            Logger.info(TAG, ni.toString());


            // Case 1, the type changed: for example lastNetworkType TYPE_WIFI (1) and an active
            // TYPE_MOBILE (0). The type is recorded even when no IPv4 address is found, and in
            // that case no event is sent.
            if (lastNetworkType != ni.getType()) {
                Logger.info(TAG, String.format("RECONNECT network type changed %d->%d",
                        lastNetworkType, ni.getType()));

                lastNetworkType = ni.getType();

                String newIpAddress = getLocalIpAddress(false);
                if (newIpAddress != null) {
                    currentIp = newIpAddress;
                    broadcastNetworkChange(context, new ZangiNetworkChangeEventArgs(ConnectionState.INTERNET_CONECTED));
                }
            } else {
                // Case 2, the same type: an event is sent only when a non-null address differs
                // from currentIp. A null lookup leaves currentIp unchanged.
                String newIpAddress = getLocalIpAddress(false);
                if (newIpAddress != null && !newIpAddress.equals(currentIp)) {
                    Logger.info(TAG, String.format("RECONNECT ip changed %s->%s type=%d",
                            currentIp, newIpAddress, ni.getType()));

                    broadcastNetworkChange(context, new ZangiNetworkChangeEventArgs(ConnectionState.INTERNET_CONECTED));

                    currentIp = newIpAddress;
                }
            }
        } else {
            // Case 3, no usable network: state is reset so the next connection counts as a type
            // change. A failure event is sent on every such broadcast, even repeated ones.
            Logger.info(TAG, "NONE");
            currentIp = null;
            lastNetworkType = -1;

            broadcastNetworkChange(context, new ZangiNetworkChangeEventArgs(ConnectionState.INTERNET_CONECTION_FAILED));
        }
    }

    @Override
    public int getNetworkType() {
        return lastNetworkType;
    }

    @Override
    public boolean isOnline() {
        // Connection status comes from ZangiApplication, not from the fields kept here.
        return ZangiApplication.isNetworkConnected();
    }

    private void broadcastNetworkChange(Context context, ZangiNetworkChangeEventArgs args) {
        Intent intent = new Intent(ZangiNetworkChangeEventArgs.ACTION_NETWORK_CHANGE);
        // The event args go under the extra key defined in ZangiInviteEventArgs.
        intent.putExtra(ZangiInviteEventArgs.EXTRA_ARGS, args);
        context.sendBroadcast(intent);
    }

    @Override
    public String getIpAddress() {
        // Fills currentIp lazily when it is null. It can still return null when no address is
        // found.
        if (currentIp == null) {
            currentIp = getLocalIpAddress(false);
        }

        return currentIp;
    }

    private static class InstanceHolder {
        private static final NetworkMonitor instance = new NetworkMonitor();
    }

}
