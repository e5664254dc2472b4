package io.moderne.agent.httptools;

import lombok.Value;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Flux;

/**
 * The status and headers of an HTTP response returned through an agent; the first frame of the
 * answer, ahead of the body frames.
 */
@Value
public class ProxyResponseMeta {
    HttpStatus status;

    HttpHeaders headers;

    /**
     * Throws IllegalArgumentException for a status code HttpStatus does not know.
     */
    public static ProxyResponseMeta from(ResponseEntity<Flux<DataBuffer>> response) {
        return new ProxyResponseMeta(HttpStatus.valueOf(response.getStatusCode().value()), response.getHeaders());
    }
}
