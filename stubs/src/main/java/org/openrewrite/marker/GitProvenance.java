// Stand-in for the maker's GitProvenance (org.openrewrite.marker), written from its callers.
package org.openrewrite.marker;

import java.util.List;
import java.util.UUID;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * Where source came from in git. Organization and repository names are read from the path of the
 * origin URL: the last segment (without ".git") is the repository and the segments before it the
 * organization.
 */
@Value
public class GitProvenance {
    UUID id;
    String origin;
    String branch;
    String change;
    @Nullable
    String committerName;
    @Nullable
    String committerEmail;
    List<String> committers;

    public String getOrganizationName() {
        String path = originPath();
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    public String getRepositoryName() {
        String path = originPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The origin's path without leading or trailing slashes and without a ".git" suffix. Handles
     * URLs ({@code https://host/org/repo.git}, {@code ssh://git@host:7999/org/repo.git}) and scp-like
     * remotes ({@code git@host:org/repo.git}).
     */
    private String originPath() {
        String path;
        int scheme = origin.indexOf("://");
        if (scheme >= 0) {
            String afterScheme = origin.substring(scheme + 3);
            int slash = afterScheme.indexOf('/');
            path = slash < 0 ? "" : afterScheme.substring(slash).replaceAll("[?#].*$", "");
        } else {
            int colon = origin.indexOf(':');
            path = colon < 0 ? origin : origin.substring(colon + 1);
        }
        path = path.replaceAll("^/+", "").replaceAll("/+$", "");
        if (path.endsWith(".git")) {
            path = path.substring(0, path.length() - 4);
        }
        return path;
    }
}
