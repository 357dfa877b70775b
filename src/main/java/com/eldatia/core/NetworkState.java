package com.eldatia.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;

@SuppressWarnings({"EmptyMethod", "unused"})
public class NetworkState {

    private static final String tag = "EldaTia NetworkState";
    private static final long INTERNET_VERIFY_THRESHOLD_MS = 1000 * 60;

    private static WifiManager wifiMgr;
    private static ConnectivityManager connMgr;
    private static final Networks networks = new Networks();

    public static abstract class NetworkChangedListener { abstract void onNetworkChanged(boolean internet, String ssid); }
    private static final LinkedList<NetworkChangedListener> onNetworkStatusChanged = new LinkedList<>(); // listeners
    private static final DroidNetworkCallback netCallback = DroidNetworkCallback.getInstance(); // network callbacks
    // Listeners must not register or unregister from inside onNetworkChanged, because notification
    // iterates this list.
    static public void registerOnNetworkStatusChanged(NetworkChangedListener a_listener) { synchronized (onNetworkStatusChanged) { onNetworkStatusChanged.add(a_listener); }}
    static public void unregisterOnNetworkStatusChanged(NetworkChangedListener a_listener) { synchronized (onNetworkStatusChanged) { onNetworkStatusChanged.remove(a_listener); }}

    // Nesting depth. Only the first start registers the callback, and only the stop at depth 1
    // unregisters it.
    private static int netMonitorLevel = 0;
    // ====== Network Monitor Start/Stop ========================================================================================
    static public void startMonitor(BaseActivity activity) {

        // handle nested start/stop calls
        if (++netMonitorLevel > 1) {
            Log.v(tag, String.format("Start monitor: %d levels", netMonitorLevel));
            return;
        }
        Log.v(tag, "Start monitor: setting up ..");

        // Initialize connectivity and wifi manager
        if (wifiMgr == null) wifiMgr = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (connMgr == null) connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // we monitor all networks in our own Networks class to be able to evaluate and rank network states ourselves
        final NetworkRequest nr = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .build();

        // clear cache of old networks, we will add them as they change coming
        networks.clear();

        // below SDK 29, pull the active network's information immediately instead of waiting for the callbacks
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            try { Network n = connMgr.getActiveNetwork(); netCallback.onAvailable(n); netCallback.onCapabilitiesChanged(n, connMgr.getNetworkCapabilities(n)); }
            catch (Exception ignored) {}

        // Registered after the clear, so entries are rebuilt from the callbacks that follow.
        connMgr.registerNetworkCallback(nr, netCallback); // signals also for already active networks
    }
    static public void stopMonitor() {
        if (netMonitorLevel == 1) {
            Log.v(tag, "Stop monitor: tearing down ..");
            connMgr.unregisterNetworkCallback(netCallback);
            // Iterate over a copy, because onLost removes each entry from networks and would
            // otherwise modify the map being iterated.
            for (NetInfo n: new LinkedList<>(networks.values())) netCallback.onLost(n.network); // treat all known networks as lost and process that state
        } else Log.v(tag, String.format("Stop monitor: %d levels", netMonitorLevel)); // nested stop monitor calls are expected
        // Clamped, so an extra stop cannot make a later start skip setup.
        netMonitorLevel = Math.max(0, netMonitorLevel-1); // makes sure we don't land in a negative state
    }
    // runs async on background thread, the networks collection is locked per operation
    static private void processNetCallback(boolean verifyInternet) {
        // Every callback schedules its own rebind pass on a background thread.
        BaseActivity.backgroundTaskImmediate(new Thread("Network Status Change") {
            public void run() { networks.rebindAndNotify(verifyInternet); }
        });
    }


    // ======= Testing for Internet Access ===================================================================================

    static private boolean queryInternet(final Network n) {

        // test connection to our server, or google DNS if no server is known yet
        String ip = BaseActivity.getServerCurrent(null);
        final int port;
        if (ip == null) {
            ip = "8.8.8.8";
            port = 53; // use DNS port to connect
        } else port = 443;

        // Tags this thread's socket traffic, using the thread id truncated to int.
        TrafficStats.setThreadStatsTag((int)(Thread.currentThread().getId()));
        boolean up = true;
        try (Socket socket = new Socket()) {
            // Routes the probe through the network under test rather than the process default.
            n.bindSocket(socket); // connect through the network under test
            socket.connect(new InetSocketAddress(ip, port), 1500);
        }
        catch (Exception e) {
            // connect failed: fall back to what the system reports for this network
            NetworkCapabilities ni = connMgr.getNetworkCapabilities(n);
            up = ni != null && (ni.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && ni.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        }
        return up;
    }

    // Calls the listener synchronously on the caller's thread.
    static public void updateStatus(NetworkChangedListener listener) { listener.onNetworkChanged(internet(), ssid()); }
    static public String  ssid() { return networks.ssid(); }
    static public boolean internet() { return networks.internet(); }
    static public boolean  active() { return networks.active(); }

    static public String getLocalIpAddress() {
        try {

            String hosts = null;
            for (Enumeration<NetworkInterface> lan = NetworkInterface.getNetworkInterfaces(); lan.hasMoreElements(); ) {
                for (Enumeration<InetAddress> inet = lan.nextElement().getInetAddresses(); inet.hasMoreElements(); ) {
                    final InetAddress i = inet.nextElement();
                    if (!i.isLoopbackAddress()) {
                        final String host = i.getHostAddress();
                        // Skips addresses containing ':' (IPv6). Returns a comma-separated list,
                        // or null if there is none.
                        if (!host.contains(":")) { // filter for ipv4 addresses
                            if (hosts == null) hosts = host; else hosts += ", " + host;
                        }
                    }
                }
            }
            return hosts;
        }
        catch (SocketException ex) { Log.e("NetworkSate", ex.toString()); }
        return null;
    }

    // =========================================================================================================================
    // Network Info: NetworkCallbacks
    //
    static private class DroidNetworkCallback extends ConnectivityManager.NetworkCallback {

        private DroidNetworkCallback(int flags) { super(flags); } // requires SDK 31+, used to receive location info (SSID) with the capabilities
        private DroidNetworkCallback() { super(); }
        static public DroidNetworkCallback getInstance() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new DroidNetworkCallback(FLAG_INCLUDE_LOCATION_INFO) : new DroidNetworkCallback(); }

        /**
         * Nothing is recorded here. Networks enter the map only through onCapabilitiesChanged.
         */
        @Override public void onAvailable(Network net) { super.onAvailable(net); }

        @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities ni) { // update internet and SSID for the network, or add it if it is new
            super.onCapabilitiesChanged(n, ni);
            final int hash = n.hashCode();
            // Networks are keyed by Network.hashCode(). update returns false for an unknown key,
            // and only then is a new entry added.
            synchronized (networks) { if (!networks.update(hash, ni)) networks.put(hash, new NetInfo(n, ni)); }
            processNetCallback(true);
        }

        @Override public void onLost(Network n) { super.onLost(n); synchronized(networks) { networks.remove(n.hashCode()); } processNetCallback(true); }
    }

    // Known networks, keyed by network hash
    //
    static private class Networks extends HashMap<Integer, NetInfo> {

        private LinkedList<NetInfo> priority; // sorted best first
        private NetInfo bound;   // currently bound

        @Override public NetInfo put(Integer k, NetInfo v) { synchronized (this) { NetInfo ret = super.put(k, v); updatePriority(); return ret; } }

    @Override public NetInfo remove(Object o) { synchronized (this) { NetInfo r = super.remove(o); if (r != null) { updatePriority(); } return r; } }

    /**
     * Also drops bound, so nothing counts as bound until the next rebind.
     */
    @Override public void clear() { synchronized (this) { super.clear(); updatePriority(); bound = null; } }

        public boolean update(Integer key, NetworkCapabilities ni) { // update info and priority sorting of a known network
            synchronized (this) { final boolean b = containsKey(key); if (b) { get(key).updateInfo(ni); updatePriority(); } return b; }
        }

        /**
         * priority is rebuilt as a fresh sorted copy. The sort is stable, so equal scores keep the
         * map's iteration order.
         */
        private void updatePriority() { Collections.sort(priority = new LinkedList<>(values())); }

        /**
         * priority is null until the first put, update or clear.
         */
        private NetInfo getBest() { return priority == null || priority.isEmpty() ? null : priority.get(0); } // any
        /**
         * bound is not cleared when its network is lost. It counts as unbound once its key is gone
         * from the map.
         */
        private NetInfo getBound() { return bound == null || !containsKey(bound.network.hashCode()) ? null : bound; } // null == bound was to a now disappeared network

        // rebind: check priority, verify internet (if given), notify listeners on changes
        public boolean rebindAndNotify(boolean verifyInternet) {

            NetInfo bind = getBound();
            NetInfo best = getBest();

            // Captures the bound network's internet flag before re-verification, so a flip found
            // by the queries below counts as a change.
            final boolean diff = bind != null && bind.internet;
            final long ts = System.currentTimeMillis();

            // re-verify internet access of networks not checked recently
            if (verifyInternet) {
                boolean diffbest = false;
                synchronized (this) {
                    for (NetInfo n : values()) {
                        // internet_ts starts at 0, so a new network is always queried on the first
                        // pass. After that it is queried again only when its last test is more
                        // than 60 s old. The queries run while holding the map lock, so other map
                        // updates wait, up to 1.5 s per stale network.
                        if (ts - INTERNET_VERIFY_THRESHOLD_MS > n.internet_ts) {
                            final boolean pre = n.internet;
                            n.internet = queryInternet(n.network);
                            n.internet_ts = ts;
                            // Remember that some result changed, but keep looping so every stale
                            // network gets tested in this pass.
                            if (!diffbest && pre != n.internet) {
                                diffbest = true;
                            } // testing rest of items - no break
                        }
                    }
                    if (diffbest) { updatePriority(); best = getBest(); } // if needed, redo the priority in "this"
                }
            }

            // rebind if nothing is bound, nothing is available, or a better network exists
            final boolean rebind = (bind == null || best == null) || best.score() > bind.score();
            // rebind is false only when both bind and best are non-null, so bind.internet cannot
            // throw here. A change in the bound network's internet flag notifies listeners even
            // without a rebind.
            final boolean change = rebind || diff != bind.internet;
            if (change) {

                // bind the process to the best network
                if (rebind && connMgr != null) {
                    // A null best clears the process binding. bound changes only when connMgr
                    // exists.
                    connMgr.bindProcessToNetwork(best == null ? null : best.network);
                    bound = best;
                    bind = best;
                }

                // Defaults used when nothing is bound. A hash of 0 is logged as "not bound".
                String ssid = ""; int hash = 0; boolean internet = false; boolean internet_verified = false;
                if (bind != null) {
                    hash = bind.network.hashCode();
                    internet = bind.internet;
                    // "Verified" means the flag was tested within the last minute.
                    internet_verified = ts - INTERNET_VERIFY_THRESHOLD_MS <= bind.internet_ts;
                    ssid = bind.ssid;
                }

                // notify listeners
                synchronized (onNetworkStatusChanged) { for (NetworkChangedListener onNetworkChanged : onNetworkStatusChanged) onNetworkChanged.onNetworkChanged(internet, ssid); }

                // log the bound network's state
                if (hash == 0) Log.v(tag, "Not bound to any network");
                else Log.v(tag, String.format("Network %08X, SSID: %s, internet: %b (%sverified within %.1fs), bind: %b", hash, ssid.isEmpty() ? "<none>" : ssid, internet, internet_verified ? "" : "not ", INTERNET_VERIFY_THRESHOLD_MS * 0.001f, rebind));
            }

            // True when listeners were notified.
            return change;
        }

        // for connect errors or displays in general; re-reads the SSID if it was unknown
        public String ssid() {
            NetInfo n = getBound();
            if (n != null && n.ssid_recheck) {
                NetworkCapabilities ni = connMgr.getNetworkCapabilities(n.network);
                if (ni != null) n.updateInfo(ni);
            }
            return n == null ? "" : n.ssid;
        }

        // whether any network is bound
        public boolean active() { return getBound() != null; }

        // for processing enablement
        public boolean internet() { NetInfo n; return ((n = getBound()) != null && n.internet); }
    }

    // ==================================================
    // Network Info: Reading Target
    //
    static private class NetInfo implements Comparable<NetInfo> {

        private final Network network;

        private String ssid = "";
        private boolean ssid_recheck = false;
        private boolean internet = false;
        private long internet_ts = 0; // when [internet] was tested - again if too old

        public NetInfo(Network n, NetworkCapabilities ni) {
            network = n;
            updateInfo(ni);
        }

        @SuppressLint("NewApi") public void updateInfo(NetworkCapabilities ni) {

            // Internet needs both INTERNET and VALIDATED capabilities.
            internet = ni.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && ni.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

            if (ni.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) // SSID only exists for wifi
                try {
                    final String s = ssid;
                    WifiInfo ssidI = null;
                    // On SDK 31+ the WifiInfo comes with the capabilities, which needs the
                    // location-info flag. Earlier versions can read it only for the active
                    // network. Otherwise ssidI stays null, the exception is swallowed and the old
                    // SSID is kept.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ssidI = (WifiInfo) ni.getTransportInfo();
                    else if (connMgr.getActiveNetwork().hashCode() == network.hashCode())  { ssidI = wifiMgr.getConnectionInfo(); ssid_recheck = true; }
                    // Strips a leading and a trailing quote, and blanks a value that is exactly
                    // "0x". For example, "\"Home\"" becomes Home.
                    ssid = ssidI.getSSID().replaceAll("(^\")|(^0x$)|(\"$)", ""); // strip surrounding quotes, blank out a bare "0x"
                    // A recheck stays pending only if the SSID came from WifiManager and read
                    // "<unknown ssid>". The assignment inside the condition clears the flag
                    // otherwise.
                    if ((ssid_recheck = ssid_recheck && ssid.equals("<unknown ssid>"))) Log.v(tag, String.format("Network %08X, SSID unknown, will be reevaluated", network.hashCode()));
                    else if (!s.equals(ssid)) Log.v(tag, String.format("Network %08X, SSID changed: [%s] -> [%s]", network.hashCode(), s, ssid));
                } catch (Exception ex) { /*unavailable ssid*/ }
        }

        // order highest first
        public int score() { return (ssid.isEmpty() ? 0 : 2) + (internet ? 1 : 0); }
        /**
         * Higher score sorts first. For example, wifi with an SSID but no internet (2) ranks above
         * cellular with internet (1), and compareTo returns 1 - 2 = -1.
         */
        @Override public int compareTo(NetInfo b) { return this == b ? 0 : b.score() - score(); } // decide by score
    }
}
