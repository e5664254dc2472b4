package io.moderne.agent.scm.bitbucket.oauth;

import io.moderne.agent.Agent;
import io.moderne.agent.HttpToolConfiguration;
import io.moderne.agent.scm.config.BitbucketConfiguration;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.util.UriUtils;

/**
 * Signs requests to a configured Bitbucket Server with OAuth 1.0a RSA-SHA1, using the private key
 * of the Bitbucket configuration the URL belongs to.
 * <p>
 * The consumer key and the token come from the OAuth Authorization header the request carries;
 * this adds a fresh nonce and timestamp, the signature method and version, and the signature over
 * the method, the normalized URL and the query, form body and protocol parameters. Requests to
 * other tools, to a Bitbucket configuration without a private key, or without an OAuth header are
 * left unchanged.
 */
public class BitbucketOauthRequestSigner {
    private static final String OAUTH_SCHEME = "OAuth";
    private static final Pattern OAUTH_PARAM = Pattern.compile("([^\\s=,]+)\\s*=\\s*\"([^\"]*)\"");

    /**
     * DER encoding of the PKCS#8 version and the rsaEncryption algorithm identifier, which wrap a
     * PKCS#1 "RSA PRIVATE KEY" into a key the JDK reads.
     */
    private static final byte[] PKCS8_RSA_PREFIX = {
            0x02, 0x01, 0x00,
            0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00
    };

    private final Agent agent;
    private final SecureRandom random = new SecureRandom();

    /**
     * Parsed keys by their configured text, so a key is decoded once.
     */
    private final Map<String, PrivateKey> privateKeys = new ConcurrentHashMap<>();

    public BitbucketOauthRequestSigner(Agent agent) {
        this.agent = agent;
    }

    /**
     * @return The request with a signed Authorization header, or the request itself when it is not
     * an OAuth request to a Bitbucket configuration with a private key. Body parameters are not
     * visible here; {@link BitbucketOauthFormHttpMessageWriter} signs again with them.
     */
    public ClientRequest sign(ClientRequest request) {
        String authorization = authorization(request.method(), request.url(), request.headers(), new LinkedMultiValueMap<>());
        if (authorization == null) {
            return request;
        }
        return ClientRequest.from(request)
                .headers(headers -> headers.set(HttpHeaders.AUTHORIZATION, authorization))
                .build();
    }

    /**
     * Replaces the Authorization header in place with one whose signature also covers the form
     * body parameters. The headers are left alone when the request is not signed.
     */
    public void sign(HttpMethod method, URI uri, HttpHeaders headers, MultiValueMap<String, String> formParameters) {
        String authorization = authorization(method, uri, headers, formParameters);
        if (authorization != null) {
            headers.set(HttpHeaders.AUTHORIZATION, authorization);
        }
    }

    private @Nullable String authorization(HttpMethod method, URI uri, HttpHeaders headers, MultiValueMap<String, String> formParameters) {
        HttpToolConfiguration tool = agent.findTool(uri);
        if (!(tool instanceof BitbucketConfiguration bitbucketConfiguration) ||
                !StringUtils.hasText(bitbucketConfiguration.getPrivateKey())) {
            return null;
        }

        Map<String, String> headerParameters = parseOauthHeader(headers.getFirst(HttpHeaders.AUTHORIZATION));
        if (headerParameters == null || !StringUtils.hasText(headerParameters.get("oauth_consumer_key"))) {
            return null;
        }

        // realm is not signed, and any earlier signature, nonce and timestamp are replaced.
        String realm = headerParameters.remove("realm");
        Map<String, String> protocolParameters = new TreeMap<>();
        headerParameters.forEach((name, value) -> {
            if (name.startsWith("oauth_") && !name.equals("oauth_signature")) {
                protocolParameters.put(name, value);
            }
        });
        protocolParameters.put("oauth_nonce", HexFormat.of().formatHex(randomBytes()));
        protocolParameters.put("oauth_timestamp", Long.toString(Instant.now().getEpochSecond()));
        protocolParameters.put("oauth_signature_method", "RSA-SHA1");
        protocolParameters.put("oauth_version", "1.0");

        String baseString = signatureBaseString(method, uri, protocolParameters, formParameters);
        protocolParameters.put("oauth_signature", rsaSha1(baseString, privateKey(bitbucketConfiguration.getPrivateKey())));

        StringBuilder authorization = new StringBuilder(OAUTH_SCHEME).append(' ');
        if (realm != null) {
            authorization.append("realm=\"").append(percentEncode(realm)).append("\", ");
        }
        authorization.append(protocolParameters.entrySet().stream()
                .map(p -> percentEncode(p.getKey()) + "=\"" + percentEncode(p.getValue()) + "\"")
                .collect(Collectors.joining(", ")));
        return authorization.toString();
    }

    /**
     * @return The decoded parameters of an "OAuth" Authorization header, or null when the header
     * is absent or uses another scheme.
     */
    private static @Nullable Map<String, String> parseOauthHeader(@Nullable String authorization) {
        if (authorization == null) {
            return null;
        }
        String trimmed = authorization.trim();
        if (!trimmed.regionMatches(true, 0, OAUTH_SCHEME, 0, OAUTH_SCHEME.length()) ||
                (trimmed.length() > OAUTH_SCHEME.length() && !Character.isWhitespace(trimmed.charAt(OAUTH_SCHEME.length())))) {
            return null;
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        Matcher matcher = OAUTH_PARAM.matcher(trimmed.substring(OAUTH_SCHEME.length()));
        while (matcher.find()) {
            parameters.put(matcher.group(1), UriUtils.decode(matcher.group(2), StandardCharsets.UTF_8));
        }
        return parameters;
    }

    /**
     * The signature base string of RFC 5849 section 3.4.1: method, base URL and the sorted,
     * encoded query, body and protocol parameters, each part percent-encoded and joined by "&".
     */
    static String signatureBaseString(HttpMethod method, URI uri, Map<String, String> protocolParameters,
                                      MultiValueMap<String, String> formParameters) {
        List<String[]> parameters = new ArrayList<>();
        String rawQuery = uri.getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                parameters.add(new String[]{
                        percentEncode(URLDecoder.decode(name, StandardCharsets.UTF_8)),
                        percentEncode(URLDecoder.decode(value, StandardCharsets.UTF_8))});
            }
        }
        formParameters.forEach((name, values) -> {
            for (String value : values) {
                parameters.add(new String[]{percentEncode(name), percentEncode(value == null ? "" : value)});
            }
        });
        protocolParameters.forEach((name, value) -> parameters.add(new String[]{percentEncode(name), percentEncode(value)}));

        String normalizedParameters = parameters.stream()
                .sorted(Comparator.<String[], String>comparing(p -> p[0]).thenComparing(p -> p[1]))
                .map(p -> p[0] + "=" + p[1])
                .collect(Collectors.joining("&"));

        return method.name().toUpperCase(Locale.ROOT) + "&" +
               percentEncode(baseUrl(uri)) + "&" +
               percentEncode(normalizedParameters);
    }

    /**
     * Scheme and host in lower case, the port only when it is not the scheme's default, and the
     * path without query or fragment.
     */
    static String baseUrl(URI uri) {
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        int port = uri.getPort();
        boolean defaultPort = port == -1 ||
                              (port == 80 && scheme.equals("http")) ||
                              (port == 443 && scheme.equals("https"));
        String path = StringUtils.hasLength(uri.getRawPath()) ? uri.getRawPath() : "/";
        return scheme + "://" + host + (defaultPort ? "" : ":" + port) + path;
    }

    /**
     * RFC 3986 percent-encoding with upper-case hex, leaving only unreserved characters as they
     * are, as RFC 5849 section 3.6 requires.
     */
    static String percentEncode(String value) {
        return UriUtils.encode(value, StandardCharsets.UTF_8);
    }

    private byte[] randomBytes() {
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        return nonce;
    }

    private static String rsaSha1(String baseString, PrivateKey privateKey) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(privateKey);
            signature.update(baseString.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to sign the Bitbucket OAuth request", e);
        }
    }

    private PrivateKey privateKey(String privateKey) {
        return privateKeys.computeIfAbsent(privateKey, BitbucketOauthRequestSigner::parsePrivateKey);
    }

    /**
     * Reads a PKCS#8 key, PEM ("PRIVATE KEY") or bare base64, or a PKCS#1 PEM ("RSA PRIVATE KEY").
     */
    static PrivateKey parsePrivateKey(String privateKey) {
        boolean pkcs1 = privateKey.contains("BEGIN RSA PRIVATE KEY");
        String base64 = privateKey
                .replaceAll("-----(BEGIN|END) [A-Z ]+-----", "")
                .replaceAll("\\s", "");
        try {
            byte[] der = Base64.getDecoder().decode(base64);
            if (pkcs1) {
                ByteArrayOutputStream privateKeyInfo = new ByteArrayOutputStream();
                privateKeyInfo.writeBytes(PKCS8_RSA_PREFIX);
                privateKeyInfo.writeBytes(derElement(0x04, der));
                der = derElement(0x30, privateKeyInfo.toByteArray());
            }
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new IllegalStateException("The Bitbucket privateKey is not a valid RSA private key", e);
        }
    }

    private static byte[] derElement(int tag, byte[] content) {
        ByteArrayOutputStream element = new ByteArrayOutputStream();
        element.write(tag);
        int length = content.length;
        if (length < 0x80) {
            element.write(length);
        } else {
            int lengthBytes = (Integer.SIZE - Integer.numberOfLeadingZeros(length) + 7) / 8;
            element.write(0x80 | lengthBytes);
            for (int i = lengthBytes - 1; i >= 0; i--) {
                element.write(length >>> (8 * i));
            }
        }
        element.writeBytes(content);
        return element.toByteArray();
    }
}
