/*
 * Checks that Spring Boot auto-configuration leaves out AgentRouter when the moderne.environment
 * system property is unset, and that with it set to dev the router finds its agent through a
 * Eureka registry. The fields start a LocalResponder on a free port and a small HTTP registry that
 * lists one instance carrying that responder's RSocket port. They also build a context runner
 * aimed at that registry. close() clears the property and stops both servers after each test.
 */
package io.moderne.agent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.*;

import static org.assertj.core.api.Assertions.assertThat;

class AgentRouterAutoConfigurationTest {
    /**
     * The responder answers /agents with this one agent, and its nickname is what the test checks.
     */
    LocalResponder agent = new LocalResponder(List.of(Agent.builder().id(UUID.randomUUID()).nickname("eureka-listed").build()));
    /**
     * Field initializers run in order, so the responder is bound and its port known before the
     * registry is built.
     */
    HttpServer eureka = eureka(agent.port());
    /**
     * Turning registration off keeps the context from posting itself to the registry, and
     * defaultZone points at the registry's ephemeral port.
     */
    ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(Service.class)
            .withPropertyValues("spring.application.name=service", "eureka.client.register-with-eureka=false",
                    "eureka.client.service-url.defaultZone=http://127.0.0.1:" + eureka.getAddress().getPort() + "/eureka/");

    @Configuration
    @EnableAutoConfiguration
    static class Service {
        @Bean
        ObjectMapper cborMapper() {
            // The context's CBOR mapper is the responder's own, so both ends encode alike.
            return LocalResponder.CBOR;
        }
    }

    // a registry listing one UP moderne-agent, its RSocket port in its metadata
    static HttpServer eureka(int rsocketPort) {
        try {
            // Port 0 binds a free ephemeral port on loopback.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // One UP instance of moderne-agent whose metadata entry rsocket-port carries the
            // responder's port.
            byte[] apps = ("{\"applications\":{\"application\":[{\"name\":\"MODERNE-AGENT\",\"instance\":[{\"hostName\":\"127.0.0.1\"," +
                           "\"app\":\"MODERNE-AGENT\",\"vipAddress\":\"moderne-agent\",\"status\":\"UP\",\"port\":{\"$\":1}," +
                           "\"dataCenterInfo\":{\"@class\":\"com.netflix.appinfo.InstanceInfo$DefaultDataCenterInfo\",\"name\":\"MyOwn\"}," +
                           "\"metadata\":{\"rsocket-port\":\"" + rsocketPort + "\"}}]}]}}").getBytes();
            // HttpServer contexts match by path prefix, so every request under /eureka/apps/ gets
            // this same fixed body.
            server.createContext("/eureka/apps/", exchange -> {
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, apps.length);
                exchange.getResponseBody().write(apps);
                exchange.close();
            });
            server.start();
            return server;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @AfterEach
    void close() {
        // Clearing the property keeps it from leaking into later tests in the same JVM.
        System.clearProperty("moderne.environment");
        eureka.stop(0);
        agent.server.dispose();
    }

    @Test
    void reachesTheAgentEurekaListsOutsideTheIndependentEnvironment() {
        // Runs before the property is set.
        runner.run(context -> assertThat(context).doesNotHaveBean(AgentRouter.class));

        System.setProperty("moderne.environment", "dev");
        // A fresh context from the same runner, now with the property set.
        runner.run(context -> assertThat(context.getBean(AgentRouter.class).allAgents().block())
                .extracting(Agent::getNickname).containsExactly("eureka-listed"));
    }
}
