package io.moderne.agent.scm.bitbucket.cloud.oauth;

import io.moderne.agent.Agent;
import io.moderne.agent.HttpToolConfiguration;
import io.moderne.agent.scm.config.BitbucketCloudConfiguration;
import io.moderne.agent.scm.config.BitbucketOauthConfiguration;

import lombok.RequiredArgsConstructor;

import org.springframework.web.reactive.function.client.ClientRequest;

@RequiredArgsConstructor
public class BitbucketCloudOauthRequestModifier {
    private final Agent agent;

    /**
     * @param request A {@link ClientRequest}.
     * @return A {@link ClientRequest} which carries {@link BitbucketOauthConfiguration#getClientId()} and {@link BitbucketOauthConfiguration#getClientSecret()} as basic auth credentials on a request for an access token to the configured Bitbucket Cloud; the request is returned unchanged otherwise.
     */
    public ClientRequest addClientIDsToAuthorizationHeader(ClientRequest request) {
        HttpToolConfiguration tool = agent.findTool(request.url());

        // Unknown hosts and other tools pass through untouched, so this can sit on a client shared
        // across tools.
        if (!(tool instanceof BitbucketCloudConfiguration bitbucketCloudConfiguration)) {
            return request;
        }

        // A substring match, so any path holding this segment matches.
        if (!request.url().getPath().contains("/site/oauth2/access_token")) {
            return request;
        }

        BitbucketOauthConfiguration oauth = bitbucketCloudConfiguration.getOauth();
        // Without OAuth settings there are no client credentials to add.
        if (oauth == null) {
            return request;
        }

        // Bitbucket Cloud takes the client credentials as HTTP basic auth on the token call;
        // setBasicAuth replaces any Authorization header the request already had.
        return ClientRequest.from(request)
                .headers(headers -> headers.setBasicAuth(oauth.getClientId(), oauth.getClientSecret()))
                .build();
    }
}
