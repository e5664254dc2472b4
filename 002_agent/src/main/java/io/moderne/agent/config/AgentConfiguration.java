/*
 * Binds the agent's externally supplied settings into one immutable, validated object and turns
 * them into the Agent payload sent when connecting. Bean Validation runs at binding. A missing
 * token, gateway URI or crypto block, or a repository group path not ending in "json", stops
 * startup before any getter is used. The list getters replace unset lists with empty ones, which
 * lets toConnectPayload stream over every tool kind without null checks. The fallback nickname and
 * the download scheduler are static, so every instance in the JVM shares them.
 */
package io.moderne.agent.config;

import io.moderne.agent.AdminConfiguration;
import io.moderne.agent.Agent;
import io.moderne.agent.ApiGatewayRsocketClient;
import io.moderne.agent.CommitOption;
import io.moderne.agent.HttpToolConfiguration;
import io.moderne.agent.OrganizationSourceConfiguration;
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
import io.moderne.agent.scm.config.AzureDevOpsConfiguration;
import io.moderne.agent.scm.config.BitbucketCloudConfiguration;
import io.moderne.agent.scm.config.BitbucketConfiguration;
import io.moderne.agent.scm.config.GitLabConfiguration;
import io.moderne.agent.scm.config.GithubConfiguration;
import io.moderne.agent.ui.UiConfiguration;
import io.moderne.agent.validators.ValidOrganization;
import io.moderne.agent.validators.connectivity.CanConnect;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.kohsuke.randname.RandomNameGenerator;
import org.openrewrite.internal.StringUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

@ConfigurationProperties("moderne.agent")
@Validated
@Value
public class AgentConfiguration {
    /**
     * Because it is initialized here, it is left out of the generated constructor, and each new
     * instance draws a fresh random id.
     */
    UUID id = UUID.randomUUID();

    @NotEmpty(message = "moderne.agent.token is required. Obtain from support@vendor.example")
    String token;

    @NotEmpty(message = "moderne.agent.apiGatewayRsocketUri is required. This is typically https://api.YOUR_TENANT_NAME.vendor.example/rsocket")
    String apiGatewayRsocketUri;

    @Nullable
    ApiGatewayConfig apiGateway;

    @Nullable
    String nickname;

    @Valid
    @NotNull(message = "moderne.agent.crypto is required with a valid symmetricKey")
    CryptoConfiguration crypto;

    @Nullable
    String tenantDomain;

    /**
     * Read only when the download scheduler is first built; null means a thread cap of 2.
     */
    @Nullable
    Integer downloadParallelism;

    @Nullable
    @Valid
    @CanConnect
    LlmConfiguration llm;

    @Nullable
    Integer artifactIndexIntervalSeconds;

    @Nullable
    @ValidOrganization
    OrganizationSourceConfiguration organization;

    @Nullable
    CliConfiguration cli;

    @Nullable
    UiConfiguration ui;

    @Nullable
    List<CommitOption> defaultCommitOptions;

    @Nullable
    List<@Valid @CanConnect ArtifactoryConfiguration> artifactory;

    @Nullable
    List<@Valid @CanConnect MavenConfiguration> maven;

    @Nullable
    List<@Valid @CanConnect NugetConfiguration> nuget;

    @Nullable
    List<@Valid @CanConnect GithubConfiguration> github;

    @Nullable
    List<@Valid @CanConnect BitbucketConfiguration> bitbucket;

    @Nullable
    List<@Valid @CanConnect GitLabConfiguration> gitLab;

    @Nullable
    @Valid
    @CanConnect
    BitbucketCloudConfiguration bitbucketCloud;

    @Nullable
    List<@Valid @CanConnect AzureDevOpsConfiguration> azureDevOps;

    @Nullable
    List<@Valid @CanConnect JenkinsConfiguration> jenkins;

    /**
     * Unlike most tool lists, entries here and in s3 carry no element constraints.
     */
    @Nullable
    List<PypiConfiguration> pypi;

    @Nullable
    List<@Valid @CanConnect GenericHttpToolConfiguration> httpTool;

    @Nullable
    List<S3Configuration> s3;

    /**
     * The regex only needs the path to end in "json", so "groups.json" passes and so does
     * "groupsjson"; Bean Validation treats a null path as valid.
     */
    @Nullable
    @Pattern(regexp = ".*json$", message = "moderne.agent.repositoryGroupFilePath must be a JSON file")
    String repositoryGroupFilePath;

    @Nullable
    RecipeConfiguration recipe;

    @Nullable
    VisualizationConfiguration visualization;

    @Nullable
    AdminConfiguration admin;

    /**
     * Drawn once when the class loads, so every instance without a nickname reports the same
     * generated name for the life of the JVM.
     */
    @Getter(AccessLevel.NONE)
    private static final String DEFAULT_NICKNAME = new RandomNameGenerator().next();

    public String getNickname() {
        return nickname == null ? DEFAULT_NICKNAME : nickname;
    }

    @Getter(AccessLevel.NONE)
    private static Scheduler AST_DOWNLOADER;

    /**
     * Created lazily on the first call, and whichever instance calls first fixes the thread cap.
     * For example, downloadParallelism 4 gives at most 4 "ast-downloader" threads with queued
     * tasks capped at 1000, and values on later instances are ignored.
     */
    public synchronized Scheduler getAstDownloadScheduler() {
        if (AST_DOWNLOADER == null) {
            AST_DOWNLOADER = Schedulers.newBoundedElastic(
                    downloadParallelism == null ? 2 : downloadParallelism,
                    1000, "ast-downloader");
        }
        return AST_DOWNLOADER;
    }

    /**
     * Null becomes an immutable empty list, so callers can iterate without checks but cannot add
     * to the result.
     */
    public List<ArtifactoryConfiguration> getArtifactory() {
        return artifactory == null ? Collections.emptyList() : artifactory;
    }

    public List<MavenConfiguration> getMaven() {
        return maven == null ? Collections.emptyList() : maven;
    }

    public List<NugetConfiguration> getNuget() {
        return nuget == null ? Collections.emptyList() : nuget;
    }

    public List<GithubConfiguration> getGithub() {
        return github == null ? Collections.emptyList() : github;
    }

    public List<BitbucketConfiguration> getBitbucket() {
        return bitbucket == null ? Collections.emptyList() : bitbucket;
    }

    public List<GitLabConfiguration> getGitLab() {
        return gitLab == null ? Collections.emptyList() : gitLab;
    }

    /**
     * A single optional entry, so unlike the lists it is returned as is and may be null.
     */
    public @Nullable BitbucketCloudConfiguration getBitbucketCloud() {
        return bitbucketCloud;
    }

    public List<AzureDevOpsConfiguration> getAzureDevOps() {
        return azureDevOps == null ? Collections.emptyList() : azureDevOps;
    }

    public List<JenkinsConfiguration> getJenkins() {
        return jenkins == null ? Collections.emptyList() : jenkins;
    }

    public List<PypiConfiguration> getPypi() {
        return pypi == null ? Collections.emptyList() : pypi;
    }

    public List<GenericHttpToolConfiguration> getHttpTool() {
        return httpTool == null ? Collections.emptyList() : httpTool;
    }

    public List<S3Configuration> getS3() {
        return s3 == null ? Collections.emptyList() : s3;
    }

    public RecipeConfiguration getRecipeConfiguration() {
        return recipe;
    }

    public @Nullable VisualizationConfiguration getVisualizationConfiguration() {
        return visualization;
    }

    /**
     * Calls validate on each configured tool entry before building the payload, and any exception
     * from validate aborts before an Agent is created. A null bitbucketCloud or organization
     * service is filtered out first. Every remaining element must implement HttpToolConfiguration,
     * or the cast throws ClassCastException.
     */
    public Agent toConnectPayload() {
        // Looked up from the classpath root; when the resource is absent the version falls back to
        // "0.1.0".
        InputStream versionTxt = ApiGatewayRsocketClient.class.getResourceAsStream("/version.txt");
        String version = versionTxt == null ? "0.1.0" : StringUtils.readFully(versionTxt);

        // Validate every configured tool before building the payload
        Stream.of(getJenkins().stream(),
                getBitbucket().stream(),
                getGithub().stream(),
                getGitLab().stream(),
                getArtifactory().stream(),
                getMaven().stream(),
                getPypi().stream(),
                getNuget().stream(),
                getHttpTool().stream(),
                Stream.of(getBitbucketCloud()),
                getAzureDevOps().stream(),
                Stream.of(getOrganization())
                        .filter(Objects::nonNull)
                        .map(OrganizationSourceConfiguration::getService)
        ).flatMap(Function.identity())
                .filter(Objects::nonNull)
                .map(HttpToolConfiguration.class::cast)
                .forEach(HttpToolConfiguration::validate);
        // The organization's service goes in as its own argument, null when no organization is
        // set, next to the organization itself. List arguments come through the getters, so unset
        // lists arrive empty. defaultCommitOptions and repositoryGroupFilePath pass through
        // unchanged and may be null.
        return new Agent(id, token, version,
                getNickname(), getTenantDomain(), artifactIndexIntervalSeconds, cli,
                Optional.ofNullable(organization)
                        .map(OrganizationSourceConfiguration::getService)
                        .orElse(null),
                organization,
                llm,
                defaultCommitOptions,
                getArtifactory(),
                getMaven(),
                getNuget(),
                getGithub(),
                getBitbucket(),
                getGitLab(),
                getPypi(),
                getHttpTool(),
                getBitbucketCloud(),
                getAzureDevOps(),
                getJenkins(),
                false,
                repositoryGroupFilePath,
                getRecipeConfiguration(),
                getVisualizationConfiguration(),
                getAdmin(),
                getUi(),
                getS3());
    }
}
