/*
 * Holds the settings for reaching an Artifactory server, its credentials and proxy, and the AQL
 * filters that select which artifacts to scan. Credentials are transient and kept out of toString,
 * and the shared validate step writes the validity flag through setValid. getAqlQuery combines the
 * filters with a modification-time window to build the search.
 */
package io.moderne.agent.artifact.config;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.httptools.BasicAuthHttpToolConfiguration;
import io.moderne.agent.httptools.BearerAuthHttpToolConfiguration;
import io.moderne.agent.validators.url.ValidURL;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Setter
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class ArtifactoryConfiguration implements BasicAuthHttpToolConfiguration, BearerAuthHttpToolConfiguration {
    @NotNull(message = "Artifactory URL must be provided. See https://docs.moderne.io/administrator-documentation/on-premise-agent/configure-an-agent-with-artifactory-access")
    @ValidURL
    URL url;

    /**
     * Transient, so it is left out of Java serialization as well as toString.
     */
    @ToString.Exclude
    transient @Nullable String username;
    @ToString.Exclude
    transient @Nullable String password;
    /**
     * An access token, sent as a bearer token when set.
     */
    @ToString.Exclude
    transient @Nullable String bearerToken;

    @Nullable ProxyConfig proxy;

    /**
     * The AQL queries that specify which artifacts to scan for ASTs.
     */
    @NotEmpty(message = "Artifactory query must be provided. See https://docs.moderne.io/administrator-documentation/on-premise-agent/configure-an-agent-with-artifactory-access")
    List<String> astQueryFilters;

    @Deprecated
    @Nullable List<String> recipeRepositories;

    public boolean isValid() {
        return valid;
    }

    @Override
    public void setValid(boolean valid) {
        this.valid = valid;
    }

    boolean valid;

    @Override
    public boolean isSkipSsl() {
        return skipSsl;
    }

    boolean skipSsl;

    @Override
    public boolean isSkipValidateConnectivity() {
        return skipValidateConnectivity;
    }

    boolean skipValidateConnectivity;

    /**
     * True for any non-null filter list, including an empty one; only the NotEmpty constraint
     * rejects an empty list.
     */
    public boolean isAstSource() {
        return astQueryFilters != null;
    }

    /**
     * Rethrows the checked syntax error as an unchecked one, so callers need not handle it.
     */
    public URI getUri() {
        try {
            return this.url.toURI();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Filters are joined with commas and placed as the leading criteria of items.find, then
     * combined under $and with a modified time strictly after the first bound and strictly before
     * the second. Both times are written as ISO offset date-times, and each result item carries
     * name, repo, path and modified.
     */
    public String getAqlQuery(ZonedDateTime modifiedAfter, ZonedDateTime modifiedBefore) {
        // Checked only when assertions are enabled; otherwise a null list fails later inside
        // String.join.
        assert astQueryFilters != null;
        return """
                items.find({
                        %s,
                        "$and":
                        [{
                          "modified": {
                            "$gt": "%s"
                          }
                        },
                        {
                          "modified": {
                            "$lt": "%s"
                          }
                        }]
                    })
                .include("name","repo","path","modified")
                """.formatted(String.join(",", astQueryFilters),
                modifiedAfter.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                modifiedBefore.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
    }
}
