/*
 * Describes a GitLab connection: a base URL checked by @ValidURL and @NotNull, OAuth client
 * credentials, an optional proxy and SSH setup, and boolean flags. Lombok generates accessors,
 * equals, hashCode and both constructors. Jackson writes the first occurrence of an instance in
 * full and each repeat as an integer id under "@ref".
 */
package io.moderne.agent.scm.config;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.scm.RepositoryScmType;
import io.moderne.agent.validators.url.ValidURL;

import jakarta.validation.constraints.NotNull;

import java.net.URL;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class GitLabConfiguration implements ScmConfiguration {
	@ValidURL
	@NotNull(message = "GitLab URL must be provided")
	URL url;
	GitLabOauthConfiguration oauth;
	@Nullable
	ProxyConfig proxy;
	boolean valid;
	@Nullable SshConfiguration ssh;
	boolean skipSsl;
	boolean skipValidateConnectivity;

	@Override
	public RepositoryScmType getScmType() {
		return RepositoryScmType.GITLAB;
	}

}
