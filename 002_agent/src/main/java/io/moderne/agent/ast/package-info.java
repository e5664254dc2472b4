/**
 * Makes parameters and return values in this package non-null by default.
 */
@NonNullApi
package io.moderne.agent.ast;

import org.springframework.lang.NonNullApi;
