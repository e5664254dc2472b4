/*
 * Adds bearer tokens to outgoing WebClient requests. It asks the agent for the tool configured for
 * the request URL, and if that tool is a bearer-auth tool holding a token, it forwards a copy of
 * the request with an Authorization header. Every other request goes on unchanged.
 */
package io.moderne.agent.proxy;

import io.moderne.agent.Agent;
import io.moderne.agent.HttpToolConfiguration;
import io.moderne.agent.httptools.BearerAuthHttpToolConfiguration;

import org.jspecify.annotations.NonNull;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

import reactor.core.publisher.Mono;

public class BearerAuthExchangeFilterFunction implements ExchangeFilterFunction {
    private final Agent agent;

    public BearerAuthExchangeFilterFunction(Agent agent) {
        this.agent = agent;
    }

    /**
     * Intercept requests and adds the bearer auth credentials before it is forwarded.
     */
    @Override
    public Mono<ClientResponse> filter(ClientRequest request, @NonNull ExchangeFunction next) {
        // The lookup uses the whole URL string, so the tool match depends on the exact host, path
        // and query.
        HttpToolConfiguration httpTool = agent.findTool(request.url().toString());
        // A null result or any other tool type skips the header entirely.
        if (httpTool instanceof BearerAuthHttpToolConfiguration bearerAuth) {
            if (bearerAuth.hasBearerAuthToken()) {
                ClientRequest updatedRequest =
                        ClientRequest.from(request)
                                .header("Authorization", bearerAuth.createBearerAuthHeader())
                                .build();
                return next.exchange(updatedRequest);
            }
        }
        // Reached for any other tool type, no tool, or a bearer tool without a token.
        return next.exchange(request);
    }
}
