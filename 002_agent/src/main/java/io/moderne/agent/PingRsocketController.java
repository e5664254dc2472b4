/*
 * Answers the RSocket "/ping" route with true whenever the agent is up.
 */
package io.moderne.agent;

import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.stereotype.Controller;

@Controller
public class PingRsocketController implements AgentController {
    @MessageMapping("/ping")
    boolean ping() {
        return true;
    }
}
