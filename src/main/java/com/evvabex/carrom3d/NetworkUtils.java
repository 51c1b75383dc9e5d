/*
 * Finds the device's IPv4 address as text from the first non-loopback IPv4 address among the
 * network interfaces, and defines a version string and a default port number.
 */
package com.evvabex.carrom3d;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtils {
    final static String NETWORK_APP_VERSION = "v1.15";
    final static int DEFAULT_STARTING_PORT = 4446;

    /**
     * Interfaces and addresses are checked in the order the platform enumerates them. null is
     * returned when none qualifies or listing throws SocketException.
     */
    static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return null;
    }


}
