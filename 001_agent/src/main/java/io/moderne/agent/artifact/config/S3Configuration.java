package io.moderne.agent.artifact.config;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import jakarta.validation.constraints.NotNull;

import java.net.URI;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * An S3 bucket holding LST artifacts. Credentials come from the access key pair when both are
 * set, else from the named profile, else from the default AWS provider chain.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class S3Configuration {
    /**
     * The bucket, e.g. s3://my-bucket.
     */
    @NotNull(message = "S3 bucketUri must be provided")
    URI bucketUri;

    /**
     * Credentials are transient and left out of toString, keeping them out of Java serialization
     * and log output.
     */
    @ToString.Exclude
    transient @Nullable String accessKey;
    @ToString.Exclude
    transient @Nullable String secretKey;

    @Nullable String profile;

    @Nullable String region;

    /**
     * Overrides the S3 endpoint, for S3-compatible stores.
     */
    @Nullable URI endpointUrl;

    boolean skipSsl;
}
