/*
 * Holds the GitLab OAuth client id and secret, both of which must be non-empty when validated.
 */
package io.moderne.agent.scm.config;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import jakarta.validation.constraints.NotEmpty;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
@Data
@NoArgsConstructor
public class GitLabOauthConfiguration {

    @NotEmpty(message = "GitLab OAuth client id must be provided")
    String clientId;
    /**
     * Because the secret is transient, Lombok also leaves it out of equals and hashCode, not only
     * out of toString.
     */
    @ToString.Exclude
    @NotEmpty(message = "GitLab OAuth client secret must be provided")
    transient String clientSecret;
}
