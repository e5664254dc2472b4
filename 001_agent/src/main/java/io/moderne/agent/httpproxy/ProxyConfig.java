package io.moderne.agent.httpproxy;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An HTTP proxy through which a tool is reached.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ProxyConfig {
    String host;
    Integer port;
}
