/*
 * Stands in for the TUN interface that VpnService.Builder#establish creates: a loopback UDP socket pair, one
 * datagram a packet, whose far end writes packets in and reads the VPN's; while up, the VPN network is active.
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
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public final class TunDevice {
    private static TunDevice current;
    // The network that was active before the VPN, and the VPN network while one is up.
    private static NetworkInfo underlyingInfo;
    private static Network underlyingNetwork;
    private static NetworkCapabilities underlyingCapabilities;
    private static Network vpnNetwork;
    private static NetworkCapabilities vpnCapabilities;

    private final ConnectivityManager connectivity;
    private final DatagramSocket far = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    private final DatagramChannel tun = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    private boolean closed;

    private TunDevice(ConnectivityManager connectivity) throws IOException {
        this.connectivity = connectivity;
        tun.connect(far.getLocalSocketAddress());
        far.connect(tun.getLocalAddress());
    }

    /** The most recently established interface, or null once it has closed. */
    public static synchronized TunDevice current() {
        return current == null || current.closed ? null : current;
    }

    /** A packet entering the VPN, as from an app. */
    public void write(byte[] ipPacket) throws IOException {
        far.send(new DatagramPacket(ipPacket, ipPacket.length));
    }

    /** The next packet that the VPN wrote to the interface, or null after timeoutMs or once closed. */
    public byte[] read(int timeoutMs) {
        DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
        try {
            far.setSoTimeout(timeoutMs);
            far.receive(packet);
            return Arrays.copyOf(packet.getData(), packet.getLength());
        } catch (IOException timedOutClosedOrPortUnreachable) {
            return null;
        }
    }

    /** VpnService.Builder#establish: a new interface that becomes the active network. */
    static synchronized TunDevice establish(Context context) throws IOException {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = Shadows.shadowOf(connectivity);
        if (vpnNetwork == null) {
            underlyingInfo = connectivity.getActiveNetworkInfo();
            underlyingNetwork = connectivity.getActiveNetwork();
            underlyingCapabilities = underlyingNetwork == null ? null : connectivity.getNetworkCapabilities(underlyingNetwork);
        }
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        ShadowNetworkCapabilities caps = Shadows.shadowOf(capabilities);
        caps.addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        caps.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        caps.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        // A VPN is validated, unmetered or not roaming as its underlying network is, and has its transports.
        NetworkCapabilities of = underlyingCapabilities;
        int[] inherited = {
            NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
            NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING,
        };
        for (int capability : inherited) {
            if (of != null && of.hasCapability(capability)) caps.addCapability(capability);
        }
        for (int transport = 0; of != null && transport <= NetworkCapabilities.TRANSPORT_SATELLITE; transport++) {
            if (of.hasTransport(transport)) caps.addTransportType(transport);
        }
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, true));
        vpnNetwork = connectivity.getActiveNetwork();
        vpnCapabilities = capabilities;
        shadow.setNetworkCapabilities(vpnNetwork, capabilities);
        current = new TunDevice(connectivity);
        return current;
    }

    /** The VPN side's descriptor; the JVM keeps it in the NIO channel (surefire's argLine exports sun.nio.ch). */
    FileDescriptor descriptor() {
        return ReflectionHelpers.callInstanceMethod(ReflectionHelpers.loadClass(TunDevice.class.getClassLoader(), "sun.nio.ch.SelChImpl"), tun, "getFD");
    }

    /** The interface's ParcelFileDescriptor closed: the VPN network goes and the underlying returns. */
    void close() {
        synchronized (TunDevice.class) {
            if (closed) return;
            closed = true;
            try {
                tun.close();
            } catch (IOException ignored) {
                // Its descriptor may already be closed by a stream over it.
            }
            far.close();
            if (current != this) return;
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

    static FileDescriptor fileDescriptor(int number) {
        FileDescriptor fd = new FileDescriptor();
        ReflectionHelpers.setField(fd, "fd", number);
        return fd;
    }

    static boolean isOpen(int number) {
        return number >= 0 && new File("/proc/self/fd/" + number).exists();
    }
}
