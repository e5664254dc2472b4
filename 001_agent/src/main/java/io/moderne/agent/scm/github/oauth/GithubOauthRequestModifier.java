package io.moderne.agent.scm.github.oauth;

import io.moderne.agent.Agent;
import io.moderne.agent.HttpToolConfiguration;
import io.moderne.agent.scm.config.GithubConfiguration;
import io.moderne.agent.scm.config.GithubOauthConfiguration;

import java.net.URI;

import lombok.RequiredArgsConstructor;

import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.util.UriComponentsBuilder;

@RequiredArgsConstructor
public class GithubOauthRequestModifier {
    private final Agent agent;

    /**
     * @param request A {@link ClientRequest}.
     * @return A {@link ClientRequest} which appends {@link GithubOauthConfiguration#getClientId()} and {@link GithubOauthConfiguration#getClientSecret()} as query params on a request for an access token to a configured GitHub tool; the request is returned unchanged otherwise.
     */
    public ClientRequest addClientIDsToQueryString(ClientRequest request) {
        HttpToolConfiguration tool = agent.findTool(request.url());

        // Unknown hosts and non-GitHub tools pass through untouched, so this can sit on a client
        // shared across tools.
        if (!(tool instanceof GithubConfiguration githubConfiguration)) {
            return request;
        }

        // A substring match, so any path holding this segment matches, including one behind a base
        // path prefix.
        if (!request.url().getPath().contains("/login/oauth/access_token")) {
            return request;
        }

        ClientRequest.Builder requestBuilder = ClientRequest.from(request);

        GithubOauthConfiguration oauth = githubConfiguration.getOauth();
        // queryParam adds to existing values rather than replacing them, so a client_id already in
        // the URL stays and a second one is appended.
        URI url = UriComponentsBuilder
                .fromUri(request.url())
                .queryParam("client_id", oauth.getClientId())
                .queryParam("client_secret", oauth.getClientSecret())
                .build()
                .toUri();

        return requestBuilder.url(url).build();
    }
}
