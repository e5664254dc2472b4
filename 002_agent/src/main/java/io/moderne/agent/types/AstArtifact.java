/*
 * Holds the metadata for one AST artifact: where it is stored, when it was produced, which
 * repository and changeset it comes from, and the build that made it. Instances are mutable and
 * come from the all-argument constructor, the no-argument constructor plus setters, or the nested
 * Builder, which fills a fresh instance field by field. equals and hashCode cover the same six
 * fields, so two artifacts match only when every field matches, including the nested Repository by
 * its own equals.
 */
package io.moderne.agent.types;

import java.time.OffsetDateTime;
import java.util.Objects;

public class AstArtifact {
    private String artifactRepositoryUrl;
    private String location;
    private OffsetDateTime timestamp;
    /**
     * Declared as the Repository interface, so it can hold any implementation; comparing and
     * printing this field rely on that implementation's own equals and toString.
     */
    private Repository repository;
    private String changeset;
    private String buildId;

    public AstArtifact() {
    }

    /**
     * Argument order is url, location, timestamp, repository, changeset, buildId; four of these
     * are Strings, so swapped positions still compile, while the Builder names each value.
     */
    public AstArtifact(String artifactRepositoryUrl, String location, OffsetDateTime timestamp, Repository repository, String changeset, String buildId) {
        this.artifactRepositoryUrl = artifactRepositoryUrl;
        this.location = location;
        this.timestamp = timestamp;
        this.repository = repository;
        this.changeset = changeset;
        this.buildId = buildId;
    }

    public String getArtifactRepositoryUrl() {
        return artifactRepositoryUrl;
    }

    public void setArtifactRepositoryUrl(String artifactRepositoryUrl) {
        this.artifactRepositoryUrl = artifactRepositoryUrl;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public OffsetDateTime getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(OffsetDateTime timestamp) {
        this.timestamp = timestamp;
    }

    public Repository getRepository() {
        return repository;
    }

    public void setRepository(Repository repository) {
        this.repository = repository;
    }

    public String getChangeset() {
        return changeset;
    }

    public void setChangeset(String changeset) {
        this.changeset = changeset;
    }

    public String getBuildId() {
        return buildId;
    }

    public void setBuildId(String buildId) {
        this.buildId = buildId;
    }

    @Override
    public String toString() {
        // Every value is wrapped in single quotes, even null or non-String ones, so a missing
        // field prints as location='null' and the repository shows its own toString inside quotes.
        return "AstArtifact{" +
                "artifactRepositoryUrl='" + artifactRepositoryUrl + '\'' +
                ",location='" + location + '\'' +
                ",timestamp='" + timestamp + '\'' +
                ",repository='" + repository + '\'' +
                ",changeset='" + changeset + '\'' +
                ",buildId='" + buildId + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass instead of using instanceof means a subclass instance never equals an
        // AstArtifact, even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        AstArtifact that = (AstArtifact) o;
        return Objects.equals(artifactRepositoryUrl, that.artifactRepositoryUrl) && 
        Objects.equals(location, that.location) && 
        Objects.equals(timestamp, that.timestamp) && 
        Objects.equals(repository, that.repository) && 
        Objects.equals(changeset, that.changeset) && 
        Objects.equals(buildId, that.buildId);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal artifacts share a hash code;
        // changing a field after the object is used as a HashMap key or HashSet element changes
        // its hash.
        return Objects.hash(artifactRepositoryUrl, location, timestamp, repository, changeset, buildId);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Fields left unset stay null, and nothing is validated before build.
     */
    public static class Builder {
        private String artifactRepositoryUrl;
        private String location;
        private OffsetDateTime timestamp;
        private Repository repository;
        private String changeset;
        private String buildId;

        /**
         * Each call creates a new AstArtifact from the current values, so one builder can produce
         * several instances, which share the same Repository and OffsetDateTime references.
         */
        public AstArtifact build() {
            AstArtifact result = new AstArtifact();
            result.artifactRepositoryUrl = artifactRepositoryUrl;
            result.location = location;
            result.timestamp = timestamp;
            result.repository = repository;
            result.changeset = changeset;
            result.buildId = buildId;
            return result;
        }

        public Builder artifactRepositoryUrl(String artifactRepositoryUrl) {
            this.artifactRepositoryUrl = artifactRepositoryUrl;
            return this;
        }

        public Builder location(String location) {
            this.location = location;
            return this;
        }

        public Builder timestamp(OffsetDateTime timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder repository(Repository repository) {
            this.repository = repository;
            return this;
        }

        public Builder changeset(String changeset) {
            this.changeset = changeset;
            return this;
        }

        public Builder buildId(String buildId) {
            this.buildId = buildId;
            return this;
        }

    }
}
