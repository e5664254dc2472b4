/*
 * WebClient filter for requests whose URL matches a configured tool. It swaps the scheme for the
 * tool URL's protocol and keeps host, port, raw path and raw query; unmatched requests pass
 * through unchanged.
 */
package io.moderne.agent;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

import reactor.core.publisher.Mono;

public class ToolSchemeFilterFunction implements ExchangeFilterFunction {
    private final Agent agent;

    public ToolSchemeFilterFunction(Agent agent) {
        this.agent = agent;
    }

    @Override
    public Mono<ClientResponse> filter(ClientRequest request, ExchangeFunction next) {
        try {
            URI requestUrl = request.url();
            HttpToolConfiguration tool = agent.findTool(requestUrl);
            if (tool == null) {
                return next.exchange(request);
            }
            URL toolUrl = tool.getUrl();
            String fullPath = requestUrl.getRawPath();
            if (requestUrl.getRawQuery() != null) {
                fullPath += "?" + requestUrl.getRawQuery();
            }
            ClientRequest modifiedRequest = ClientRequest.from(request)
                    .url(new URL(toolUrl.getProtocol(), requestUrl.getHost(), requestUrl.getPort(), fullPath)
                            .toURI()).build();
            return next.exchange(modifiedRequest);
        } catch (URISyntaxException | MalformedURLException e) {
            // Thrown synchronously from filter rather than returned as Mono.error.
            throw new IllegalArgumentException(e);
        }
    }
}
