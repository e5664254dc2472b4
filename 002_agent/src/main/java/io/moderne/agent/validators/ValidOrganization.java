package io.moderne.agent.validators;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * When an organization service is set it must be reachable, and reposCsv is not checked. Otherwise
 * a reposCsv, if set, must be a reachable http(s) URI, an existing s3 object or a readable,
 * non-empty file.
 */
@Documented
@Constraint(validatedBy = OrganizationSourceValidator.class)
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidOrganization {
    String message() default "Invalid organization configuration";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
