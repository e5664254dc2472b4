package io.moderne.agent.scm.bitbucket.oauth;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.NonNull;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

import reactor.core.publisher.Mono;

/**
 * Signs OAuth requests to a configured Bitbucket Server; other requests pass through unchanged.
 * Form bodies are signed again when written, by {@link BitbucketOauthFormHttpMessageWriter}.
 */
@RequiredArgsConstructor
public class BitbucketOauthExchangeFilterFunction implements ExchangeFilterFunction {
    private final BitbucketOauthRequestSigner signer;

    @Override
    public Mono<ClientResponse> filter(@NonNull ClientRequest request, @NonNull ExchangeFunction next) {
        // Signing at subscription gives each retry or resubscribe a fresh nonce and timestamp.
        return Mono
                .just(request)
                .flatMap(r -> next.exchange(signer.sign(r)));
    }
}
