/*
 * Stands in for what ParcelFileDescriptor does with raw descriptors on a device and not under
 * Robolectric: fromFd(int) (a descriptor that shares the socket; closing it leaves the caller's
 * descriptor open, as the platform's duplicate does) and the TUN's descriptor that
 * VpnService.Builder#establish returns (closing it closes the interface). Other descriptors keep
 * Robolectric's behaviour.
 */
package com.galrilin.host;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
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

    @Implementation
    protected static ParcelFileDescriptor fromFd(int fd) throws IOException {
        if (!TunDevice.isOpen(fd)) throw new IOException("fcntl failed: EBADF (Bad file descriptor)");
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
    protected int getFd() {
        return tun != null || shared != null ? TunDevice.fdNumber(getFileDescriptor()) : super.getFd();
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

    @Resetter
    public static void reset() {
        ShadowParcelFileDescriptor.reset();
    }
}
