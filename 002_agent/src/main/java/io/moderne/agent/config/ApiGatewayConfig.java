/*
 * Holds an optional proxy setting and an optional bearer token, with Lombok-generated accessors,
 * equals and toString.
 */
package io.moderne.agent.config;

import io.moderne.agent.httpproxy.ProxyConfig;

import lombok.Data;

import org.jspecify.annotations.Nullable;

@Data
public class ApiGatewayConfig {

    private @Nullable ProxyConfig proxy;

    private @Nullable String bearerToken;
}
