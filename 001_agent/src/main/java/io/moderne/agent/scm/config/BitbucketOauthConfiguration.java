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
public class BitbucketOauthConfiguration {

    @NotEmpty(message = "Bitbucket OAuth client id must be provided")
    String clientId;
    /**
     * Transient and excluded from toString, so the secret is skipped by Java serialization and
     * stays out of logs.
     */
    @ToString.Exclude
    @NotEmpty(message = "Bitbucket OAuth client secret must be provided")
    transient String clientSecret;
}
