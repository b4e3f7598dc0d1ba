/*
 * Static factory that only forwards an address and prefix length to the platform IpPrefix
 * constructor.
 */
package com.galrilin.app;

import android.net.IpPrefix;

import java.net.InetAddress;

public abstract class IpPrefixFactory {
    public static IpPrefix newIpPrefix(InetAddress address, int prefixLength) {
        return new IpPrefix(address, prefixLength);
    }
}
