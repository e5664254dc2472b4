package io.moderne.agent.validators.url;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The URL's host must resolve and the URL must not end with a slash. Null passes.
 */
@Documented
@Constraint(validatedBy = URLValidator.class)
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidURL {
    String message() default "URL host cannot be resolved.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
