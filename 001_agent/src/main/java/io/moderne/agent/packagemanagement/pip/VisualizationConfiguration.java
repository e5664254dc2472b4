package io.moderne.agent.packagemanagement.pip;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Scoped way to convey configuration for visualization.
 * Repetition is referenced via JsonIdentityInfo, so we aren't wasting space.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class VisualizationConfiguration {
    /**
     * Boxed and nullable so an unset value stays distinct from an explicit false when serialized.
     */
    @Nullable Boolean useOnlyConfigured;
}
