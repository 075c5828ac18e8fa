/*
 * Part of the org.webrtc stand-in (see package-info): whether this device has a connected network,
 * as its ConnectivityManager says.
 */
package org.webrtc;

import android.app.AppGlobals;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkMonitor {

    public interface NetworkObserver {
        void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType connectionType);
    }

    private static final NetworkMonitor instance = new NetworkMonitor();
    private final List<NetworkObserver> observers = new CopyOnWriteArrayList<>();

    public static NetworkMonitor getInstance() {
        return instance;
    }

    /**
     * Observers are stored but never called here; WebRTC's monitor reports each connection type
     * change to them.
     */
    public void addObserver(NetworkObserver observer) {
        observers.add(observer);
    }

    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) AppGlobals.getInitialApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
