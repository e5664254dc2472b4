package io.moderne.agent.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

import org.jspecify.annotations.Nullable;

/**
 * Lets the JVM build ssh:// URLs, such as the SSH clone URLs of Bitbucket servers. Opening one
 * connects a plain socket to the SSH port. Every other protocol keeps the JDK's own handler.
 */
public class SshURLStreamHandlerProvider extends URLStreamHandlerProvider {
    @Override
    public @Nullable URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"ssh".equals(protocol)) {
            return null;
        }
        return new URLStreamHandler() {
            @Override
            protected int getDefaultPort() {
                return 22;
            }

            @Override
            protected URLConnection openConnection(URL u) {
                return new URLConnection(u) {
                    private @Nullable Socket socket;

                    @Override
                    public void connect() throws IOException {
                        if (socket == null) {
                            socket = new Socket(url.getHost(), url.getPort() == -1 ? 22 : url.getPort());
                            connected = true;
                        }
                    }

                    @Override
                    public InputStream getInputStream() throws IOException {
                        connect();
                        return socket.getInputStream();
                    }

                    @Override
                    public OutputStream getOutputStream() throws IOException {
                        connect();
                        return socket.getOutputStream();
                    }
                };
            }
        };
    }
}
