/*
 * Exercises AgentRouter against a LocalResponder. It covers selecting agents by tool origin,
 * sending calls straight to a direct-local agent or through gateway routes for other agents,
 * caching the agent list with an eTag, and taking the first value across agents. Each test gets
 * its own responder and router from the fields, and close() disposes both.
 */
package io.moderne.agent;

import io.moderne.agent.exception.NoAgentsException;
import io.moderne.agent.internal.SshURLStreamHandlerProvider;
import io.moderne.agent.scm.config.BitbucketConfiguration;
import io.moderne.agent.scm.config.GithubConfiguration;

import java.net.URL;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import reactor.core.publisher.*;

import static io.moderne.agent.AgentHttpSenderTest.tool;
import static org.assertj.core.api.Assertions.*;

class AgentRouterTest {
    static {
        // as Application.main and the example do: a Bitbucket Server tool lists an ssh:// URL
        URL.setURLStreamHandlerFactory(new SshURLStreamHandlerProvider());
    }

    /**
     * A direct-local agent's calls go to the responder under the bare route.
     */
    Agent local = Agent.builder().id(UUID.randomUUID()).directLocalConnection(true).build();
    /**
     * Only this agent has tools, a GitHub one and a Bitbucket one; tool() comes from
     * AgentHttpSenderTest.
     */
    Agent remote = Agent.builder().id(UUID.randomUUID()).githubConfigurations(List.of(tool(new GithubConfiguration(), "https://github.com")))
            .bitbucketConfigurations(List.of(tool(new BitbucketConfiguration(), "https://bitbucket.example.com"))).build();
    LocalResponder responder = new LocalResponder(List.of(local, remote));
    AgentRouter router = responder.router();

    @AfterEach
    void close() {
        // The router is disposed before the server it is connected to.
        router.dispose();
        responder.server.dispose();
    }

    List<String> flux(Agent agent, Object data) {
        return router.retrieveFlux(agent, "/hellos", data, String.class).collectList().block();
    }

    @Test
    void selectsAgentsAndUsesDirectOrGatewayRoutes() {
        assertThat(router.allAgents().block()).extracting(Agent::getId).containsExactlyInAnyOrder(local.getId(), remote.getId());
        // Only the remote agent has a tool for github.com, so single() gets exactly one agent.
        Agent found = router.agentsForOrigin("https://github.com/openrewrite/rewrite").single().block();
        assertThat(found.getId()).isEqualTo(remote.getId());
        // The Bitbucket tool, given as https, also matches an ssh clone URL on port 7999.
        assertThat(found.findTool("ssh://bitbucket.example.com:7999/p/r.git")).isNotNull();
        assertThat(router.apiOriginForOrigin("github.com/openrewrite").block()).isEqualTo("github.com");
        // No agent has a tool for gitlab.com, so the lookup fails instead of completing empty.
        assertThatThrownBy(() -> router.agentsForOrigin("https://gitlab.com/x").blockLast()).isInstanceOf(NoAgentsException.class);

        Agent directLocal = router.agents(Agent::isDirectLocalConnection).single().block();
        String id = remote.getId().toString();
        // Direct routes reach hello() and hellos() as they are.
        assertThat(router.retrieveMono(directLocal, "/hello", null, String.class).block()).isEqualTo("direct");
        assertThat(flux(directLocal, "d")).containsExactly("direct", "d");
        // For a gateway agent, the route is prefixed by the interaction type and the agent id. For
        // example, /hello with no data becomes /requestResponse/<id>/hello, and with data becomes
        // /requestResponsePayload/<id>/hello.
        assertThat(router.retrieveMono(found, "/hello", null, String.class).block()).isEqualTo("requestResponse " + id);
        assertThat(router.retrieveMono(found, "/hello", "d", String.class).block()).isEqualTo("requestResponsePayload d");
        assertThat(flux(found, null)).containsExactly("requestStream", id);
        assertThat(flux(found, "d")).containsExactly("requestStreamPayload", "d");
        // A Flux as data makes a channel, and the responder echoes it after its marker.
        assertThat(flux(found, Flux.just("a", "b"))).containsExactly("requestChannel", "a", "b");
    }

    @Test
    void agentListIsCachedAndRefreshedWithItsETag() throws InterruptedException {
        List<Agent> first = router.allAgents().block();
        // The second call within the cache window returns the same list instance without asking
        // the responder again.
        assertThat(router.allAgents().block()).isSameAs(first);
        // The first request sends an eTag other than the responder's, so the full list comes back.
        assertThat(responder.sentETags).hasSize(1).doesNotContain(responder.eTag);

        // Sleeps past the ten-second cache so the next call asks again.
        Thread.sleep(10_500); // the list is cached for ten seconds
        // the agent answers nothing for a known eTag, and the list is kept
        assertThat(router.allAgents().block()).hasSize(2);
        // The second request sends back the eTag it received, so the responder replies with
        // nothing and the router keeps the old two-agent list.
        assertThat(responder.sentETags).hasSize(2).endsWith(responder.eTag);
    }

    @Test
    void firstValueTakesTheFirstAgentWithAValue() {
        // The error and the empty Mono are skipped, "x" is the first value, and "y" is never used.
        assertThat(AgentRouter.firstValue(Flux.just(Mono.<String>error(new IllegalStateException()), Mono.empty(), Mono.just("x"), Mono.just("y"))).block())
                .isEqualTo("x");
        // When no source yields a value, the last error is what surfaces.
        assertThatThrownBy(() -> AgentRouter.firstValue(Flux.just(Mono.empty(), Mono.<String>error(new IllegalStateException("last")))).block())
                .hasMessage("last");
        // The failing Flux is passed over, and the first one that emits is returned whole.
        assertThat(AgentRouter.firstValues(Flux.just(Flux.<String>error(new IllegalStateException()), Flux.just("a", "b"))).block().collectList().block())
                .containsExactly("a", "b");
    }
}
