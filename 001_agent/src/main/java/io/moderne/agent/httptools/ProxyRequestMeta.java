package io.moderne.agent.httptools;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.net.URI;

import lombok.Value;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * The method, URI and headers of an HTTP request sent through an agent; the first frame of a
 * /proxy or /maven request, ahead of the body frames.
 */
@Value
public class ProxyRequestMeta {
    /**
     * HttpMethod is a class, not an enum: it is written as its name and read back through
     * HttpMethod.valueOf(String).
     */
    @JsonSerialize(using = ToStringSerializer.class)
    HttpMethod method;

    URI uri;

    HttpHeaders headers;
}
