/*
 * Adds credentials to outgoing WebClient requests. It asks the agent for the tool configured for
 * the request URL, and if that tool is a basic-auth tool with credentials, it forwards a copy of
 * the request carrying an Authorization header. Every other request goes on unchanged.
 */
package io.moderne.agent.proxy;

import io.moderne.agent.Agent;
import io.moderne.agent.HttpToolConfiguration;
import io.moderne.agent.httptools.BasicAuthHttpToolConfiguration;

import org.jspecify.annotations.NonNull;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

import reactor.core.publisher.Mono;

public class BasicAuthExchangeFilterFunction implements ExchangeFilterFunction {
    private final Agent agent;

    public BasicAuthExchangeFilterFunction(Agent agent) {
        this.agent = agent;
    }

    /**
     * Intercept requests and adds the basic auth credentials before it is forwarded.
     */
    @Override
    public Mono<ClientResponse> filter(ClientRequest request, @NonNull ExchangeFunction next) {
        // The lookup key is the full URL string, including any path and query.
        HttpToolConfiguration httpTool = agent.findTool(request.url().toString());
        // The pattern match is also false when findTool returns null, so unknown URLs fall through
        // to the unchanged exchange.
        if (httpTool instanceof BasicAuthHttpToolConfiguration basicAuthTool) {
            if (basicAuthTool.hasBasicAuthCredentials()) {
                // Requests are rebuilt from a copy because ClientRequest has no setters.
                ClientRequest updatedRequest =
                        ClientRequest.from(request)
                                .header("Authorization", basicAuthTool.createEncodedBasicAuthHeader())
                                .build();
                return next.exchange(updatedRequest);
            }
        }
        // Reached for non-basic tools, no tool, or a basic tool lacking credentials.
        return next.exchange(request);
    }
}
