/*
 * Answers HTTP GET /configuration with the connect payload built from the agent configuration,
 * wrapped in a single-value Mono.
 */
package io.moderne.agent;

import io.moderne.agent.config.AgentConfiguration;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * Exposes the configured integrations as a rest call.
 */
@RestController
@AllArgsConstructor
@Data
public final class ConfiguredIntegrationsController {
    private final AgentConfiguration agentConfiguration;

    @GetMapping("/configuration")
    Mono<Agent> agentConnectPayload() {
        // The payload is rebuilt from the configuration each time the handler runs.
        return Mono.just(agentConfiguration.toConnectPayload());
    }
}
