/*
 * Lists the five supported SCM services. Each maps one-to-one onto the OpenRewrite
 * GitRemote.Service value that toGitRemoteService returns, for use wherever remote parsing needs a
 * service.
 */
package io.moderne.agent.scm;

import org.openrewrite.GitRemote;

public enum RepositoryScmType {
    GITHUB(GitRemote.Service.GitHub),
    BITBUCKET(GitRemote.Service.Bitbucket),
    BITBUCKET_CLOUD(GitRemote.Service.BitbucketCloud),
    GITLAB(GitRemote.Service.GitLab),
    AZURE_DEVOPS(GitRemote.Service.AzureDevOps);

    private final GitRemote.Service gitRemoteService;

    RepositoryScmType(GitRemote.Service gitRemoteService) {
        this.gitRemoteService = gitRemoteService;
    }

    public GitRemote.Service toGitRemoteService() {
        return this.gitRemoteService;
    }
}
