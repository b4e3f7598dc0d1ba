/*
 * Stands in for the dtlsv3 library's socket callback: the app protects each socket the library
 * opens (by its descriptor) from the VPN, and a false answer stops the open.
 */
package dtlsv3;

public interface SocketProtector {
    boolean protectSocket(int socketDescriptor);
}
