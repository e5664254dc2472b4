/*
 * Describes a GitHub connection with the same URL, OAuth, proxy, SSH and flag settings as GitLab,
 * plus an optional list of allowed organizations. Lombok generates accessors and constructors, but
 * the hand-written getter below takes the place of the generated one. Jackson writes repeated
 * instances as integer ids under "@ref".
 */
package io.moderne.agent.scm.config;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.scm.RepositoryScmType;
import io.moderne.agent.validators.url.ValidURL;

import jakarta.validation.constraints.NotNull;

import java.net.URL;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class GithubConfiguration implements ScmConfiguration {
	@ValidURL
	@NotNull(message = "GitHub URL must be provided")
	URL url;
	GithubOauthConfiguration oauth;
	@Nullable ProxyConfig proxy;
	boolean valid;
	boolean skipSsl;
	@Nullable List<String> allowableOrganizations;
	@Nullable SshConfiguration ssh;
	boolean skipValidateConnectivity;

	/**
	 * Returns an empty list when the field is unset, so callers can iterate without a null check.
	 * A list that was set, even an empty one, is returned as it is.
	 */
	public List<String> getAllowableOrganizations() {
		return allowableOrganizations == null ? Collections.emptyList() : allowableOrganizations;
	}

	@Override
	public RepositoryScmType getScmType() {
		return RepositoryScmType.GITHUB;
	}

}
