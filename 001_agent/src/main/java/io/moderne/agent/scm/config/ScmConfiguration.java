/*
 * Common contract for SCM settings: each names its SCM type, and SSH is used exactly when SSH
 * settings are present.
 */
package io.moderne.agent.scm.config;

import io.moderne.agent.HttpToolConfiguration;
import io.moderne.agent.scm.RepositoryScmType;

import org.jspecify.annotations.Nullable;

public interface ScmConfiguration extends HttpToolConfiguration {

	RepositoryScmType getScmType();

	@Nullable
	SshConfiguration getSsh();

	default boolean useSsh() {
		return getSsh() != null;
	}
}
