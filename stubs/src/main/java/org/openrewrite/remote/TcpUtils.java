// Stand-in for the maker's TcpUtils (org.openrewrite.remote), written from its callers.
package org.openrewrite.remote;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public final class TcpUtils {

    private TcpUtils() {
    }

    /**
     * A loopback TCP port that was free when asked: the operating system picks it for a socket
     * bound to port 0, which is then closed.
     */
    public static int findAvailableTcpPortInternal() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            socket.setReuseAddress(true);
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to find a free TCP port", e);
        }
    }
}
