package io.moderne.agent.validators;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The organization service must be reachable, and a reposCsv file or URI must exist and not be empty.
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
