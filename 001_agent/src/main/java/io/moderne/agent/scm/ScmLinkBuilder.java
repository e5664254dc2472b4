package io.moderne.agent.scm;

import io.micrometer.core.lang.Nullable;
import io.moderne.RepositoryInput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Data;

@Data
public final class ScmLinkBuilder {

    public static String build(RepositoryInput repository, RepositoryScmType scmType, @Nullable String sourceFilePath, @Nullable String lineNumber) {
        String url = createBaseScmLink(repository, scmType);

        if (scmType.equals(RepositoryScmType.GITHUB)) {
            url = createPath(url, "blob", repository.getBranch(), sourceFilePath);
            if (sourceFilePath != null && lineNumber != null) {
                url += "#L" + lineNumber;
            }
        } else if (scmType.equals(RepositoryScmType.BITBUCKET)) {
            url = createPath(url, "browse", sourceFilePath);
            // Bitbucket carries the branch as refs/heads/<branch> in an at query parameter, so the
            // line anchor follows the query string.
            String atParam = "refs/heads/" + repository.getBranch();
            url += "?at=" + atParam;
            if (sourceFilePath != null && lineNumber != null) {
                url += "#L" + lineNumber;
            }
        } else if (scmType.equals(RepositoryScmType.BITBUCKET_CLOUD)) {
            url = createPath(url, "branch", repository.getBranch(), sourceFilePath);
            if (sourceFilePath != null && lineNumber != null) {
                url += "#lines-" + lineNumber;
            }
        } else if (scmType.equals(RepositoryScmType.GITLAB)) {
            // GitLab uses blob when a file is given and tree otherwise, after the - separator
            // segment.
            url = createPath(url, "-", sourceFilePath != null ? "blob" : "tree", repository.getBranch(), sourceFilePath);
            if (sourceFilePath != null && lineNumber != null) {
                url += "#L" + lineNumber;
            }
        }
        // AZURE_DEVOPS matches no branch above, so it gets the base link only.
        return "https://" + url;
    }

    /**
     * Joins url and the non-null, non-empty parts with /, so a null branch or file drops that
     * segment instead of printing null.
     */
    private static String createPath(String url, String... parts) {
        List<String> pathParts = new ArrayList<>();
        pathParts.add(url);
        for (String part : parts) {
            if (part != null && !part.isEmpty()) {
                pathParts.add(part);
            }
        }
        return String.join("/", pathParts);
    }

    private static String createBaseScmLink(RepositoryInput repository, RepositoryScmType scmType) {
        if (scmType.equals(RepositoryScmType.BITBUCKET)) {
            //Bitbucket has it's own separate concept of project which is different from repository.
            //So, for bitbucket urls repository path has projectKey inserted, like: <host>/projects/<projectKey>/repos/<repoName>
            OrganizationAndName organizationAndName = extractOrganizationAndNameFromPath(repository.getPath());
            return repository.getOrigin() + "/projects/" + organizationAndName.organization() + "/repos/" + organizationAndName.name();
        }
        return repository.getOrigin() + "/" + repository.getPath();
    }

    private static OrganizationAndName extractOrganizationAndNameFromPath(String path) {
        // A path without / becomes the organization with an empty name, giving a link that ends in
        // /repos/.
        if (!path.contains("/")) {
            return new OrganizationAndName(path, "");
        }
        String[] pathParts = path.split("/");
        // Everything but the last segment is the organization, e.g. a/b/repo gives organization
        // a/b and name repo.
        String organization = String.join("/", Arrays.copyOf(pathParts, pathParts.length - 1));
        String name = pathParts[pathParts.length - 1];
        return new OrganizationAndName(organization, name);
    }

    private record OrganizationAndName(String organization, String name) {
    }
}
