package io.moderne.agent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Administration settings, bound from moderne.agent.admin. The agent carries them in its connect
 * payload and reads none of them itself.
 * It has no properties of its own: the Jackson annotation also lets it be written as {}.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdminConfiguration {
}
