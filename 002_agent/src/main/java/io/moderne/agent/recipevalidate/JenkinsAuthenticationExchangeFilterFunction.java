package io.moderne.agent.recipevalidate;

import io.moderne.agent.Agent;
import io.moderne.agent.HttpToolConfiguration;

import org.jspecify.annotations.NonNull;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

import reactor.core.publisher.Mono;

/**
 * Adds basic auth made of the configured user name and API token, or the password when no token is
 * given, to requests whose URL matches a Jenkins tool.
 */
public class JenkinsAuthenticationExchangeFilterFunction implements ExchangeFilterFunction {
    private final Agent agent;

    public JenkinsAuthenticationExchangeFilterFunction(Agent agent) {
        this.agent = agent;
    }

    @Override
    public Mono<ClientResponse> filter(ClientRequest request, @NonNull ExchangeFunction next) {
        HttpToolConfiguration httpTool = agent.findTool(request.url().toString());

        if (httpTool instanceof JenkinsConfiguration jenkins && StringUtils.hasText(jenkins.getUsername()) &&
                (StringUtils.hasText(jenkins.getApiToken()) || StringUtils.hasText(jenkins.getPassword()))) {
            String secret = StringUtils.hasText(jenkins.getApiToken()) ? jenkins.getApiToken() : jenkins.getPassword();
            // Any Authorization the incoming request carried is replaced, so only the configured
            // credentials reach Jenkins.
            ClientRequest authenticatedRequest = ClientRequest.from(request)
                    .headers(headers -> headers.setBasicAuth(jenkins.getUsername(), secret))
                    .build();
            return next.exchange(authenticatedRequest);
        }

        // Requests that match no Jenkins tool, or a Jenkins tool without credentials, pass through
        // unchanged.
        return next.exchange(request);
    }
}
