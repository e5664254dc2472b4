package io.moderne.agent.scm.gitlab.oauth;

import io.moderne.agent.Agent;
import io.moderne.agent.HttpToolConfiguration;
import io.moderne.agent.scm.config.GitLabConfiguration;
import io.moderne.agent.scm.config.GitLabOauthConfiguration;

import java.net.URI;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpHeaders;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.util.UriComponentsBuilder;

@RequiredArgsConstructor
public class GitLabOauthRequestModifier {
    private final Agent agent;

    /**
     * @param request A {@link ClientRequest}.
     * @return A {@link ClientRequest} which appends {@link GitLabOauthConfiguration#getClientId()} and {@link GitLabOauthConfiguration#getClientSecret()} as query params on a token request to a configured GitLab tool. Other requests to a GitLab tool get their Accept-Encoding header removed; requests to other tools are returned unchanged.
     */
    public ClientRequest addClientIDsToPostBody(ClientRequest request) {
        HttpToolConfiguration tool = agent.findTool(request.url());

        if (!(tool instanceof GitLabConfiguration gitLabConfiguration)) {
            return request;
        }

        // Every GitLab request except the token call loses its Accept-Encoding header; the token
        // call keeps its headers and gets the credentials instead.
        if (!request.url().getPath().contains("/oauth/token")) {
            ClientRequest.Builder updatedRequest = ClientRequest.from(request).headers(h -> h.remove(HttpHeaders.ACCEPT_ENCODING));
            return updatedRequest.build();
        }

        ClientRequest.Builder requestBuilder = ClientRequest.from(request);

        GitLabOauthConfiguration oauth = gitLabConfiguration.getOauth();
        // Credentials go into the query string, appended to any existing params;
        // ClientRequest.from carries the method, headers and body over unchanged.
        URI url = UriComponentsBuilder
                .fromUri(request.url())
                .queryParam("client_id", oauth.getClientId())
                .queryParam("client_secret", oauth.getClientSecret())
                .build()
                .toUri();

        return requestBuilder.url(url).build();
    }
}
