/*
 * Stands in for the dtlsv3 library's forwarding client: one IP packet per DTLS application record.
 * terminationCode: 1 the node closed the session or the link failed, 4 closed here.
 */
package dtlsv3;

import org.bouncycastle.tls.DTLSTransport;

import java.io.IOException;
import java.util.Arrays;

public final class Client {
    private final DTLSTransport transport;
    private final ForwardingOpen.PinnedClient peer;
    private final String forwardingAddress;
    private volatile long terminationCode;

    Client(DTLSTransport transport, ForwardingOpen.PinnedClient peer, String forwardingAddress) {
        this.transport = transport;
        this.peer = peer;
        this.forwardingAddress = forwardingAddress;
    }

    public void sendPacket(byte[] packet) throws Exception {
        if (terminationCode != 0) {
            throw new IOException("dtls_session_closed");
        }
        transport.send(packet, 0, packet.length);
    }

    /** Blocks until a packet arrives; throws once the session has ended. */
    public byte[] receivePacket() throws Exception {
        byte[] buffer = new byte[transport.getReceiveLimit()];
        while (terminationCode == 0) {
            int length;
            try {
                length = transport.receive(buffer, 0, buffer.length, 1000);
            } catch (IOException exception) {
                end(1);
                throw exception;
            }
            if (peer.closed) {
                end(1);
                throw new IOException("dtls_node_closed_session");
            }
            if (length >= 0) {
                return Arrays.copyOf(buffer, length);
            }
        }
        throw new IOException("dtls_session_closed");
    }

    public void close() {
        end(4);
        try {
            transport.close();
        } catch (IOException ignored) {
            // The link is gone already.
        }
    }

    public long terminationCode() {
        return terminationCode;
    }

    public String forwardingAddress() {
        return forwardingAddress;
    }

    private synchronized void end(long code) {
        if (terminationCode == 0) {
            terminationCode = code;
        }
    }
}
