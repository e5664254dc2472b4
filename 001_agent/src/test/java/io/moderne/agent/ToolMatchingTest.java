/*
 * Checks how Agent picks the tool configuration for a URL, which SCM type a URL maps to, and how
 * tool URLs are described and validated. It also checks the browse links ScmLinkBuilder forms for
 * each SCM type. The fixture agent holds five tools of different kinds whose URLs overlap, such as
 * a GitHub tool for github.com and a generic tool under github.com/openrewrite.
 */
package io.moderne.agent;

import io.moderne.RepositoryInput;
import io.moderne.agent.artifact.config.MavenConfiguration;
import io.moderne.agent.httptools.GenericHttpToolConfiguration;
import io.moderne.agent.scm.RepositoryScmType;
import io.moderne.agent.scm.ScmLinkBuilder;
import io.moderne.agent.scm.config.*;

import jakarta.validation.*;

import java.net.*;
import java.util.List;

import org.junit.jupiter.api.Test;

import static io.moderne.agent.AgentHttpSenderTest.tool;
import static io.moderne.agent.scm.RepositoryScmType.*;
import static org.assertj.core.api.Assertions.*;

class ToolMatchingTest {
    static {
        // URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error after
        // that, so the Error is caught when another test set it first.
        try { // as the agent program does, so Bitbucket can build its ssh clone URL
            // Returning null for other protocols leaves the JDK's own handlers in place. The ssh
            // handler only lets such URLs be parsed and never opens a connection.
            URL.setURLStreamHandlerFactory(p -> !p.equals("ssh") ? null : new URLStreamHandler() {
                protected URLConnection openConnection(URL u) {
                    throw new UnsupportedOperationException();
                }
            });
        } catch (Error alreadySet) {
        }
    }

    GithubConfiguration github = tool(new GithubConfiguration(), "https://github.com");
    GenericHttpToolConfiguration openrewrite = tool(new GenericHttpToolConfiguration(), "https://github.com/openrewrite");
    BitbucketConfiguration bitbucket = tool(new BitbucketConfiguration(), "https://bb.test/context");
    GitLabConfiguration gitlab = tool(new GitLabConfiguration(), "http://gl.test:8080");
    MavenConfiguration maven = tool(new MavenConfiguration(), "https://repo.test:443/maven2/");
    Agent agent = Agent.builder().githubConfigurations(List.of(github)).genericHttpToolConfigurations(List.of(openrewrite))
            .bitbucketConfigurations(List.of(bitbucket)).gitLabConfigurations(List.of(gitlab)).mavenConfigurations(List.of(maven)).build();

    @Test
    void findsTheMostSpecificTool() {
        // Both the GitHub and the openrewrite tool cover this URL, and the longer, more specific
        // one wins.
        assertThat(agent.findTool("https://github.com/openrewrite/rewrite")).isSameAs(openrewrite);
        assertThat(agent.findTool("github.com/openrewrite")).isSameAs(openrewrite);
        // The api. host of GitHub still maps to the GitHub tool.
        assertThat(agent.findTool("https://api.github.com/repos")).isSameAs(github);
        // A doubled slash in the path and the explicit default port 443 still match the Maven
        // tool.
        assertThat(agent.findTool("https://repo.test//maven2/org/x.pom")).isSameAs(maven);
        // A host that merely ends in github.com does not match.
        assertThat(agent.hasTool("https://badgithub.com/x")).isFalse();
        // A port other than the tool's does not match.
        assertThat(agent.hasTool("https://github.com:8443/x")).isFalse();

        assertThat(agent.getRepositoryScmType("https://github.com/x")).isEqualTo(GITHUB);
        // An ssh URL on port 7999 maps to the Bitbucket tool configured over https.
        assertThat(agent.getRepositoryScmType("ssh://bb.test:7999/p/r.git")).isEqualTo(BITBUCKET);
        assertThat(agent.getRepositoryScmType("gl.test:8080/g/p")).isEqualTo(GITLAB);
        // A Maven tool has no SCM type, so asking for one fails.
        assertThatThrownBy(() -> agent.getRepositoryScmType("https://repo.test/maven2")).isInstanceOf(IllegalArgumentException.class);
        assertThat(agent.findToolsOfType(MavenConfiguration.class)).asList().containsExactly(maven);
    }

    @Test
    void describesAndValidatesTools() {
        // The scheme and the default port 443 are dropped, while a non-default port such as 8080
        // is kept.
        assertThat(maven.getApiUrl()).isEqualTo("repo.test/maven2/");
        assertThat(gitlab.getApiUrl()).isEqualTo("gl.test:8080");
        assertThat(maven.isResource("repo.test/maven2")).isTrue();
        gitlab.validate();
        // Validation resolves the host, and gl.test does not resolve.
        assertThat(gitlab.isValid()).isFalse(); // the host does not resolve
    }

    @Test
    void validUrlRejectsUnresolvableHostsAndTrailingSlashes() {
        var validator = Validation.buildDefaultValidatorFactory().getValidator();
        assertThat(validator.validateProperty(tool(new GithubConfiguration(), "https://nohost.invalid"), "url"))
                .extracting(ConstraintViolation::getMessage).containsExactly("URL host cannot be resolved.");
        assertThat(validator.validateProperty(tool(new GithubConfiguration(), "http://localhost/"), "url"))
                .extracting(ConstraintViolation::getMessage).containsExactly("URL should not end with a slash.");
    }

    @Test
    void buildsBrowseLinks() {
        // The last argument "3" is the line anchored in the link.
        java.util.function.BiFunction<RepositoryScmType, String, String> link =
                (type, file) -> ScmLinkBuilder.build(new RepositoryInput("scm.test", "org/repo", "main"), type, file, "3");
        assertThat(link.apply(GITHUB, "A.java")).isEqualTo("https://scm.test/org/repo/blob/main/A.java#L3");
        assertThat(link.apply(BITBUCKET, "A.java")).isEqualTo("https://scm.test/projects/org/repos/repo/browse/A.java?at=refs/heads/main#L3");
        // Bitbucket Cloud anchors lines as #lines-3, not #L3.
        assertThat(link.apply(BITBUCKET_CLOUD, "A.java")).isEqualTo("https://scm.test/org/repo/branch/main/A.java#lines-3");
        assertThat(link.apply(GITLAB, "A.java")).isEqualTo("https://scm.test/org/repo/-/blob/main/A.java#L3");
        // With no file, GitLab links to the branch tree.
        assertThat(link.apply(GITLAB, null)).isEqualTo("https://scm.test/org/repo/-/tree/main");
        // Azure DevOps links only to the repository, ignoring file and line.
        assertThat(link.apply(AZURE_DEVOPS, "A.java")).isEqualTo("https://scm.test/org/repo");
    }
}
