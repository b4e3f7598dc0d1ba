/*
 * Stands in for the TUN interface that VpnService.Builder#establish creates on a device. The VPN's
 * side is a loopback UDP socket connected to this object's socket, one datagram per IP packet; its
 * descriptor backs the ParcelFileDescriptor that establish returns, so FileInputStream and
 * FileOutputStream over it read and write whole packets. write() puts a packet into the VPN as an
 * app would, read() takes what the VPN wrote back. Establishing makes the VPN network (TRANSPORT_VPN
 * plus its underlying transports) the active one and remembers the underlying network, which
 * becomes active again when the interface closes, as on a device.
 */
package com.galrilin.host;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

public final class TunDevice {
    private static final List<TunDevice> OPEN = new ArrayList<>();
    private static TunDevice current;
    // The network that was active before the VPN, and the VPN network while one is up.
    private static NetworkInfo underlyingInfo;
    private static Network underlyingNetwork;
    private static NetworkCapabilities underlyingCapabilities;
    private static Network vpnNetwork;
    private static NetworkCapabilities vpnCapabilities;

    private final ConnectivityManager connectivity;
    private final DatagramSocket far;
    private final InetSocketAddress vpnSide;
    private DatagramChannel tun;
    private boolean closed;

    private TunDevice(ConnectivityManager connectivity) throws IOException {
        this.connectivity = connectivity;
        far = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        tun = openVpnSide(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        vpnSide = (InetSocketAddress) tun.getLocalAddress();
        far.connect(vpnSide);
    }

    /** The most recently established interface that is still open, waiting up to timeoutMs. */
    public static synchronized TunDevice awaitCurrent(long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (current == null || current.closed) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) return null;
            TunDevice.class.wait(left);
        }
        return current;
    }

    /** A packet entering the VPN, as from an app. */
    public void write(byte[] ipPacket) {
        try {
            far.send(new DatagramPacket(ipPacket, ipPacket.length));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The next packet that the VPN wrote to the interface, or null after timeoutMs or once closed. */
    public byte[] read(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        byte[] buffer = new byte[65535];
        while (true) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0 || far.isClosed()) return null;
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                far.setSoTimeout((int) left);
                far.receive(packet);
                return Arrays.copyOf(buffer, packet.getLength());
            } catch (PortUnreachableException e) {
                // An earlier write found no VPN side listening; keep waiting.
            } catch (SocketTimeoutException e) {
                return null;
            } catch (IOException e) {
                if (far.isClosed()) return null;
                throw new UncheckedIOException(e);
            }
        }
    }

    /** VpnService.Builder#establish: a new interface that becomes the active network. */
    static synchronized TunDevice establish(Context context, Network[] underlyingNetworks) throws IOException {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = Shadows.shadowOf(connectivity);
        if (vpnNetwork == null) {
            underlyingInfo = connectivity.getActiveNetworkInfo();
            underlyingNetwork = connectivity.getActiveNetwork();
            underlyingCapabilities = underlyingNetwork == null ? null : connectivity.getNetworkCapabilities(underlyingNetwork);
        }
        Network[] underlying = underlyingNetworks != null ? underlyingNetworks
            : underlyingNetwork == null ? new Network[0] : new Network[] {underlyingNetwork};
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        ShadowNetworkCapabilities caps = Shadows.shadowOf(capabilities);
        caps.addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        caps.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        caps.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        // A VPN is validated, unmetered or not roaming only when all its underlying networks are.
        int[] inherited = {
            NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
            NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING,
        };
        for (int capability : inherited) {
            boolean all = underlying.length > 0;
            for (Network network : underlying) {
                NetworkCapabilities of = connectivity.getNetworkCapabilities(network);
                all &= of != null && of.hasCapability(capability);
            }
            if (all) caps.addCapability(capability);
        }
        for (Network network : underlying) {
            NetworkCapabilities of = connectivity.getNetworkCapabilities(network);
            for (int transport = 0; of != null && transport <= NetworkCapabilities.TRANSPORT_SATELLITE; transport++) {
                if (of.hasTransport(transport)) caps.addTransportType(transport);
            }
        }
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, true));
        vpnNetwork = connectivity.getActiveNetwork();
        vpnCapabilities = capabilities;
        shadow.setNetworkCapabilities(vpnNetwork, capabilities);

        TunDevice device = new TunDevice(connectivity);
        OPEN.add(device);
        current = device;
        TunDevice.class.notifyAll();
        return device;
    }

    /**
     * The VPN side's descriptor. A stream closed over it closes the descriptor, which on a device
     * only ends that stream: the interface stays until its ParcelFileDescriptor closes, so a closed
     * descriptor is replaced by a new socket on the same address.
     */
    synchronized FileDescriptor descriptor() {
        FileDescriptor fd = descriptorOf(tun);
        if (closed || fd.valid()) return fd;
        try {
            tun.close();
            tun = openVpnSide(vpnSide);
            return descriptorOf(tun);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The interface's ParcelFileDescriptor closed: the VPN network goes and the underlying returns. */
    void close() {
        synchronized (TunDevice.class) {
            synchronized (this) {
                if (closed) return;
                closed = true;
                quietly(tun);
                far.close();
            }
            OPEN.remove(this);
            if (current != this || vpnNetwork == null) return;
            ShadowConnectivityManager shadow = Shadows.shadowOf(connectivity);
            Network vpn = vpnNetwork;
            vpnNetwork = null;
            shadow.setActiveNetworkInfo(underlyingInfo);
            // Told again once it is no longer the default, the VPN network is lost to callbacks.
            shadow.setNetworkCapabilities(vpn, vpnCapabilities);
            if (underlyingNetwork != null && underlyingCapabilities != null) {
                shadow.setNetworkCapabilities(underlyingNetwork, underlyingCapabilities);
            }
            shadow.removeNetwork(vpn);
        }
    }

    /** Between tests, as Robolectric resets the connectivity state. */
    static synchronized void reset() {
        for (TunDevice device : new ArrayList<>(OPEN)) {
            synchronized (device) {
                device.closed = true;
                quietly(device.tun);
                device.far.close();
            }
        }
        OPEN.clear();
        current = null;
        underlyingInfo = null;
        underlyingNetwork = null;
        underlyingCapabilities = null;
        vpnNetwork = null;
        vpnCapabilities = null;
    }

    private DatagramChannel openVpnSide(InetSocketAddress address) throws IOException {
        DatagramChannel channel = DatagramChannel.open();
        channel.bind(address);
        channel.connect(far.getLocalSocketAddress());
        return channel;
    }

    private static void quietly(DatagramChannel channel) {
        try {
            channel.close();
        } catch (IOException ignored) {
            // Its descriptor may already be closed by a stream over it.
        }
    }

    // The JVM keeps descriptors inside java.io.FileDescriptor and the NIO channel; these need
    // --add-opens java.base/java.io and --add-exports java.base/sun.nio.ch (surefire argLine).
    static FileDescriptor descriptorOf(DatagramChannel channel) {
        try {
            return (FileDescriptor) Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").invoke(channel);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot reach the socket's descriptor", e);
        }
    }

    static int fdNumber(FileDescriptor fd) {
        try {
            return fdField().getInt(fd);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static FileDescriptor fileDescriptor(int number) {
        try {
            FileDescriptor fd = new FileDescriptor();
            fdField().setInt(fd, number);
            return fd;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean isOpen(int number) {
        return number >= 0 && new File("/proc/self/fd/" + number).exists();
    }

    private static Field fdField() {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }
}
