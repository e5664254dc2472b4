// Stand-in for the maker's .NET remoting server engine (org.openrewrite.csharp.remote): the .NET host
// cannot run here, so this does in Java the one thing the project asks of it, restoring a NuGet
// recipe package into the packages folder.
package org.openrewrite.csharp.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.remote.InstallableRemotingRecipe;
import org.openrewrite.remote.PackageSource;

/**
 * Restores NuGet packages into {@link Config#getNugetPackagesFolder()}, laid out like the NuGet
 * global packages folder: {@code <id-lower>/<version>/} holding the nupkg, its SHA-512, the
 * extracted content and {@code .nupkg.metadata}.
 * <p>
 * Sources are local folders (file: URLs holding {@code <id>.<version>.nupkg} files, or the
 * {@code <id>/<version>/} layout above) and NuGet v3 HTTP feeds: either a service index
 * ({@code .../index.json}, whose PackageBaseAddress resource is used) or a flat-container base URL.
 * Dependencies of the package are not restored.
 */
public class DotNetRemotingServerEngine implements AutoCloseable {
    private static final int MAX_REDIRECTS = 5;
    private static final int CONNECT_TIMEOUT_MILLIS = 30_000;
    private static final int READ_TIMEOUT_MILLIS = 300_000;

    private final Path packagesFolder;
    private final ObjectMapper mapper = new ObjectMapper();
    private volatile boolean closed;

    private DotNetRemotingServerEngine(Config config) {
        // Only the packages folder is taken from the config. The binary folder and port are never
        // read, because no .NET host is started here, while the maker's engine uses them for the
        // .NET host's files and listening port.
        this.packagesFolder = Path.of(config.getNugetPackagesFolder()).toAbsolutePath().normalize();
    }

    public static DotNetRemotingServerEngine create(Config config) {
        DotNetRemotingServerEngine engine = new DotNetRemotingServerEngine(config);
        try {
            Files.createDirectories(engine.packagesFolder);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to create NuGet packages folder " + engine.packagesFolder, e);
        }
        return engine;
    }

    /**
     * Restores a package from the first source holding the requested version or, when no version
     * is given, the newest version across all sources (stable versions before prereleases; on a
     * tie the earlier source wins).
     *
     * @return the restored package, or null when no source has it
     * @throws IOException when the package is found nowhere and some source could not be read, or
     *                     when restoring the package found fails
     */
    public @Nullable InstallableRemotingRecipe installRecipePackage(String packageId, @Nullable String version,
                                                                   List<PackageSource> sources) throws IOException {
        if (closed) {
            throw new IllegalStateException("The remoting server engine is closed");
        }
        String idLower = packageId.trim().toLowerCase(Locale.ROOT);
        String wanted = version == null || version.isBlank() ? null : NuGetVersion.normalize(version.trim());

        PackageSource foundIn = null;
        Feed foundFeed = null;
        String foundVersion = null;
        List<IOException> failures = new ArrayList<>();
        for (PackageSource source : sources) {
            List<String> versions;
            Feed feed;
            try {
                feed = feedFor(source);
                versions = feed.versions(idLower);
            } catch (IOException e) {
                failures.add(new IOException("NuGet source " + source.getSource() + ": " + e.getMessage(), e));
                continue;
            }
            if (wanted != null) {
                if (versions.stream().anyMatch(v -> NuGetVersion.compare(v, wanted) == 0)) {
                    foundIn = source;
                    foundFeed = feed;
                    foundVersion = wanted;
                    break;
                }
            } else {
                for (String v : versions) {
                    if (foundVersion == null || NuGetVersion.preferNewest(v, foundVersion) > 0) {
                        foundIn = source;
                        foundFeed = feed;
                        foundVersion = v;
                    }
                }
            }
        }

        if (foundIn == null) {
            if (!failures.isEmpty()) {
                IOException e = new IOException("Unable to find NuGet package " + packageId +
                                                (wanted == null ? "" : " " + wanted) + "; some sources could not be read");
                failures.forEach(e::addSuppressed);
                throw e;
            }
            return null;
        }

        List<String> recipes = restore(foundFeed, foundIn, idLower, foundVersion);
        return new InstallableRemotingRecipe(
                new InstallableRemotingRecipe.RecipePackageVersion(packageId, foundVersion, foundIn.getSource()),
                recipes);
    }

    /**
     * Once closed, the engine restores nothing more.
     */
    @Override
    public void close() {
        closed = true;
    }

    private List<String> restore(Feed feed, PackageSource source, String idLower, String version) throws IOException {
        Path versionDir = packagesFolder.resolve(idLower).resolve(version);
        Files.createDirectories(versionDir);
        Path nupkg = versionDir.resolve(idLower + "." + version + ".nupkg");
        feed.copyNupkg(idLower, version, nupkg);

        TreeSet<String> assemblies = new TreeSet<>();
        try (ZipFile zip = new ZipFile(nupkg.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String name = URLDecoder.decode(entry.getName().replace("+", "%2B"), StandardCharsets.UTF_8);
                String lower = name.toLowerCase(Locale.ROOT);
                // Packaging parts of the nupkg are not package content.
                if (lower.equals("[content_types].xml") || lower.startsWith("_rels/") ||
                    lower.startsWith("package/") || lower.endsWith(".psmdcp")) {
                    continue;
                }
                if (!name.contains("/") && lower.endsWith(".nuspec")) {
                    name = idLower + ".nuspec";
                }
                Path target = versionDir.resolve(name).normalize();
                if (!target.startsWith(versionDir)) {
                    throw new IOException("Entry " + entry.getName() + " of " + nupkg.getFileName() + " lies outside the package folder");
                }
                Files.createDirectories(target.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
                if (lower.startsWith("lib/") && lower.endsWith(".dll")) {
                    String fileName = target.getFileName().toString();
                    assemblies.add(fileName.substring(0, fileName.length() - ".dll".length()));
                }
            }
        }

        String contentHash = sha512(nupkg);
        Files.writeString(versionDir.resolve(idLower + "." + version + ".nupkg.sha512"), contentHash);
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("version", 2);
        metadata.put("contentHash", contentHash);
        metadata.put("source", source.getSource().toString());
        // Written last: NuGet takes this file as the sign of a completely restored package.
        mapper.writerWithDefaultPrettyPrinter().writeValue(versionDir.resolve(".nupkg.metadata").toFile(), metadata);
        return new ArrayList<>(assemblies);
    }

    private static String sha512(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        return Base64.getEncoder().encodeToString(digest.digest());
    }

    private Feed feedFor(PackageSource source) throws IOException {
        if ("file".equalsIgnoreCase(source.getSource().getProtocol())) {
            try {
                return new FolderFeed(Path.of(source.getSource().toURI()));
            } catch (URISyntaxException | IllegalArgumentException e) {
                throw new IOException("Not a local folder: " + source.getSource(), e);
            }
        }
        return new HttpFeed(source, packageBaseAddress(source));
    }

    /**
     * The flat-container base URL of an HTTP source, ending in "/".
     */
    private String packageBaseAddress(PackageSource source) throws IOException {
        String url = source.getSource().toString();
        if (source.getSource().getPath().endsWith(".json")) {
            JsonNode index;
            try (InputStream in = get(source, source.getSource())) {
                if (in == null) {
                    throw new IOException("Service index " + url + " not found");
                }
                index = mapper.readTree(in);
            }
            url = null;
            for (JsonNode resource : index.path("resources")) {
                if (resource.path("@type").asText().startsWith("PackageBaseAddress/3.0.0")) {
                    url = resource.path("@id").asText();
                    break;
                }
            }
            if (url == null || url.isEmpty()) {
                throw new IOException("Service index " + source.getSource() + " lists no PackageBaseAddress resource");
            }
        }
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * The response body of a GET, or null on 404. Redirects are followed by hand so that
     * credentials are sent to the source's own host only.
     */
    private @Nullable InputStream get(PackageSource source, URL url) throws IOException {
        URL current = url;
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = open(source, current, current.getHost().equalsIgnoreCase(source.getSource().getHost()));
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                connection.disconnect();
                return null;
            }
            if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (redirects >= MAX_REDIRECTS) {
                    throw new IOException("Too many redirects fetching " + url);
                }
                current = new URL(current, location);
                continue;
            }
            if (code < 200 || code >= 300) {
                connection.disconnect();
                throw new IOException("GET " + current + " returned HTTP " + code);
            }
            return connection.getInputStream();
        }
    }

    private static HttpURLConnection open(PackageSource source, URL url, boolean sendCredentials) throws IOException {
        Proxy proxy = Proxy.NO_PROXY;
        PackageSource.ProxyConfig proxyConfig = source.getProxyConfig();
        if (proxyConfig != null && proxyConfig.getHost() != null && !proxyConfig.getHost().isBlank()) {
            int port = proxyConfig.getPort() == null ? 80 : proxyConfig.getPort();
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyConfig.getHost(), port));
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        if (source.isSkipSsl() && connection instanceof HttpsURLConnection https) {
            https.setSSLSocketFactory(TrustAll.CONTEXT.getSocketFactory());
            https.setHostnameVerifier((host, session) -> true);
        }
        PackageSource.Credential credential = source.getCredential();
        if (sendCredentials && credential != null && (credential.getUsername() != null || credential.getPassword() != null)) {
            String userPass = (credential.getUsername() == null ? "" : credential.getUsername()) + ":" +
                              (credential.getPassword() == null ? "" : credential.getPassword());
            connection.setRequestProperty("Authorization", "Basic " +
                                                           Base64.getEncoder().encodeToString(userPass.getBytes(StandardCharsets.UTF_8)));
        }
        return connection;
    }

    private interface Feed {
        /**
         * Normalized versions of the package the feed holds; empty when it has none.
         */
        List<String> versions(String idLower) throws IOException;

        void copyNupkg(String idLower, String version, Path target) throws IOException;
    }

    private static final class FolderFeed implements Feed {
        private final Path root;

        private FolderFeed(Path root) {
            this.root = root;
        }

        @Override
        public List<String> versions(String idLower) throws IOException {
            return new ArrayList<>(packages(idLower).keySet());
        }

        @Override
        public void copyNupkg(String idLower, String version, Path target) throws IOException {
            Path nupkg = packages(idLower).get(version);
            if (nupkg == null) {
                throw new IOException(idLower + " " + version + " is no longer in " + root);
            }
            // The source folder may be the packages folder itself.
            if (!Files.exists(target) || !Files.isSameFile(nupkg, target)) {
                Files.copy(nupkg, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }

        /**
         * Normalized version to nupkg, from both {@code <id>.<version>.nupkg} files in the root and
         * {@code <id>/<version>/<id>.<version>.nupkg}; names are matched ignoring case.
         */
        private Map<String, Path> packages(String idLower) throws IOException {
            Map<String, Path> found = new LinkedHashMap<>();
            if (!Files.isDirectory(root)) {
                return found;
            }
            try (DirectoryStream<Path> children = Files.newDirectoryStream(root)) {
                for (Path child : children) {
                    String name = child.getFileName().toString();
                    String lower = name.toLowerCase(Locale.ROOT);
                    if (Files.isRegularFile(child) && lower.startsWith(idLower + ".") && lower.endsWith(".nupkg")) {
                        String v = NuGetVersion.tryNormalize(name.substring(idLower.length() + 1, name.length() - ".nupkg".length()));
                        if (v != null) {
                            found.putIfAbsent(v, child);
                        }
                    } else if (Files.isDirectory(child) && lower.equals(idLower)) {
                        addVersionFolders(child, idLower, found);
                    }
                }
            }
            return found;
        }

        private static void addVersionFolders(Path packageDir, String idLower, Map<String, Path> found) throws IOException {
            try (DirectoryStream<Path> versionDirs = Files.newDirectoryStream(packageDir, Files::isDirectory)) {
                for (Path versionDir : versionDirs) {
                    String v = NuGetVersion.tryNormalize(versionDir.getFileName().toString());
                    if (v == null) {
                        continue;
                    }
                    String expected = (idLower + "." + versionDir.getFileName() + ".nupkg").toLowerCase(Locale.ROOT);
                    try (DirectoryStream<Path> files = Files.newDirectoryStream(versionDir)) {
                        for (Path file : files) {
                            if (Files.isRegularFile(file) && file.getFileName().toString().toLowerCase(Locale.ROOT).equals(expected)) {
                                found.putIfAbsent(v, file);
                            }
                        }
                    }
                }
            }
        }
    }

    private final class HttpFeed implements Feed {
        private final PackageSource source;
        private final String baseAddress;

        private HttpFeed(PackageSource source, String baseAddress) {
            this.source = source;
            this.baseAddress = baseAddress;
        }

        @Override
        public List<String> versions(String idLower) throws IOException {
            JsonNode index;
            try (InputStream in = get(source, new URL(baseAddress + idLower + "/index.json"))) {
                if (in == null) {
                    return List.of();
                }
                index = mapper.readTree(in);
            }
            List<String> versions = new ArrayList<>();
            for (JsonNode v : index.path("versions")) {
                String normalized = NuGetVersion.tryNormalize(v.asText());
                if (normalized != null) {
                    versions.add(normalized);
                }
            }
            return versions;
        }

        @Override
        public void copyNupkg(String idLower, String version, Path target) throws IOException {
            URL url = new URL(baseAddress + idLower + "/" + version + "/" + idLower + "." + version + ".nupkg");
            try (InputStream in = get(source, url)) {
                if (in == null) {
                    throw new IOException("Listed package " + url + " not found");
                }
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * For sources with skipSsl: an SSL context that accepts any server certificate.
     */
    private static final class TrustAll {
        private static final SSLContext CONTEXT = create();

        private static SSLContext create() {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                        // skipSsl: no certificate is checked
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                        // skipSsl: no certificate is checked
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }}, new SecureRandom());
                return context;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Unable to create the TLS context for skipSsl sources", e);
            }
        }
    }

    /**
     * NuGet version strings: normalized as NuGet names package folders (at least three numeric
     * parts, a fourth only when not zero, no leading zeros, no build metadata, lower case) and
     * ordered as SemVer 2.
     */
    static final class NuGetVersion {
        private NuGetVersion() {
        }

        static @Nullable String tryNormalize(String version) {
            try {
                return normalize(version);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        static String normalize(String version) {
            String v = version.trim();
            int plus = v.indexOf('+');
            if (plus >= 0) {
                v = v.substring(0, plus);
            }
            int dash = v.indexOf('-');
            String release = dash < 0 ? v : v.substring(0, dash);
            String prerelease = dash < 0 ? null : v.substring(dash + 1);
            String[] parts = release.split("\\.", -1);
            if (parts.length < 1 || parts.length > 4 || (prerelease != null && prerelease.isEmpty())) {
                throw new IllegalArgumentException("Not a NuGet version: " + version);
            }
            long[] numbers = new long[4];
            for (int i = 0; i < parts.length; i++) {
                if (!parts[i].matches("\\d{1,18}")) {
                    throw new IllegalArgumentException("Not a NuGet version: " + version);
                }
                numbers[i] = Long.parseLong(parts[i]);
            }
            if (prerelease != null && !prerelease.matches("[0-9A-Za-z-]+(\\.[0-9A-Za-z-]+)*")) {
                throw new IllegalArgumentException("Not a NuGet version: " + version);
            }
            StringBuilder normalized = new StringBuilder()
                    .append(numbers[0]).append('.').append(numbers[1]).append('.').append(numbers[2]);
            if (numbers[3] != 0) {
                normalized.append('.').append(numbers[3]);
            }
            if (prerelease != null) {
                normalized.append('-').append(prerelease.toLowerCase(Locale.ROOT));
            }
            return normalized.toString();
        }

        /**
         * Orders normalized versions: numeric parts, then a release above its prereleases, then
         * prerelease labels (numeric below alphanumeric).
         */
        static int compare(String a, String b) {
            String[] ra = release(a).split("\\.");
            String[] rb = release(b).split("\\.");
            for (int i = 0; i < 4; i++) {
                long na = i < ra.length ? Long.parseLong(ra[i]) : 0;
                long nb = i < rb.length ? Long.parseLong(rb[i]) : 0;
                if (na != nb) {
                    return Long.compare(na, nb);
                }
            }
            String pa = prerelease(a);
            String pb = prerelease(b);
            if (pa == null || pb == null) {
                return pa == null ? (pb == null ? 0 : 1) : -1;
            }
            String[] la = pa.split("\\.");
            String[] lb = pb.split("\\.");
            for (int i = 0; i < Math.min(la.length, lb.length); i++) {
                boolean numA = la[i].matches("\\d+");
                boolean numB = lb[i].matches("\\d+");
                int c;
                if (numA && numB) {
                    c = new BigInteger(la[i]).compareTo(new BigInteger(lb[i]));
                } else if (numA != numB) {
                    c = numA ? -1 : 1;
                } else {
                    c = la[i].compareToIgnoreCase(lb[i]);
                }
                if (c != 0) {
                    return c;
                }
            }
            return Integer.compare(la.length, lb.length);
        }

        /**
         * Like {@link #compare}, but any stable version beats any prerelease.
         */
        static int preferNewest(String a, String b) {
            boolean stableA = prerelease(a) == null;
            boolean stableB = prerelease(b) == null;
            return stableA != stableB ? Boolean.compare(stableA, stableB) : compare(a, b);
        }

        private static String release(String normalized) {
            int dash = normalized.indexOf('-');
            return dash < 0 ? normalized : normalized.substring(0, dash);
        }

        private static @Nullable String prerelease(String normalized) {
            int dash = normalized.indexOf('-');
            return dash < 0 ? null : normalized.substring(dash + 1);
        }
    }

    /**
     * Engine settings. The packages folder receives restored packages; the binary folder and port
     * are where the .NET host keeps its files and listens.
     */
    @Value
    @Builder
    public static class Config {
        Path extractedDotnetBinaryDir;
        int port;
        String nugetPackagesFolder;
    }
}
