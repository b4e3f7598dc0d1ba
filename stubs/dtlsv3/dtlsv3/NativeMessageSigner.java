/*
 * Stands in for the dtlsv3 library's signer interface (the maker's Go library bound for Android):
 * the app hands it the device key, which proves the client to the forwarding node.
 */
package dtlsv3;

public interface NativeMessageSigner {
    byte[] publicKeyDER();

    byte[] signMessage(byte[] message) throws Exception;
}
