/*
 * Exercises the WebClient filters that ProxyController.configure installs for an agent. In most
 * tests, send swaps in an exchange function that records the outgoing ClientRequest after all
 * filters have run and answers 200, so no network is used. The single agent built by agent() holds
 * a configuration of every kind, each on its own host. A test therefore picks a filter by picking
 * a host and checks its effect on the URL or headers, while a host of another kind shows that the
 * request passes unchanged. Bitbucket Server signing is checked by rebuilding the RFC 5849 base
 * string and verifying it with the public half of a key pair whose private half is given to the
 * agent.
 */
package io.moderne.agent.proxy;

import com.sun.net.httpserver.HttpServer;

import io.moderne.agent.Agent;
import io.moderne.agent.artifact.config.ArtifactoryConfiguration;
import io.moderne.agent.httptools.GenericHttpToolConfiguration;
import io.moderne.agent.llm.LlmConfiguration;
import io.moderne.agent.recipevalidate.JenkinsConfiguration;
import io.moderne.agent.scm.config.*;

import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.http.*;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.*;

import reactor.core.publisher.Mono;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The filters of a tool's client as {@link ProxyController#configure} chains them: each acts on a
 * request to a tool of its kind and passes other requests unchanged.
 */
class ProxyFiltersTest {
    /**
     * A 2048-bit RSA pair made once per class: the private key goes into the Bitbucket
     * configuration, and the public key verifies the signatures.
     */
    static final KeyPair KEYS = keys();
    /**
     * An OAuth header holding only a consumer key and a token; verifies expects the signed header
     * to also carry a nonce, a timestamp, the RSA-SHA1 method and a signature.
     */
    static final String OAUTH = "OAuth oauth_consumer_key=\"ck\", oauth_token=\"tk\"";

    /**
     * Only the Bitbucket URL varies, so the form-body test can aim it at its local server; every
     * other host is a fixed .test name that the recording exchange function never contacts.
     */
    static Agent agent(String bitbucketUrl) {
        return Agent.builder()
                .genericHttpToolConfigurations(List.of(
                        new GenericHttpToolConfiguration(url("http://basic.test"), "u", "p", null, null, true, false, false),
                        new GenericHttpToolConfiguration(url("http://bearer.test"), null, null, "tok", null, true, false, false),
                        new GenericHttpToolConfiguration(url("http://plain.test"), null, null, null, null, true, false, false)))
                .artifactoryConfigurations(List.of(with(new ArtifactoryConfiguration(), a -> {
                    a.setUrl(url("http://art.test"));
                    a.setBearerToken("arttok");
                })))
                .githubConfigurations(List.of(with(new GithubConfiguration(), g -> {
                    g.setUrl(url("http://gh.test"));
                    g.setOauth(with(new GithubOauthConfiguration(), o -> { o.setClientId("ghid"); o.setClientSecret("ghs"); }));
                })))
                .gitLabConfigurations(List.of(with(new GitLabConfiguration(), g -> {
                    g.setUrl(url("http://gl.test"));
                    g.setOauth(with(new GitLabOauthConfiguration(), o -> { o.setClientId("glid"); o.setClientSecret("gls"); }));
                })))
                .bitbucketCloudConfiguration(with(new BitbucketCloudConfiguration(), b ->
                        b.setOauth(with(new BitbucketOauthConfiguration(), o -> { o.setClientId("bcid"); o.setClientSecret("bcs"); }))))
                .bitbucketConfigurations(List.of(with(new BitbucketConfiguration(), b -> {
                    b.setUrl(url(bitbucketUrl));
                    // The private key is given as Base64 of its encoded form.
                    b.setPrivateKey(Base64.getEncoder().encodeToString(KEYS.getPrivate().getEncoded()));
                })))
                .jenkinsConfigurations(List.of(
                        new JenkinsConfiguration(url("http://jt.test"), "j", "jtok", "jpw", null, true, false, false),
                        new JenkinsConfiguration(url("http://jp.test"), "j", null, "jpw", null, true, false, false),
                        new JenkinsConfiguration(url("http://jn.test"), null, null, null, null, true, false, false)))
                .llm(new LlmConfiguration(LlmConfiguration.Provider.ANTHROPIC, url("http://llm.test"), "key", null, true, false, false))
                .build();
    }

    static ClientRequest send(HttpMethod method, String url, Consumer<HttpHeaders> headers) {
        // Holds the request as the exchange function receives it, that is, after every filter has
        // run.
        AtomicReference<ClientRequest> seen = new AtomicReference<>();
        WebClient.Builder capture = WebClient.builder().exchangeFunction(r -> {
            seen.set(r);
            return Mono.just(ClientResponse.create(HttpStatus.OK).build());
        });
        // Builds the configured client on the recording builder and sends one request, blocking
        // until the 200 arrives.
        ProxyController.configure(capture, agent("http://bb.test:7990"), false, null, null)
                .method(method).uri(URI.create(url)).headers(headers).retrieve().toBodilessEntity().block();
        return seen.get();
    }

    static String auth(String url) {
        // Returns the first Authorization header of a GET sent with no headers of its own, or null
        // when no filter adds one.
        return send(HttpMethod.GET, url, h -> {}).headers().getFirst(HttpHeaders.AUTHORIZATION);
    }

    @Test
    void schemeOfToolReplacesRequestSchemeKeepingEncodedQuery() {
        // The tool is configured as http, so an https request to its host is rewritten to http
        // with %2F and %20 kept encoded; a host with no tool keeps https.
        assertThat(send(HttpMethod.GET, "https://plain.test/a%2Fb?q=a%20b", h -> {}).url())
                .hasToString("http://plain.test/a%2Fb?q=a%20b");
        assertThat(send(HttpMethod.GET, "https://nobody.test/x", h -> {}).url()).hasToString("https://nobody.test/x");
    }

    @Test
    void basicAndBearerCredentialsOnlyForToolsHoldingThem() {
        // Basic and Bearer values are added only for tools holding them; plain.test has no
        // credentials, and an unknown host gets none.
        assertThat(auth("http://basic.test/x")).isEqualTo("Basic dTpw");
        assertThat(auth("http://bearer.test/x")).isEqualTo("Bearer tok");
        assertThat(auth("http://art.test/x")).isEqualTo("Bearer arttok");
        assertThat(auth("http://plain.test/x")).isNull();
        assertThat(auth("http://nobody.test/x")).isNull();
    }

    @Test
    void githubAndGitlabOauthOnTokenRequestsOnly() {
        // The client id and secret are appended as query parameters only on the token path; other
        // paths on the same host are left untouched.
        assertThat(send(HttpMethod.POST, "http://gh.test/login/oauth/access_token", h -> {}).url())
                .hasToString("http://gh.test/login/oauth/access_token?client_id=ghid&client_secret=ghs");
        assertThat(send(HttpMethod.GET, "http://gh.test/api/v3", h -> {}).url()).hasToString("http://gh.test/api/v3");

        assertThat(send(HttpMethod.POST, "http://gl.test/oauth/token", h -> {}).url())
                .hasToString("http://gl.test/oauth/token?client_id=glid&client_secret=gls");
        // Accept-Encoding is dropped for the GitLab host but kept for the GitHub one.
        assertThat(send(HttpMethod.GET, "http://gl.test/api/v4", h -> h.set("Accept-Encoding", "gzip")).headers())
                .doesNotContainKey("Accept-Encoding");
        assertThat(send(HttpMethod.GET, "http://gh.test/api/v3", h -> h.set("Accept-Encoding", "gzip")).headers())
                .containsKey("Accept-Encoding");
    }

    @Test
    void bitbucketCloudClientCredentialsOnTokenRequestOnly() {
        // Basic client credentials are added on the Bitbucket Cloud token URL only; the API path
        // gets no Authorization header.
        assertThat(auth("https://bitbucket.org/site/oauth2/access_token")).isEqualTo("Basic YmNpZDpiY3M=");
        assertThat(auth("https://bitbucket.org/2.0/repositories")).isNull();
    }

    @Test
    void jenkinsTokenElsePasswordAndLlmKeyReplaced() {
        // For the three build-server entries, a token is used when present and the password
        // otherwise; with neither, no header is added.
        assertThat(auth("http://jt.test/job")).isEqualTo("Basic ajpqdG9r");
        assertThat(auth("http://jp.test/job")).isEqualTo("Basic ajpqcHc=");
        assertThat(auth("http://jn.test/job")).isNull();
        // The LLM host's x-api-key is replaced by the configured key, while other hosts keep the
        // caller's value.
        assertThat(send(HttpMethod.POST, "http://llm.test/v1/messages", h -> h.set("x-api-key", "mine")).headers().get("x-api-key"))
                .containsExactly("key");
        assertThat(send(HttpMethod.POST, "http://plain.test/v1", h -> h.set("x-api-key", "mine")).headers().get("x-api-key"))
                .containsExactly("mine");
    }

    @Test
    void bitbucketServerOauthRequestsAreSigned() throws Exception {
        // The query b=2&a=1 must be signed in sorted order, as a=1&b=2, against the URL without
        // its query.
        String signed = send(HttpMethod.GET, "http://bb.test:7990/rest/api?b=2&a=1", h -> h.set(HttpHeaders.AUTHORIZATION, OAUTH))
                .headers().getFirst(HttpHeaders.AUTHORIZATION);
        assertThat(verifies("GET", "http://bb.test:7990/rest/api", signed, "a=1", "b=2")).isTrue();
        // A Bearer header on the Bitbucket host, and an OAuth header on another host, are both
        // left exactly as sent.
        assertThat(send(HttpMethod.GET, "http://bb.test:7990/rest/api", h -> h.setBearerAuth("x")).headers()
                .getFirst(HttpHeaders.AUTHORIZATION)).isEqualTo("Bearer x");
        assertThat(send(HttpMethod.GET, "http://plain.test/rest", h -> h.set(HttpHeaders.AUTHORIZATION, OAUTH)).headers()
                .getFirst(HttpHeaders.AUTHORIZATION)).isEqualTo(OAUTH);
    }

    @Test
    void bitbucketServerFormBodyIsSignedWhenWritten() throws Exception {
        AtomicReference<String> received = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            received.set(ex.getRequestHeaders().getFirst("Authorization"));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/plugins/servlet/oauth/access-token";
            // Uses a real builder and a real server because the form body exists only when it is
            // written, and the server must receive a signature that covers it.
            ProxyController.configure(WebClient.builder(), agent("http://127.0.0.1:" + server.getAddress().getPort()), false, null, null)
                    .post().uri(base).header(HttpHeaders.AUTHORIZATION, OAUTH)
                    .body(BodyInserters.fromFormData("oauth_verifier", "v 1")).retrieve().toBodilessEntity().block();
            // The space in "v 1" appears in the signed parameter as %20, not as the '+' that form
            // encoding writes.
            assertThat(verifies("POST", base, received.get(), "oauth_verifier=v%201")).isTrue();
        } finally {
            server.stop(0);
        }
    }

    /**
     * Checks an RSA-SHA1 signature against the RFC 5849 base string built from the header's own
     * protocol parameters and the given, already encoded, request parameters.
     */
    static boolean verifies(String method, String baseUrl, String authorization, String... params) throws Exception {
        // A TreeMap keeps the header parameters sorted by name.
        Map<String, String> header = new TreeMap<>();
        // Matches each key="value" pair in the header; the leading OAuth word has no '=' and so is
        // skipped.
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization);
        while (m.find()) {
            header.put(m.group(1), m.group(2));
        }
        assertThat(header).containsKeys("oauth_nonce", "oauth_timestamp").containsEntry("oauth_signature_method", "RSA-SHA1");
        // The signature is percent-decoded, then Base64-decoded, and removed from the map so it
        // does not enter the base string.
        byte[] signature = Base64.getDecoder().decode(URLDecoder.decode(header.remove("oauth_signature"), StandardCharsets.UTF_8));
        List<String> all = new ArrayList<>(List.of(params));
        header.forEach((k, v) -> all.add(k + "=" + v));
        // Whole key=value strings are sorted and joined with '&'; for example
        // a=1&b=2&oauth_consumer_key=ck&... for the query case.
        String normalized = all.stream().sorted().collect(Collectors.joining("&"));
        // The base string is the method, the encoded URL and the encoded parameter string, joined
        // with '&'.
        String baseString = method + "&" + enc(baseUrl) + "&" + enc(normalized);
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(KEYS.getPublic());
        verifier.update(baseString.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(signature);
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Turns a test URL string into a URL, rethrowing the checked exception as an unchecked one.
     */
    static URL url(String url) {
        try {
            return URI.create(url).toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Applies setters to a fresh object and returns it, so configurations can be built inline.
     */
    static <T> T with(T t, Consumer<T> init) {
        init.accept(t);
        return t;
    }
}
