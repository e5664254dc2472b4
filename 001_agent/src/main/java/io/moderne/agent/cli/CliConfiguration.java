package io.moderne.agent.cli;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * CLI settings, bound from moderne.agent.cli. The agent carries them in its connect payload and
 * reads none of them itself.
 * It has no properties of its own: the Jackson annotation also lets it be written as {}.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CliConfiguration {
}
