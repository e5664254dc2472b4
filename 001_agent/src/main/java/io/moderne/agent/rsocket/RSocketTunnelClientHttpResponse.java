package io.moderne.agent.rsocket;

import io.moderne.agent.httptools.ProxyResponseMeta;

import java.net.HttpCookie;
import java.util.List;

import lombok.Setter;

import org.jspecify.annotations.Nullable;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseCookie;
import org.springframework.http.client.reactive.ClientHttpResponse;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import reactor.core.publisher.Flux;

/**
 * The answer to a request tunnelled through an agent: status and headers from the response meta,
 * and the body frames that followed it.
 */
@Setter
public class RSocketTunnelClientHttpResponse implements ClientHttpResponse {
    private @Nullable ProxyResponseMeta proxyResponseMeta;

    private Flux<byte[]> body = Flux.empty();

    /**
     * Null until the response meta has arrived.
     */
    @Override
    public @Nullable HttpStatusCode getStatusCode() {
        return proxyResponseMeta == null ? null : proxyResponseMeta.getStatus();
    }

    @Override
    public HttpHeaders getHeaders() {
        return proxyResponseMeta == null ? new HttpHeaders() : proxyResponseMeta.getHeaders();
    }

    /**
     * Parsed from the Set-Cookie headers.
     */
    @Override
    public MultiValueMap<String, ResponseCookie> getCookies() {
        MultiValueMap<String, ResponseCookie> cookies = new LinkedMultiValueMap<>();
        List<String> setCookies = getHeaders().get(HttpHeaders.SET_COOKIE);
        if (setCookies != null) {
            for (String setCookie : setCookies) {
                try {
                    for (HttpCookie cookie : HttpCookie.parse(setCookie)) {
                        cookies.add(cookie.getName(), ResponseCookie.fromClientResponse(cookie.getName(), cookie.getValue())
                                .domain(cookie.getDomain())
                                .path(cookie.getPath())
                                .maxAge(cookie.getMaxAge())
                                .secure(cookie.getSecure())
                                .httpOnly(cookie.isHttpOnly())
                                .build());
                    }
                } catch (IllegalArgumentException e) {
                    // a malformed Set-Cookie header yields no cookie
                }
            }
        }
        return cookies;
    }

    @Override
    public Flux<DataBuffer> getBody() {
        return body.map(DefaultDataBufferFactory.sharedInstance::wrap);
    }
}
