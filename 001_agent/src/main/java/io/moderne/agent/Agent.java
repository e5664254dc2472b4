/*
 * Holds one agent's identity and settings, including a list or a single entry for each kind of
 * connected tool, with Lombok generating accessors, a builder and copy-with methods. Every lookup
 * by origin goes through findTool, which hands every tool collection to
 * HttpToolConfiguration.findOrigin and counts each lookup as a success or a failure in the global
 * Micrometer registry. hasTool and getRepositoryScmType build on that lookup, and the latter maps
 * the matched configuration's class to an SCM type. findToolsOfType instead selects a whole
 * collection by the requested class, with no origin involved.
 */
package io.moderne.agent;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;
import io.moderne.agent.artifact.config.ArtifactoryConfiguration;
import io.moderne.agent.artifact.config.MavenConfiguration;
import io.moderne.agent.artifact.config.S3Configuration;
import io.moderne.agent.cli.CliConfiguration;
import io.moderne.agent.httptools.GenericHttpToolConfiguration;
import io.moderne.agent.llm.LlmConfiguration;
import io.moderne.agent.packagemanagement.nuget.NugetConfiguration;
import io.moderne.agent.packagemanagement.pip.PypiConfiguration;
import io.moderne.agent.packagemanagement.pip.VisualizationConfiguration;
import io.moderne.agent.recipe.RecipeConfiguration;
import io.moderne.agent.recipevalidate.JenkinsConfiguration;
import io.moderne.agent.scm.RepositoryScmType;
import io.moderne.agent.scm.config.AzureDevOpsConfiguration;
import io.moderne.agent.scm.config.BitbucketCloudConfiguration;
import io.moderne.agent.scm.config.BitbucketConfiguration;
import io.moderne.agent.scm.config.GitLabConfiguration;
import io.moderne.agent.scm.config.GithubConfiguration;
import io.moderne.agent.ui.UiConfiguration;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.With;

import org.jspecify.annotations.Nullable;

@Data
@Builder
@With
@AllArgsConstructor
@NoArgsConstructor
public class Agent {
    UUID id;
    @Nullable
    String bearerToken;
    String version;

    @Nullable
    String nickname;
    @Nullable
    String tenantDomain;
    @Nullable
    Integer artifactIndexIntervalSeconds;

    @Nullable
    CliConfiguration cli;

    @Nullable
    OrganizationConfiguration organizationConfiguration;

    @Nullable
    OrganizationSourceConfiguration organizationSourceConfiguration;

    @Nullable
    LlmConfiguration llm;

    @Nullable List<CommitOption> defaultCommitOptions;
    /**
     * These list fields have no builder default, so an agent built without one holds null there.
     * findToolsOfType turns a null result into an empty list, while findTool passes the fields to
     * findOrigin as they are.
     */
    List<ArtifactoryConfiguration> artifactoryConfigurations;
    List<MavenConfiguration> mavenConfigurations;
    List<NugetConfiguration> nugetConfigurations;
    List<GithubConfiguration> githubConfigurations;
    List<BitbucketConfiguration> bitbucketConfigurations;
    List<GitLabConfiguration> gitLabConfigurations;
    List<PypiConfiguration> pypiConfigurations;
    List<GenericHttpToolConfiguration> genericHttpToolConfigurations;
    /**
     * The single optional Bitbucket Cloud, organization and LLM entries become an empty list when
     * null, or a one-element list otherwise, wherever the lookup methods need a list.
     */
    @Nullable BitbucketCloudConfiguration bitbucketCloudConfiguration;
    List<AzureDevOpsConfiguration> azureDevOpsConfigurations;
    List<JenkinsConfiguration> jenkinsConfigurations;

    @Builder.Default
    boolean directLocalConnection = false;
    @Nullable
    String repositoryGroupFilePath;

    @Nullable
    RecipeConfiguration recipeConfiguration;

    @Nullable
    VisualizationConfiguration visualizationConfiguration;

    @Nullable
    AdminConfiguration admin;

    @Nullable
    UiConfiguration ui;

    List<S3Configuration> s3Configurations;

    /**
     * The checks run in order and are not exclusive, so the last assignable one wins. A class that
     * none of the other checked classes extends matches only its own list. A supertype matches
     * several, and passing HttpToolConfiguration.class itself ends on the Azure DevOps list. A
     * type that matches none of them leaves tools null.
     */
    public List<? extends HttpToolConfiguration> findToolsOfType(Class<? extends HttpToolConfiguration> type) {
        List<? extends HttpToolConfiguration> tools = null;
        if (type.isAssignableFrom(ArtifactoryConfiguration.class))
            tools = getArtifactoryConfigurations();
        if (type.isAssignableFrom(MavenConfiguration.class))
            tools = getMavenConfigurations();
        if (type.isAssignableFrom(NugetConfiguration.class))
            tools = getNugetConfigurations();
        if (type.isAssignableFrom(GithubConfiguration.class))
            tools = getGithubConfigurations();
        if (type.isAssignableFrom(GitLabConfiguration.class))
            tools = getGitLabConfigurations();
        if (type.isAssignableFrom(JenkinsConfiguration.class))
            tools = getJenkinsConfigurations();
        if (type.isAssignableFrom(PypiConfiguration.class))
            tools = getPypiConfigurations();
        if (type.isAssignableFrom(GenericHttpToolConfiguration.class))
            tools = getGenericHttpToolConfigurations();
        if (type.isAssignableFrom(BitbucketConfiguration.class))
            tools = getBitbucketConfigurations();
        // An unset optional entry gives an empty list here, not null, so an exact request for this
        // type never falls through to the null case.
        if (type.isAssignableFrom(BitbucketCloudConfiguration.class))
            tools = getBitbucketCloudConfiguration() == null ? List.of() : List.of(getBitbucketCloudConfiguration());
        if (type.isAssignableFrom(OrganizationConfiguration.class))
            tools = getOrganizationConfiguration() == null ? List.of() : List.of(getOrganizationConfiguration());
        if (type.isAssignableFrom(LlmConfiguration.class))
            tools = getLlm() == null ? List.of() : List.of(getLlm());
        if (type.isAssignableFrom(AzureDevOpsConfiguration.class))
            tools = getAzureDevOpsConfigurations();

        // The empty list covers both a type that matched no check and a matching list field that
        // was left null.
        return tools == null ? List.of() : tools;
    }

    /**
     * Throws IllegalArgumentException when nothing matches the origin. It also throws when the
     * origin matches a tool that is not an SCM, such as Artifactory, Maven, NuGet, PyPI, Jenkins,
     * an LLM or an organization.
     */
    public RepositoryScmType getRepositoryScmType(String origin) {
        // findTool returns null when no origin matches, and instanceof is false for null, so that
        // case reaches the exception just like a match on a tool that is not an SCM.
        HttpToolConfiguration tool = findTool(origin);
        if (tool instanceof GithubConfiguration)
            return RepositoryScmType.GITHUB;
        if (tool instanceof BitbucketConfiguration)
            return RepositoryScmType.BITBUCKET;
        if (tool instanceof BitbucketCloudConfiguration)
            return RepositoryScmType.BITBUCKET_CLOUD;
        if (tool instanceof GitLabConfiguration)
            return RepositoryScmType.GITLAB;
        if (tool instanceof AzureDevOpsConfiguration)
            return RepositoryScmType.AZURE_DEVOPS;

        throw new IllegalArgumentException("Unknown repository SCM type for " + origin);
    }

    /**
     * @param origin Repository origin to check
     * @return If this repository is configured on this agent
     */
    public boolean hasTool(String origin) {
        // This runs the same lookup as findTool, including its counter increment, so every hasTool
        // call is also counted as a success or a failure.
        return findTool(origin) != null;
    }

    /**
     * @param resourceId Repository origin to look for
     * @return The most specific repository on this agent, or null if not found
     */
    @Nullable
    public HttpToolConfiguration findTool(URI resourceId) {
        // Delegates with the URI's string form, so matching follows the same text rules as the
        // String overload.
        return findTool(resourceId.toString());
    }

    /**
     * @param resourceId Repository origin to look for
     * @return The most specific repository on this agent, or null if not found
     */
    @Nullable
    public HttpToolConfiguration findTool(String resourceId) {
        // Counts lookups by outcome in the global registry.
        Counter.Builder counter = Counter.builder("moderne.agent.find.tool");
        // The nullable single configurations are passed as empty lists when unset, so
        // findOrigin always receives a list for every tool kind.
        HttpToolConfiguration bestMatch = HttpToolConfiguration.findOrigin(resourceId,
                githubConfigurations,
                bitbucketConfigurations,
                bitbucketCloudConfiguration == null ? Collections.emptyList() : List.of(bitbucketCloudConfiguration),
                gitLabConfigurations,
                artifactoryConfigurations,
                mavenConfigurations,
                nugetConfigurations,
                pypiConfigurations,
                genericHttpToolConfigurations,
                organizationConfiguration == null ? Collections.emptyList() : List.of(organizationConfiguration),
                azureDevOpsConfigurations,
                jenkinsConfigurations,
                llm == null ? Collections.emptyList() : List.of(llm)
        );
        // Micrometer returns the counter already registered under the same name and tags. Repeated
        // lookups therefore increment one of two shared counters, outcome=success or
        // outcome=failed, instead of creating new ones.
        counter.tag("outcome", bestMatch == null ? "failed" : "success").register(Metrics.globalRegistry).increment();
        return bestMatch;
    }
}
