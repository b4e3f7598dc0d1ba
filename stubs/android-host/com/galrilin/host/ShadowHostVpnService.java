/*
 * Stands in for the platform side of VpnService.protect, which Robolectric leaves to native code
 * (protect(int)) or Android-only internals (protect(DatagramSocket)): an open socket is protected.
 */
package com.galrilin.host;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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
}
