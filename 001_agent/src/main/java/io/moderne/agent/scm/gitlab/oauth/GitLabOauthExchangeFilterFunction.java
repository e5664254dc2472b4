/*
 * Passes each outgoing WebClient request through the GitLab modifier before handing it on. Token
 * requests to a configured GitLab tool gain client credentials, other GitLab requests lose their
 * Accept-Encoding header, and the rest pass unchanged.
 */
package io.moderne.agent.scm.gitlab.oauth;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.NonNull;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

import reactor.core.publisher.Mono;

@RequiredArgsConstructor
public class GitLabOauthExchangeFilterFunction implements ExchangeFilterFunction {
    private final GitLabOauthRequestModifier modifier;

    @NonNull
    @Override
    public Mono<ClientResponse> filter(@NonNull ClientRequest request, @NonNull ExchangeFunction next) {
        return Mono
                .just(request)
                .flatMap(r -> {
                    // Despite the method name, the credentials go into the query string rather
                    // than the body.
                    ClientRequest modifiedRequest = modifier.addClientIDsToPostBody(r);

                    return next.exchange(modifiedRequest);
                });
    }
}
