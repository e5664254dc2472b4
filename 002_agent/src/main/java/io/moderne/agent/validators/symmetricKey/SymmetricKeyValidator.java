/*
 * Validates a symmetric key string: it passes only when LstEncryptor.validate returns without
 * throwing.
 */
package io.moderne.agent.validators.symmetricKey;

import io.moderne.crypto.LstEncryptor;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class SymmetricKeyValidator implements ConstraintValidator<ValidSymmetricKey, String> {

    @SuppressWarnings("DataFlowIssue")
    @Override
    public boolean isValid(String symmetricKey, ConstraintValidatorContext context) {
        try {
            LstEncryptor.validate(symmetricKey);
            return true;
        } catch (Exception e) {
            // Any exception marks the key invalid; the default message is suppressed and replaced
            // with the exception's message plus a pointer to key-generation documentation.
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate(e.getMessage() + "\n\tSymmetric key is invalid. See how to generate a valid key: https://docs.vendor.example/administrator-documentation/agent-configuration#step-2-generate-your-symmetric-key")
                    .addConstraintViolation();
            return false;
        }
    }
}
