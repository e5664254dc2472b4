/*
 * Spring wiring for the tags added to the agent's metrics and for the API gateway connection,
 * which is created only when its properties are set.
 */
package io.moderne.agent;

import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.config.MeterFilter;
import io.moderne.agent.config.AgentConfiguration;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.rsocket.RSocketRequester;
import org.springframework.messaging.rsocket.RSocketStrategies;

@Configuration
public class ApiGatewayRsocketConfiguration {
    @Bean
    MeterFilter agentTags(AgentConfiguration agentConfiguration) {
        // Adds these tags to every meter. The id and nickname come from the configuration, and
        // every other tag has the fixed value agent. A null id throws here, because toString is
        // called on it.
        return MeterFilter.commonTags(Tags.of(
                "id", agentConfiguration.getId().toString(),
                "application", "agent",
                "account", "agent",
                "instance.name", "agent",
                "instance.display.name", agentConfiguration.getNickname(),
                "region", "agent",
                "zone", "agent",
                "cluster", "agent",
                "stack", "agent",
                "detail", "agent",
                "server.group", "agent",
                "sequence", "agent"
        ));
    }
    
    /**
     * Created only when both moderne.agent.token and moderne.agent.api-gateway-rsocket-uri are
     * present and not false; otherwise no gateway client exists. Constructing the client starts
     * the connection immediately.
     */
    @Bean
    @ConditionalOnProperty({"moderne.agent.token", "moderne.agent.api-gateway-rsocket-uri"})
    ApiGatewayRsocketClient apiGatewayRsocketClient(AgentConfiguration agentConfiguration,
                                                    RSocketRequester.Builder rsocketRequesterBuilder,
                                                    RSocketStrategies strategies,
                                                    List<AgentController> agentControllers) {
        return new ApiGatewayRsocketClient(agentConfiguration, rsocketRequesterBuilder, strategies, agentControllers);
    }
}
