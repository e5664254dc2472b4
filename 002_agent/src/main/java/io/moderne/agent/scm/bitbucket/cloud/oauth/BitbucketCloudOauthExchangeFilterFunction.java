package io.moderne.agent.scm.bitbucket.cloud.oauth;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.NonNull;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

import reactor.core.publisher.Mono;

/**
 * Applied to a WebClient, this runs on every outgoing request; requests that are not Bitbucket
 * Cloud token calls are passed through unchanged by the modifier.
 */
@RequiredArgsConstructor
public class BitbucketCloudOauthExchangeFilterFunction implements ExchangeFilterFunction {
    private final BitbucketCloudOauthRequestModifier modifier;

    @Override
    public Mono<ClientResponse> filter(@NonNull ClientRequest request, @NonNull ExchangeFunction next) {
        // The tool lookup and rewrite run at subscription, and again on each resubscribe.
        return Mono
                .just(request)
                .flatMap(r -> {
                    ClientRequest modifiedRequest = modifier.addClientIDsToAuthorizationHeader(r);

                    return next.exchange(modifiedRequest);
                });
    }
}
