/*
 * Carries the response metadata, the upstream entity and its body stream; in the redirect-cap
 * case, the entity is a bare 500 response.
 */
package io.moderne.agent.proxy;

import io.moderne.agent.httptools.ProxyResponseMeta;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Flux;

public record ProxyResponse(ProxyResponseMeta proxyResponseMeta,
                            ResponseEntity<Flux<DataBuffer>> response,
                            Flux<DataBuffer> responseBody) {
}
