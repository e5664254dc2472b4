package io.moderne.agent;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.UUID;

import lombok.Value;

/**
 * Answer to /agents: the connected agents and the eTag to send with the next request.
 */
@Value
public class AllAgents {
    /**
     * Named explicitly so the getter (getETag) and the constructor agree on "eTag".
     */
    @JsonProperty("eTag")
    UUID eTag;

    List<Agent> agents;
}
