package io.moderne.agent.validators.symmetricKey;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Constraint(validatedBy = SymmetricKeyValidator.class)
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidSymmetricKey {
    String message() default "Symmetric key is invalid";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
