/* Part of the org.webrtc stand-in (see package-info). */
package org.webrtc;

public class NetworkMonitorAutoDetect {
    public enum ConnectionType { CONNECTION_UNKNOWN, CONNECTION_ETHERNET, CONNECTION_WIFI, CONNECTION_4G, CONNECTION_3G, CONNECTION_2G, CONNECTION_NONE }
}
