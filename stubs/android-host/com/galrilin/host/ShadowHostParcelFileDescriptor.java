/*
 * Stands in for ParcelFileDescriptor over raw descriptors as on a device: fromFd(int) shares the socket (closing it
 * leaves the caller's open), and the TUN's from VpnService.Builder#establish closes the interface when closed.
 */
package com.galrilin.host;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowHostParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @RealObject
    private ParcelFileDescriptor self;
    private TunDevice tun;
    private FileDescriptor shared;

    static ParcelFileDescriptor forTun(TunDevice tun) {
        ParcelFileDescriptor descriptor = new ParcelFileDescriptor(tun.descriptor());
        ((ShadowHostParcelFileDescriptor) Shadow.extract(descriptor)).tun = tun;
        return descriptor;
    }

    /**
     * Android's fromFd holds a duplicate of the given number, whereas this stub wraps the caller's
     * own descriptor without duplicating it, so getFileDescriptor returns that same number and
     * close leaves it open.
     */
    @Implementation
    protected static ParcelFileDescriptor fromFd(int fd) throws IOException {
        FileDescriptor shared = TunDevice.fileDescriptor(fd);
        ParcelFileDescriptor descriptor = new ParcelFileDescriptor(shared);
        ((ShadowHostParcelFileDescriptor) Shadow.extract(descriptor)).shared = shared;
        return descriptor;
    }

    @Override
    @Implementation
    protected FileDescriptor getFileDescriptor() {
        if (tun != null) return tun.descriptor();
        return shared != null ? shared : super.getFileDescriptor();
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        if (tun == null && shared == null) {
            super.close();
            return;
        }
        if (tun != null) tun.close();
        ((android.util.CloseGuard) ReflectionHelpers.getField(self, "mGuard")).close();
    }
}
