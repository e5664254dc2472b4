/*
 * Binds the symmetric key setting with Lombok-generated accessors. Bean validation rejects an
 * empty or null key, and also any value failing the custom symmetric-key constraint.
 */
package io.moderne.agent.config;

import io.moderne.agent.validators.symmetricKey.ValidSymmetricKey;

import jakarta.validation.constraints.NotEmpty;

import lombok.Data;

@Data
public class CryptoConfiguration {

    @NotEmpty(message = "moderne.agent.crypto.symmetricKey is required. See how to generate a valid key: https://docs.vendor.example/agent/configuration/#step-1-generate-your-symmetric-key")
    @ValidSymmetricKey
    private String symmetricKey;
}
