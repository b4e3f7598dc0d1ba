/*
 * Stands in for the platform side of VpnService.protect, which Robolectric leaves to a native call
 * (protect(int)) or to Android-only internals (protect(DatagramSocket)). On a device, protecting an
 * open socket succeeds; so does it here for an open descriptor or an unclosed socket.
 * protect(Socket) keeps Robolectric's answer. Resets the TUN state between tests.
 */
package com.galrilin.host;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowHostVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(int socket) {
        return TunDevice.isOpen(socket);
    }

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return !socket.isClosed();
    }

    @Resetter
    public static synchronized void reset() {
        ShadowVpnService.reset();
        TunDevice.reset();
    }
}
