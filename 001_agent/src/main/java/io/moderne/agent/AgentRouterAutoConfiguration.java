/*
 * Spring Boot auto-configuration that builds the AgentRouter bean, skipped in the Independent
 * deployed environment. It creates an RSocket requester whose transport is chosen from Eureka: an
 * API gateway instance that is UP comes first, then, outside prod, an UP agent instance, and
 * otherwise a gateway transport that waits for the gateway to appear. Both the connector and a
 * close-watching subscription reconnect using the same backoff spec, which is labelled with a
 * reason.
 */
package io.moderne.agent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.netflix.appinfo.InstanceInfo;

import io.micrometer.core.instrument.Metrics;
import io.moderne.common.ConditionalOnNotDeployedEnvironment;
import io.moderne.common.DeployedEnvironment;
import io.moderne.common.ModerneMicroservice;
import io.moderne.common.rpc.EurekaClientTransport;
import io.rsocket.RSocket;
import io.rsocket.transport.ClientTransport;

import java.time.Duration;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.netflix.eureka.EurekaDiscoveryClient;
import org.springframework.cloud.netflix.eureka.EurekaServiceInstance;
import org.springframework.context.annotation.Bean;
import org.springframework.messaging.rsocket.RSocketRequester;

import reactor.util.retry.Retry;
import reactor.util.retry.RetryBackoffSpec;

@AutoConfiguration
@ConditionalOnClass(DeployedEnvironment.class)
@ConditionalOnNotDeployedEnvironment(DeployedEnvironment.Independent)
public class AgentRouterAutoConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(AgentRouterAutoConfiguration.class);

    @Bean
    public AgentRouter agentRouter(EurekaDiscoveryClient eurekaClient,
                                   RSocketRequester.Builder rsocketRequesterBuilder,
                                   @Qualifier("cborMapper") ObjectMapper cborMapper) {
        // Backs off starting at 10 seconds with effectively unlimited attempts. In prod every
        // failure is retried. Elsewhere a failure is retried only while Eureka lists an UP gateway
        // or agent, and otherwise the error ends the retry. The reason string tags both the log
        // line and the retry counter.
        Function<String, RetryBackoffSpec> reconnectSpec =
                reason -> Retry.backoff(Long.MAX_VALUE, Duration.ofSeconds(10))
                        .filter(t -> DeployedEnvironment.whereAmI().isProd() || getAgentTransport(eurekaClient) != null || getApiGatewayTransport(eurekaClient) != null)
                        .doBeforeRetry(retrySignal -> {
                            logger.info("Reconnecting to agent due to retrySignal {}: {}", reason, retrySignal);
                            Metrics.counter("moderne.agent.connect.retry", "exception", retrySignal.failure().getClass().getSimpleName(), "outcome.reason", reason)
                                    .increment();
                        })
                ;

        // Frames larger than 16 * 1024 = 16384 bytes are split into fragments.
        RSocketRequester requester = rsocketRequesterBuilder
                // Fragment RSocket frames at 16k
                .rsocketConnector(c -> c.fragment(16 * 1024)
                        .reconnect(reconnectSpec.apply("connector-close"))
                )
                .transport(agentClientTransport(eurekaClient));

        // source() emits the current RSocket and onClose completes when that connection closes.
        // repeat then subscribes again for the next connection, and retryWhen covers errors. The
        // subscription is held for the whole lifetime of the application.
        requester.rsocketClient()
                .source()
                .flatMap(RSocket::onClose)
                .repeat()
                .retryWhen(reconnectSpec.apply("client-close"))
                .subscribe();

        return new AgentRouter(requester, cborMapper);
    }

    /**
     * Eureka is checked in priority order: a gateway that is UP, then an agent that is UP (outside
     * prod only), then a gateway transport as a fallback.
     */
    private ClientTransport agentClientTransport(EurekaDiscoveryClient eurekaClient) {
        ClientTransport clientTransport = getApiGatewayTransport(eurekaClient);
        if (clientTransport != null) {
            return clientTransport;
        }

        clientTransport = getAgentTransport(eurekaClient);
        if (clientTransport != null) {
            return clientTransport;
        }

        //Moderne API Gateway not reachable in Eureka.  Setting RSocket client to point at Moderne API Gateway so reconnection logic kicks-in when available
        return new EurekaClientTransport(eurekaClient, ModerneMicroservice.ModerneApiGateway);
    }

    /**
     * Only outside prod are "moderne-agent" instances considered. Each instance is cast to
     * EurekaServiceInstance to read its status.
     */
    private @Nullable ClientTransport getAgentTransport(EurekaDiscoveryClient eurekaClient) {
        if (DeployedEnvironment.whereAmI().isNotProd()) {
            for (ServiceInstance instance : eurekaClient.getInstances("moderne-agent")) {
                if (((EurekaServiceInstance) instance).getInstanceInfo().getStatus() == InstanceInfo.InstanceStatus.UP) {
                    return new EurekaClientTransport(eurekaClient, ModerneMicroservice.ModerneAgent);
                }
            }
        }
        return null;
    }

    /**
     * Checked in every environment. The first instance with status UP selects a gateway transport.
     */
    private @Nullable ClientTransport getApiGatewayTransport(EurekaDiscoveryClient eurekaClient) {
        for (ServiceInstance instance : eurekaClient.getInstances("moderne-api-gateway")) {
            if (((EurekaServiceInstance) instance).getInstanceInfo().getStatus() == InstanceInfo.InstanceStatus.UP) {
                return new EurekaClientTransport(eurekaClient, ModerneMicroservice.ModerneApiGateway);
            }
        }
        return null;
    }
}
