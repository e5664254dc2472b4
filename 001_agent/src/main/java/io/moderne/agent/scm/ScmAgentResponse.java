/*
 * Immutable holder of an optional SCM value and an optional API exception type name.
 */
package io.moderne.agent.scm;

import lombok.Value;

import org.jspecify.annotations.Nullable;

@Value
public class ScmAgentResponse<T> {
    @Nullable T value;
    @Nullable String scmApiExceptionType;
}
