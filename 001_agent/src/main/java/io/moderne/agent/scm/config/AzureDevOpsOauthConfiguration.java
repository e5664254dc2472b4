/*
 * Holds Azure DevOps service principal credentials; Jakarta validation rejects a null or empty
 * client ID, secret or tenant ID, and Jackson writes repeated references as "@ref" ids.
 */
package io.moderne.agent.scm.config;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import jakarta.validation.constraints.NotEmpty;

import lombok.Data;
import lombok.ToString;

@Data
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class AzureDevOpsOauthConfiguration {
    @NotEmpty(message = "Azure DevOps client ID must be provided")
    String clientId;
    /**
     * Left out of the generated toString so the secret does not appear in logged output.
     */
    @ToString.Exclude
    @NotEmpty(message = "Azure DevOps client secret must be provided")
    String clientSecret;
    @NotEmpty(message = "Azure DevOps tenant ID must be provided")
    String tenantId;
}
