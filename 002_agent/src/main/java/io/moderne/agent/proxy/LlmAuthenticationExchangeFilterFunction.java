/*
 * Puts the API key of the matching LLM tool on outgoing WebClient requests. filter looks up the
 * agent's tool for the full request URL. When that tool is an LlmConfiguration, a copy of the
 * request is built with that provider's key header replaced. Any other request goes to the next
 * exchange function unchanged.
 */
package io.moderne.agent.proxy;

import io.moderne.agent.Agent;
import io.moderne.agent.HttpToolConfiguration;
import io.moderne.agent.llm.LlmConfiguration;

import org.jspecify.annotations.NonNull;
import org.springframework.http.HttpHeaders;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

import reactor.core.publisher.Mono;

public class LlmAuthenticationExchangeFilterFunction implements ExchangeFilterFunction {
    private final Agent agent;

    public LlmAuthenticationExchangeFilterFunction(Agent agent) {
        this.agent = agent;
    }

    @Override
    public Mono<ClientResponse> filter(ClientRequest request, @NonNull ExchangeFunction next) {
        HttpToolConfiguration httpTool = agent.findTool(request.url().toString());

        if (httpTool instanceof LlmConfiguration llmConfiguration) {
            // The switch expression must cover every provider value, so a new provider without a
            // case here stops compilation. OpenAI and Mistral take a Bearer Authorization header,
            // Anthropic takes x-api-key and Gemini takes x-goog-api-key. Removing the header first
            // drops any value the caller set, so only the configured key is sent.
            ClientRequest authenticatedRequest = switch (llmConfiguration.getProvider()) {
                case OPEN_AI, MISTRAL -> ClientRequest.from(request).headers(headers -> {
                    headers.remove(HttpHeaders.AUTHORIZATION);
                    headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + llmConfiguration.getApiKey());
                }).build();
                case ANTHROPIC -> ClientRequest.from(request).headers(headers -> {
                    headers.remove("x-api-key");
                    headers.set("x-api-key", llmConfiguration.getApiKey());
                }).build();
                case GEMINI -> ClientRequest.from(request).headers(headers -> {
                    headers.remove("x-goog-api-key");
                    headers.set("x-goog-api-key", llmConfiguration.getApiKey());
                }).build();
            };
            return next.exchange(authenticatedRequest);
        }

        return next.exchange(request);
    }
}
