/*
 * Serves the agent's Prometheus metrics over RSocket by returning one scrape of the meter registry
 * as a single string for each request on the metrics route.
 */
package io.moderne.agent;

import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import lombok.Value;

import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.stereotype.Controller;

import reactor.core.publisher.Mono;

@Value
@Controller
public class AgentMetricsController implements AgentController {
    PrometheusMeterRegistry meterRegistry;

    @MessageMapping("/metrics/prometheus")
    Mono<String> scrape() {
        // Mono.just takes an already computed value, so the scrape runs when the handler is
        // called, not when the Mono is subscribed.
        return Mono.just(meterRegistry.scrape("application/openmetrics-text; version=1.0.0; charset=utf-8"));
    }
}
