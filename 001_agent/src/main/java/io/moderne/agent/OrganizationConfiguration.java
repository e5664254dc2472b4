package io.moderne.agent;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.validators.url.ValidURL;

import jakarta.validation.constraints.NotNull;

import java.net.URL;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * The organization service, bound from moderne.agent.organization.service.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class OrganizationConfiguration implements HttpToolConfiguration {
    @NotNull(message = "Organization service URL must be provided")
    @ValidURL
    URL url;

    @Nullable ProxyConfig proxy;

    boolean valid;

    boolean skipSsl;

    boolean skipValidateConnectivity;
}
