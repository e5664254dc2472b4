/*
 * Answers the RSocket "/agents" route with this agent's own connect payload, flagged as a direct
 * local connection, unless the caller already holds the current eTag.
 */
package io.moderne.agent;

import io.moderne.agent.config.AgentConfiguration;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Controller;

import reactor.core.publisher.Mono;

@AllArgsConstructor
@Controller
public class LocalConnectedAgents implements AgentController {

    /**
     * Random per instance. A caller echoing it back gets an empty Mono, while a new instance
     * yields a new value and so a full reply.
     */
    private final UUID eTag = UUID.randomUUID();

    private final AgentConfiguration agentConfiguration;

    @MessageMapping("/agents")
    public Mono<AllAgents> allAgents(@Payload UUID eTag) {
        return this.eTag.equals(eTag) ? Mono.empty() :
                Mono.just(new AllAgents(this.eTag, List.of(agentConfiguration.toConnectPayload().withDirectLocalConnection(true))));
    }

}
