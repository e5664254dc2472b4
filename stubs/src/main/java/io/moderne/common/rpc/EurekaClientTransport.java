// Stand-in for the maker's EurekaClientTransport (io.moderne.common.rpc), written from its callers.
package io.moderne.common.rpc;

import com.netflix.appinfo.InstanceInfo;

import io.moderne.common.ModerneMicroservice;
import io.rsocket.DuplexConnection;
import io.rsocket.transport.ClientTransport;
import io.rsocket.transport.netty.client.TcpClientTransport;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.netflix.eureka.EurekaDiscoveryClient;
import org.springframework.cloud.netflix.eureka.EurekaServiceInstance;

import reactor.core.publisher.Mono;

/**
 * Connects over TCP to an UP instance of a service registered in Eureka. The instance is chosen
 * on every connect, so reconnects follow the registry.
 */
public class EurekaClientTransport implements ClientTransport {
    /**
     * Instance metadata naming the RSocket TCP port; without it the registered port is used.
     */
    public static final String RSOCKET_PORT_METADATA = "rsocket-port";

    private final EurekaDiscoveryClient eurekaClient;
    private final ModerneMicroservice service;

    public EurekaClientTransport(EurekaDiscoveryClient eurekaClient, ModerneMicroservice service) {
        this.eurekaClient = eurekaClient;
        this.service = service;
    }

    @Override
    public Mono<DuplexConnection> connect() {
        return Mono.defer(() -> {
            List<ServiceInstance> up = eurekaClient.getInstances(service.getServiceId()).stream()
                    .filter(i -> !(i instanceof EurekaServiceInstance e) ||
                                 e.getInstanceInfo().getStatus() == InstanceInfo.InstanceStatus.UP)
                    .toList();
            if (up.isEmpty()) {
                return Mono.error(new IllegalStateException("No instance of " + service.getServiceId() + " is UP in Eureka"));
            }
            ServiceInstance instance = up.get(ThreadLocalRandom.current().nextInt(up.size()));
            return TcpClientTransport.create(instance.getHost(), rsocketPort(instance)).connect();
        });
    }

    private static int rsocketPort(ServiceInstance instance) {
        String port = instance.getMetadata() == null ? null : instance.getMetadata().get(RSOCKET_PORT_METADATA);
        if (port == null || port.isBlank()) {
            return instance.getPort();
        }
        try {
            return Integer.parseInt(port.trim());
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Instance " + instance.getInstanceId() + " has a non-numeric " +
                                            RSOCKET_PORT_METADATA + " metadata value: " + port, e);
        }
    }
}
