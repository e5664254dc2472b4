/*
 * Checks, as a Bean Validation constraint, that an HTTP tool configuration can reach its endpoint.
 * isCurrentlyValid builds a tool-specific WebClient and hands it to the configuration's own
 * connectivity check, returning a Mono; isValid blocks on it for the synchronous validator
 * contract.
 */
package io.moderne.agent.validators.connectivity;

import io.moderne.agent.HttpToolConfiguration;
import io.moderne.agent.WebClientExtensions;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Slf4j
public class HttpToolConnectionValidator implements ConstraintValidator<CanConnect, HttpToolConfiguration> {

    @Override
    public boolean isValid(HttpToolConfiguration httpToolConfiguration, @Nullable ConstraintValidatorContext context) {
        // Blocks until the check completes; an empty Mono gives null, which counts as invalid.
        return Boolean.TRUE.equals(isCurrentlyValid(httpToolConfiguration, context).block());
    }

    public Mono<Boolean> isCurrentlyValid(HttpToolConfiguration httpToolConfiguration, @Nullable ConstraintValidatorContext context) {
        if (httpToolConfiguration != null && !httpToolConfiguration.isSkipValidateConnectivity()) {
            WebClient.Builder webClientBuilder = WebClientExtensions.forTool(WebClient.builder(), httpToolConfiguration, true);
            return httpToolConfiguration.checkConnectivity(context, webClientBuilder);
        }
        // A null configuration, or one that opts out of connectivity checks, passes without any
        // network call.
        return Mono.just(true);
    }
}
