package io.moderne.agent.validators.connectivity;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated HTTP tool must be reachable, unless it sets skipValidateConnectivity.
 */
@Documented
@Constraint(validatedBy = HttpToolConnectionValidator.class)
@Target({ElementType.FIELD, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
public @interface CanConnect {
    String message() default "Unable to connect to the configured tool";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
