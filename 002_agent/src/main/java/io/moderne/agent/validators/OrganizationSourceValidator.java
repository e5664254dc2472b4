/*
 * Validates the organization settings as a Jakarta Bean Validation constraint. When an
 * organization service is set, the HTTP tool connectivity check decides the result. Otherwise a
 * reposCsv location is checked in one of three ways: an http/https URL must be reachable, an S3
 * location must name an existing object, and a local path must be a readable, non-empty file.
 * Every failure goes through reportValidationError, which replaces the default violation with a
 * specific message.
 */
package io.moderne.agent.validators;

import io.moderne.agent.HttpToolConfiguration;
import io.moderne.agent.OrganizationSourceConfiguration;
import io.moderne.agent.proxy.OrganizationController;
import io.moderne.agent.validators.connectivity.HttpToolConnectionValidator;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.web.reactive.function.client.WebClient;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3Uri;
import software.amazon.awssdk.services.s3.S3Utilities;

@Slf4j
public class OrganizationSourceValidator implements ConstraintValidator<ValidOrganization, OrganizationSourceConfiguration> {
    @Override
    public boolean isValid(OrganizationSourceConfiguration config, ConstraintValidatorContext context) {
        if (config == null) {
            return true; // service is not configured
        }

        // Logged only, never failing: this warns when a service is configured without reposCsv.
        if (config.getService() != null && config.getReposCsv() == null) {
            log.warn("""
                    You are using an organization service (moderne.agent.organization.service). \
                    While it is valid touse this service to provide user-based access control to organizations \
                    and commit message customization, the usage of the organization service to provide \
                    organization hierarchy or DevCenter config is deprecated.

                    Please use moderne.agent.organization.reposCsv to provide organization hierarchy and \
                    moderne.agent.organization.devCenter
                    to provide DevCenter config.

                    If you don't need user-based access control to organizations or commit \
                    message customization, please also remove
                    variables prefixed with moderne.agent.organization.service.
                    """
            );
        }

        // The service check is final, so a reposCsv set alongside a service is never examined
        // here.
        if (config.getService() != null) {
            return new HttpToolConnectionValidator().isValid(config.getService(), context);
        }

        if (config.getReposCsv() != null) {
            return fileOrUriIsValid(config.getReposCsv(), "moderne.agent.organization.reposCsv", context);
        }

        // Neither service nor reposCsv set is accepted.
        return true;
    }

    /**
     * Routes the location by OrganizationController.isUri: URIs get a network check, and
     * everything else is treated as a filesystem path by fileIsValid. It returns false after
     * recording exactly one violation message.
     */
    private static boolean fileOrUriIsValid(@Nullable String location, String locationArgument, ConstraintValidatorContext context) {
        if (location == null) {
            reportValidationError(context, locationArgument + " cannot be null.");
            return false;

        }

        // catch misconfigured paths
        if (!OrganizationController.isUri(location) && location.contains("://")) {
            // Without this branch a string containing "://" that isUri rejects would fall through
            // to the file check and be reported as an unreadable file, which hides the real
            // problem.
            reportValidationError(
                    context,
                    "%s was invalid: %s is not a valid URI. Only http, https, and s3 are allowed".formatted(
                            locationArgument, location
                    )
            );
            return false;
        }

        if (OrganizationController.isUri(location)) {
            try {
                URI uri = URI.create(location);
                if (!uri.getScheme().equalsIgnoreCase("s3")) {
                    // block() waits for the reactive connectivity result. Because
                    // Boolean.FALSE.equals is used, only an explicit false fails, and a null
                    // result counts as reachable.
                    if (Boolean.FALSE.equals(
                            HttpToolConfiguration.canConnectToUrl(
                                    uri.toURL(),
                                    null,
                                    context,
                                    WebClient.builder()
                            ).block()
                    )) {
                        reportValidationError(
                                context,
                                "%s was invalid: Cannot connect to %s".formatted(
                                        locationArgument,
                                        location
                                )
                        );
                        return false;
                    }

                    return true;

                }

                // The client is closed by try-with-resources after one HEAD request. That request
                // confirms the object exists and is accessible without downloading it.
                try (S3Client s3Client = S3Client.create()) {
                    S3Utilities s3Utilities = s3Client.utilities();
                    S3Uri s3Uri = s3Utilities.parseUri(uri);
                    // If the URI has no bucket or key, Optional.get throws NoSuchElementException.
                    // The catch below reports that the same way as an S3 error.
                    s3Client.headObject(b -> b
                            .bucket(s3Uri.bucket().get())
                            .key(s3Uri.key().get()));

                    return true;
                } catch (Exception e) {
                    reportValidationError(
                            context,
                            "%s was invalid: Cannot connect to %s: %s".formatted(
                                    locationArgument,
                                    location,
                                    e.getMessage()
                            )
                    );
                    return false;
                }
            } catch (MalformedURLException e) {
                reportValidationError(
                        context,
                        "%s was invalid: Could not convert %s to URL: %s".formatted(
                                locationArgument,
                                location,
                                e.getMessage()
                        )
                );
                return false;
            }
        }

        return fileIsValid(location, locationArgument, context);
    }

    /**
     * A missing file and an unreadable file produce the same "not readable" message. An
     * IOException while reading the size is reported that way too.
     */
    private static boolean fileIsValid(@Nullable String filePath, String filePathArgument, ConstraintValidatorContext context) {
        if (filePath == null) {
            reportValidationError(context, filePathArgument + " cannot be null.");
            return false;
        }

        Path path = Paths.get(filePath);
        if (!Files.exists(path)) {
            reportValidationError(
                    context,
                    "File at path %s provided by %s is not readable".formatted(filePath, filePathArgument)
            );
            return false;
        } else if (!Files.isReadable(path)) {
            reportValidationError(
                    context,
                    "File at path %s provided by %s is not readable".formatted(filePath, filePathArgument)
            );
            return false;
        }

        try {
            // A zero-byte file, such as an empty CSV, is rejected even though it exists and is
            // readable.
            if (Files.size(path) == 0) {
                reportValidationError(
                        context,
                        "File at path %s provided by %s is empty".formatted(filePath, filePathArgument)
                );
                return false;
            }
        } catch (IOException e) {
            reportValidationError(
                    context,
                    "File at path %s provided by %s is not readable".formatted(filePath, filePathArgument)
            );
            return false;
        }

        return true;
    }

    /**
     * Suppressing the default violation leaves only the specific message. Each call adds one more
     * violation to the same context.
     */
    private static void reportValidationError(ConstraintValidatorContext context, String message) {
        context.disableDefaultConstraintViolation();

        context
                .buildConstraintViolationWithTemplate(message)
                .addConstraintViolation();
    }
}
