package io.moderne.agent.packagemanagement;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * PEP 503 "simple" indexes served over HTTP on this machine, holding small hand-made wheels.
 */
final class PypiIndex {
    /**
     * Keys are exact request paths such as /routes-second/simple/routed-pkg/; the server's handler
     * reads this map while publish writes to it.
     */
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static HttpServer server;

    private PypiIndex() {
    }

    /**
     * Synchronized, so concurrent first calls create and start only one server.
     */
    static synchronized int port() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext("/", exchange -> {
                byte[] body = FILES.get(exchange.getRequestURI().getPath());
                // pip reads index pages only when they say they are HTML
                exchange.getResponseHeaders().add("Content-Type", "text/html");
                // A length of -1 sends no body with the 404.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            server.start();
        }
        return server.getAddress().getPort();
    }

    static String url(String index) {
        return "http://127.0.0.1:%d/%s/simple".formatted(port(), index);
    }

    /**
     * Puts a wheel of the project at each version into the index.
     */
    static void publish(String index, String project, String... versions) throws IOException {
        // The module and wheel file names use underscores, while the page path and METADATA keep
        // the project name as given; for example, routed-pkg and 1.0.0 give
        // routed_pkg-1.0.0-py3-none-any.whl.
        String module = project.replace('-', '_');
        StringBuilder page = new StringBuilder("<html><body>");
        for (String version : versions) {
            String wheel = "%s-%s-py3-none-any.whl".formatted(module, version);
            String info = "%s-%s.dist-info/".formatted(module, version);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (String[] file : new String[][]{
                        {module + "/__init__.py", "VERSION = '%s'\n".formatted(version)},
                        {info + "METADATA", "Metadata-Version: 2.1\nName: %s\nVersion: %s\n".formatted(project, version)},
                        {info + "WHEEL", "Wheel-Version: 1.0\nRoot-Is-Purelib: true\nTag: py3-none-any\n"},
                        {info + "RECORD", "%s/__init__.py,,\n%sMETADATA,,\n%sWHEEL,,\n%sRECORD,,\n".formatted(module, info, info, info)}}) {
                    zip.putNextEntry(new ZipEntry(file[0]));
                    zip.write(file[1].getBytes(UTF_8));
                }
            }
            FILES.put("/%s/simple/%s/%s".formatted(index, project, wheel), bytes.toByteArray());
            // The links are relative, so they resolve against the project page path, which is
            // where each wheel is stored.
            page.append("<a href=\"%s\">%s</a>".formatted(wheel, wheel));
        }
        // The project page is stored under a path ending in '/', and a request must match that
        // path exactly to get it.
        FILES.put("/%s/simple/%s/".formatted(index, project), page.append("</body></html>").toString().getBytes(UTF_8));
    }
}
