/*
 * Stand-in for an Artifactory server, which can't be had here. It answers the AQL search
 * (POST <context>/api/search/aql) from the files under a folder, read as <repo>/<path>/<name> with
 * the file's modified time, and serves those files (GET <context>/<repo>/<path>/<name>) with their
 * Content-Length. The AQL it reads: "repo", "path" and "name" criteria given as a string, {"$eq": ...}
 * or {"$match": "glob"}, the "modified" {"$gt": ...} and {"$lt": ...} window, .offset(n) and .limit(n).
 *
 * Usage: ArtifactoryStandIn <port> <folder> [context path, e.g. /artifactory]
 */
package artifactory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class ArtifactoryStandIn {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final DateTimeFormatter MODIFIED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    /**
     * Only repo, path and name criteria given as a bare string, $eq or $match are read, and all of
     * them must hold at once; any other operator, such as $ne, is silently dropped, and criteria
     * nested under $or are still applied as an AND, whereas the real server honours both.
     */
    private static final Pattern CRITERION = Pattern.compile(
            "\"(repo|path|name)\"\\s*:\\s*(?:\\{\\s*\"\\$(eq|match)\"\\s*:\\s*)?\"([^\"]*)\"");
    private static final Pattern MODIFIED_BOUND = Pattern.compile(
            "\"modified\"\\s*:\\s*\\{\\s*\"\\$(gt|lt)\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern OFFSET = Pattern.compile("\\.offset\\((\\d+)\\)");
    private static final Pattern LIMIT = Pattern.compile("\\.limit\\((\\d+)\\)");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path folder = Path.of(args[1]).toAbsolutePath();
        String context = args.length > 2 ? args[2].replaceAll("/$", "") : "";

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(context + "/api/search/aql", exchange -> {
            try (exchange) {
                if (!exchange.getRequestMethod().equals("POST")) {
                    send(exchange, 405, "AQL takes POST");
                    return;
                }
                String aql = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("AQL: " + aql.replaceAll("\\s+", " "));
                try {
                    byte[] body = JSON.writeValueAsBytes(search(folder, aql));
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } catch (RuntimeException e) {
                    send(exchange, 400, "Failed to parse query: " + e.getMessage());
                }
            }
        });
        server.createContext(context.isEmpty() ? "/" : context, exchange -> {
            try (exchange) {
                String relative = exchange.getRequestURI().getPath().substring(context.length()).replaceAll("^/+", "");
                Path file = folder.resolve(relative).normalize();
                if (!exchange.getRequestMethod().equals("GET") || !file.startsWith(folder) || !Files.isRegularFile(file)) {
                    send(exchange, 404, "Item not found: " + relative);
                    return;
                }
                // Every file is sent as application/java-archive, whatever its extension, whereas
                // the real server chooses the content type from the file's extension.
                exchange.getResponseHeaders().set("Content-Type", "application/java-archive");
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
                System.out.println("Served " + relative);
            }
        });
        server.start();
        System.out.println("Artifactory stand-in on http://127.0.0.1:" + port + context + " serving " + folder);
    }

    static Map<String, Object> search(Path folder, String aql) throws IOException {
        // The .include(...) part is cut off and ignored, so every result carries exactly repo,
        // path, name and modified, while the real server returns the fields that the include
        // names.
        int include = aql.indexOf(".include(");
        String find = include > 0 ? aql.substring(0, include) : aql;
        List<String[]> criteria = new ArrayList<>();
        Matcher c = CRITERION.matcher(find);
        while (c.find()) {
            criteria.add(new String[]{c.group(1), c.group(2) == null ? "eq" : c.group(2), c.group(3)});
        }
        Instant after = null, before = null;
        Matcher m = MODIFIED_BOUND.matcher(find);
        while (m.find()) {
            Instant bound = OffsetDateTime.parse(m.group(2)).toInstant();
            if (m.group(1).equals("gt")) {
                after = bound;
            } else {
                before = bound;
            }
        }
        int offset = number(OFFSET, aql, 0);
        int limit = number(LIMIT, aql, Integer.MAX_VALUE);

        List<Map<String, Object>> items = new ArrayList<>();
        try (Stream<Path> files = Files.walk(folder)) {
            for (Path file : files.filter(Files::isRegularFile).sorted(Comparator.comparing(Path::toString)).toList()) {
                Path relative = folder.relativize(file);
                if (relative.getNameCount() < 2) {
                    continue;
                }
                Map<String, String> fields = Map.of(
                        "repo", relative.getName(0).toString(),
                        "path", relative.getNameCount() == 2 ? "." : relative.subpath(1, relative.getNameCount() - 1).toString().replace('\\', '/'),
                        "name", relative.getFileName().toString());
                Instant modified = Files.getLastModifiedTime(file).toInstant();
                if ((after != null && !modified.isAfter(after)) || (before != null && !modified.isBefore(before)) ||
                    !criteria.stream().allMatch(k -> matches(k[1], k[2], fields.get(k[0])))) {
                    continue;
                }
                Map<String, Object> item = new LinkedHashMap<>(fields);
                item.put("modified", MODIFIED.format(modified.atOffset(ZoneOffset.UTC)));
                items.add(item);
            }
        }

        List<Map<String, Object>> page = items.subList(Math.min(offset, items.size()),
                (int) Math.min((long) offset + limit, items.size()));
        Map<String, Object> range = new LinkedHashMap<>();
        range.put("start_pos", offset);
        range.put("end_pos", offset + page.size());
        range.put("total", page.size());
        if (limit != Integer.MAX_VALUE) {
            range.put("limit", limit);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("results", page);
        result.put("range", range);
        return result;
    }

    private static boolean matches(String op, String expected, String actual) {
        if (op.equals("eq")) {
            return expected.equals(actual);
        }
        StringBuilder regex = new StringBuilder();
        for (char ch : expected.toCharArray()) {
            regex.append(ch == '*' ? ".*" : ch == '?' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return actual.matches(regex.toString());
    }

    private static int number(Pattern pattern, String aql, int otherwise) {
        Matcher m = pattern.matcher(aql);
        return m.find() ? Integer.parseInt(m.group(1)) : otherwise;
    }

    private static void send(HttpExchange exchange, int status, String message) throws IOException {
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
