/*
 * Passes each outgoing WebClient request through the injected modifier, which can add OAuth client
 * credentials as query parameters, and then sends the possibly rebuilt request to the next
 * exchange function.
 */
package io.moderne.agent.scm.github.oauth;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.NonNull;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

import reactor.core.publisher.Mono;

@RequiredArgsConstructor
public class GithubOauthExchangeFilterFunction implements ExchangeFilterFunction {
    private final GithubOauthRequestModifier modifier;

    @Override
    public Mono<ClientResponse> filter(@NonNull ClientRequest request, @NonNull ExchangeFunction next) {
        // Wrapping the request in Mono.just and flatMap defers the modifier call until the
        // returned Mono is subscribed.
        return Mono
                .just(request)
                .flatMap(r -> {
                    ClientRequest modifiedRequest = modifier.addClientIDsToQueryString(r);

                    return next.exchange(modifiedRequest);
                });
    }
}
