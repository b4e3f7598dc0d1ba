/*
 * Carries the data plane through a local bridge instead of sending UDP directly. open starts a
 * WssUdpBridge built from the config's WSS URL, subprotocol, timeout and message-size settings. It
 * then points a DataPlaneUdpTransport at the loopback port the bridge returns, so data-plane
 * datagrams go to that local port. Both objects are stored, and released, together. send,
 * clearSession and currentStats delegate to the data-plane transport, and send also requires the
 * bridge to report healthy. Later bridge failures go to onTerminalFailure, and open and release
 * are synchronized with each other.
 */
package com.galrilin.app;

import android.net.Network;

import java.net.InetAddress;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class WssTransport implements Transport {
    private final TunnelConfig config;
    private final Function1 datagramSocketProtector;
    private final Function1 tcpSocketProtector;
    private final Network network;
    private final Function2 onTerminalFailure;
    private final String transportKind = "wss";
    /**
     * Assigned together with wssBridge before the data-plane open, and both are cleared again if
     * startup fails, so after open returns they are either both set or both null.
     */
    private DataPlaneUdpTransport dataPlaneTransport;
    private WssUdpBridge wssBridge;

    public WssTransport(TunnelConfig config, Function1 datagramSocketProtector, Function1 tcpSocketProtector, Network network, Function2 onTerminalFailure) {
        Intrinsics.checkNotNullParameter(config, "config");
        Intrinsics.checkNotNullParameter(datagramSocketProtector, "datagramSocketProtector");
        Intrinsics.checkNotNullParameter(tcpSocketProtector, "tcpSocketProtector");
        Intrinsics.checkNotNullParameter(onTerminalFailure, "onTerminalFailure");
        this.config = config;
        this.datagramSocketProtector = datagramSocketProtector;
        this.tcpSocketProtector = tcpSocketProtector;
        this.network = network;
        this.onTerminalFailure = onTerminalFailure;
    }

    /**
     * Adapts the bridge's one-argument failure callback: it forwards the reason with Boolean.TRUE
     * as the second argument and returns Unit, as Function1 requires.
     */
    private static final Unit reportTerminalFailure(WssTransport wssTransport, String reason) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        wssTransport.onTerminalFailure.invoke(reason, Boolean.TRUE);
        return Unit.INSTANCE;
    }

    @Override // com.galrilin.app.Transport
    public synchronized PacketTransportStartupResult open(String sessionId, PacketReceiver receiver) {
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        Intrinsics.checkNotNullParameter(receiver, "receiver");
        Network network = this.network;
        // Without an underlying Network, open fails before creating any bridge or socket.
        if (network == null) {
            return PacketTransportStartupResult.Companion.failure("android_wss_underlying_network_unavailable", false);
        }
        WssUdpBridge wssUdpBridge = new WssUdpBridge(this.config.getPacketTransportWssUrl(), this.config.getPacketTransportWssSubprotocol(), this.config.getPacketTransportWssConnectTimeoutMs(), this.config.getPacketTransportWssMaxMessageBytes(), this.tcpSocketProtector, network, reason -> reportTerminalFailure(this, reason));
        Integer localPort = wssUdpBridge.start();
        // A null port means the bridge did not start; it is closed and its failure reason is
        // returned.
        if (localPort == null) {
            String failureReason = wssUdpBridge.getFailureReason();
            wssUdpBridge.close();
            return PacketTransportStartupResult.Companion.failure(failureReason, false);
        }
        // The data plane targets the loopback address at the bridge's port, so its datagrams stay
        // on the device and go to the port the bridge opened.
        DataPlaneUdpTransport dataPlaneUdpTransport = new DataPlaneUdpTransport(this.config.getSessionId(), InetAddress.getLoopbackAddress().getHostAddress(), localPort, this.config.getPacketTransportUdpReceiveBufferBytes(), this.config.getPacketTransportUdpSocketTimeoutMs(), this.config.getDataPlaneProtocol(), this.config.getDataPlaneUserId(), this.config.getDataPlaneDeviceId(), this.config.getDataPlaneDeviceCredentialId(), this.config.getDataPlaneClientNonce(), this.config.getDataPlaneServerNonce(), this.config.getDataPlaneKeyPhase(), this.config.getDataPlaneSelectedTransformProfile(), this.config.getDataPlaneSelectedHandshakeProfile(), this.config.getDataPlaneTrafficKeySchedule(), this.config.getDataPlaneForwardSecretSharedSecret(), this.config.getDataPlaneForwardSecretTranscriptHash(), 0L, this.datagramSocketProtector, this.onTerminalFailure);
        this.wssBridge = wssUdpBridge;
        this.dataPlaneTransport = dataPlaneUdpTransport;
        PacketTransportStartupResult startupResult = dataPlaneUdpTransport.open(sessionId, receiver);
        // Success needs the data plane ready and the bridge still healthy after the data-plane
        // startup.
        if (startupResult.getReady() && wssUdpBridge.isHealthy()) {
            return PacketTransportStartupResult.Companion.success();
        }
        // Teardown uses the same order as release: the data plane first, then the bridge.
        dataPlaneUdpTransport.release(sessionId);
        wssUdpBridge.close();
        this.dataPlaneTransport = null;
        this.wssBridge = null;
        // If the data plane was ready, the bridge caused the failure and its reason is reported;
        // otherwise the data plane's own failure result passes through.
        return startupResult.getReady() ? PacketTransportStartupResult.Companion.failure(wssUdpBridge.getFailureReason(), false) : startupResult;
    }

    @Override // com.galrilin.app.Transport
    public PacketTransportResult send(String sessionId, byte[] packetBuffer, int length) {
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        Intrinsics.checkNotNullParameter(packetBuffer, "packetBuffer");
        WssUdpBridge wssUdpBridge = this.wssBridge;
        // Health is checked on every send, so once the bridge has failed, packets are refused here
        // instead of reaching the data plane.
        if (wssUdpBridge == null || !wssUdpBridge.isHealthy()) {
            return new PacketTransportResult(Disposition.FAILED, "android_wss_transport_not_ready", 0, false, 0);
        }
        DataPlaneUdpTransport dataPlaneUdpTransport = this.dataPlaneTransport;
        PacketTransportResult result = dataPlaneUdpTransport != null ? dataPlaneUdpTransport.send(sessionId, packetBuffer, length) : null;
        return result == null ? new PacketTransportResult(Disposition.FAILED, "android_wss_transport_not_ready", 0, false, 0) : result;
    }

    @Override // com.galrilin.app.Transport
    public synchronized void release(String sessionId) {
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        // A second call finds both fields null and does nothing.
        DataPlaneUdpTransport dataPlaneUdpTransport = this.dataPlaneTransport;
        if (dataPlaneUdpTransport != null) {
            dataPlaneUdpTransport.release(sessionId);
        }
        this.dataPlaneTransport = null;
        WssUdpBridge wssUdpBridge = this.wssBridge;
        if (wssUdpBridge != null) {
            wssUdpBridge.close();
        }
        this.wssBridge = null;
    }

    @Override // com.galrilin.app.Transport
    public void close() {
        Transport.super.close();
    }

    @Override // com.galrilin.app.Transport
    public void clearSession(String sessionId) {
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        // Only the data-plane transport is told; the bridge stays open.
        BaseUdpTransport baseUdpTransport = this.dataPlaneTransport;
        if (baseUdpTransport != null) {
            baseUdpTransport.clearSession(sessionId);
        }
    }

    @Override // com.galrilin.app.Transport
    public String getName() {
        return this.transportKind;
    }

    @Override
    public GalriLinProviderKeepaliveStatus currentStats(boolean sessionActive) {
        DataPlaneUdpTransport dataPlaneUdpTransport = this.dataPlaneTransport;
        // Before open or after release, an empty snapshot is returned instead of null.
        GalriLinProviderKeepaliveStatus stats = dataPlaneUdpTransport != null ? dataPlaneUdpTransport.currentStats(sessionActive) : null;
        if (stats == null) {
            return GalriLinProviderKeepaliveStatus.Companion.unsupportedStatus();
        }
        return stats;
    }

    @Override // com.galrilin.app.Transport
    public String getSessionId() {
        return Transport.super.getSessionId();
    }
}
