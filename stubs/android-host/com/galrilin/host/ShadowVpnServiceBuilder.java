/*
 * Stands in for the platform side of VpnService.Builder, which Robolectric does not shadow: establish() (a TunDevice;
 * null without VPN consent), the app check of add(Dis)allowedApplication and the String overloads' address parsing.
 */
package com.galrilin.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected ParcelFileDescriptor establish() {
        VpnService service = ReflectionHelpers.getField(builder, "this$0");
        if (VpnService.prepare(service) != null) return null;
        try {
            // Unlike the platform, which sets up the interface from the builder's addresses,
            // routes, DNS servers and MTU, this stub uses none of them: the TunDevice is made from
            // the service alone.
            return ShadowHostParcelFileDescriptor.forTun(TunDevice.establish(service));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // The platform asks the package manager and ignores the answer.
    @Implementation
    protected void verifyApp(String packageName) {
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

    private static InetAddress numeric(String address) {
        if (address == null || !(address.indexOf(':') >= 0 || address.matches("[0-9]+(\\.[0-9]+){3}"))) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address, e);
        }
    }
}
