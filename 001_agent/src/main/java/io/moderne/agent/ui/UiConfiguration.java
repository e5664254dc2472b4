package io.moderne.agent.ui;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * UI settings, bound from moderne.agent.ui. The agent carries them in its connect payload and
 * reads none of them itself.
 * It has no properties of its own: the Jackson annotation also lets it be written as {}.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class UiConfiguration {
}
