/**
 * Makes parameters and return values in this package non-null by default for Spring's null-safety
 * checks.
 */
@NonNullApi
package io.moderne.agent.ast.maven;

import org.springframework.lang.NonNullApi;
