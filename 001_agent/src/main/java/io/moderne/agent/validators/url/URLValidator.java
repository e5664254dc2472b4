/*
 * Validates URL fields marked ValidURL: null passes, URLs rejected by
 * HttpToolConfiguration.validateUrl fail, and URLs ending in a slash fail with their own message.
 */
package io.moderne.agent.validators.url;

import io.moderne.agent.HttpToolConfiguration;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.net.URL;

public class URLValidator implements ConstraintValidator<ValidURL, URL> {
    @Override
    public boolean isValid(URL value, ConstraintValidatorContext context) {
        if(value == null ) {
            return true;
        }

        if(!HttpToolConfiguration.validateUrl(value)) {
            return false;
        }

        if(value.toString().endsWith("/")) {
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate("URL should not end with a slash.")
                    .addConstraintViolation();

            return false;
        }

        return true;
    }
}
