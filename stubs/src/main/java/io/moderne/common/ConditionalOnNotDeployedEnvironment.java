// Stand-in for the maker's ConditionalOnNotDeployedEnvironment (io.moderne.common), written from its callers.
package io.moderne.common;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

/**
 * Registers the annotated configuration or bean only when {@link DeployedEnvironment#whereAmI()}
 * is not {@link #value()}.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Conditional(OnNotDeployedEnvironmentCondition.class)
public @interface ConditionalOnNotDeployedEnvironment {
    DeployedEnvironment value();
}
