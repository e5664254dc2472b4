package io.moderne.agent;

/**
 * Marker interfaces for RSocket controllers
 * called from the {@link io.moderne.agent.ApiGatewayRsocketClient}
 */
public interface AgentController {
}
