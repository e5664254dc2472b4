// Stand-in for the maker's GitRemote (org.openrewrite), written from its callers: only the Service kinds.
package org.openrewrite;

public final class GitRemote {

    private GitRemote() {
    }

    /**
     * The kinds of git hosting service a remote can belong to.
     */
    public enum Service {
        GitHub,
        Bitbucket,
        BitbucketCloud,
        GitLab,
        AzureDevOps
    }
}
