/**
 * Makes unannotated types in this package non-null by default for both JSpecify and Spring.
 */
@NullMarked
@NonNullApi
package io.moderne.agent.scm.config;

import org.jspecify.annotations.NullMarked;
import org.springframework.lang.NonNullApi;
