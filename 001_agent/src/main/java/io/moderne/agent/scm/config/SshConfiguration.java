/*
 * Immutable SSH credentials. The key material is transient and hidden from toString, so equality
 * rests only on user and the effective port.
 */
package io.moderne.agent.scm.config;

import jakarta.validation.constraints.NotEmpty;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;

import org.jspecify.annotations.Nullable;

@Value
@AllArgsConstructor
public class SshConfiguration {

    @ToString.Exclude
    @NotEmpty(message = "SSH private key must be provided")
    transient String privateKey;

    @ToString.Exclude
    transient @Nullable String passphrase;

    @ToString.Exclude
    transient @Nullable String sshFileName;

    String user;

    @EqualsAndHashCode.Exclude
    @Nullable Integer port;

    /**
     * Equality uses this getter, not the field, so a null port and an explicit 7999 compare equal.
     */
    @EqualsAndHashCode.Include
    public int getPort() {
        if (port == null) {
            return 7999;
        }
        return port;
    }
}
