/*
 * Represents a GitHub repository: the origin, path and branch required by the Repository
 * interface, plus an organization, a name and an ingestion time. Instances are mutable and come
 * from a constructor, setters or the nested Builder, and equals and hashCode cover all six fields.
 */
package io.moderne.agent.types;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.time.OffsetDateTime;
import java.util.Objects;

/**
 * Id.NONE here overrides the __typename-based type info inherited from Repository, so when
 * GitHubRepository itself is the declared type it is written and read without a type property;
 * through the Repository interface, the name GitHubRepository still selects this class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class GitHubRepository implements Repository {
    private String origin;
    private String path;
    private String branch;
    private String organization;
    private String name;
    private OffsetDateTime ingested;

    public GitHubRepository() {
    }

    /**
     * Parameter order is origin, path, branch, organization, name, ingested; five are Strings, so
     * mixed-up positions compile silently.
     */
    public GitHubRepository(String origin, String path, String branch, String organization, String name, OffsetDateTime ingested) {
        this.origin = origin;
        this.path = path;
        this.branch = branch;
        this.organization = organization;
        this.name = name;
        this.ingested = ingested;
    }

    @Override
    public String getOrigin() {
        return origin;
    }

    @Override
    public void setOrigin(String origin) {
        this.origin = origin;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String getBranch() {
        return branch;
    }

    @Override
    public void setBranch(String branch) {
        this.branch = branch;
    }

    /**
     * Organization, name and ingested belong only to this class and cannot be reached through a
     * Repository reference without a cast.
     */
    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public OffsetDateTime getIngested() {
        return ingested;
    }

    public void setIngested(OffsetDateTime ingested) {
        this.ingested = ingested;
    }

    @Override
    public String toString() {
        // Every value is quoted, including null and the OffsetDateTime, so an unset branch prints
        // as branch='null'.
        return "GitHubRepository{" +
                "origin='" + origin + '\'' +
                ",path='" + path + '\'' +
                ",branch='" + branch + '\'' +
                ",organization='" + organization + '\'' +
                ",name='" + name + '\'' +
                ",ingested='" + ingested + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass must match, a GitHubRepository never equals another Repository
        // implementation, even with the same origin, path and branch.
        if (o == null || getClass() != o.getClass()) return false;
        GitHubRepository that = (GitHubRepository) o;
        return Objects.equals(origin, that.origin) && 
        Objects.equals(path, that.path) && 
        Objects.equals(branch, that.branch) && 
        Objects.equals(organization, that.organization) && 
        Objects.equals(name, that.name) && 
        Objects.equals(ingested, that.ingested);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, keeping equal objects on equal hash codes; mutating
        // a field while the object sits in a hashed collection changes its hash.
        return Objects.hash(origin, path, branch, organization, name, ingested);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Values are held apart from any GitHubRepository; unset fields stay null and are not checked.
     */
    public static class Builder {
        private String origin;
        private String path;
        private String branch;
        private String organization;
        private String name;
        private OffsetDateTime ingested;

        /**
         * Each call returns a new instance from the current values, so the builder can be reused;
         * for example newBuilder().origin(o).branch(b).build() leaves path, organization, name and
         * ingested null.
         */
        public GitHubRepository build() {
            GitHubRepository result = new GitHubRepository();
            result.origin = origin;
            result.path = path;
            result.branch = branch;
            result.organization = organization;
            result.name = name;
            result.ingested = ingested;
            return result;
        }

        /**
         * Returns this so calls chain; a later call to the same setter overwrites the earlier
         * value.
         */
        public Builder origin(String origin) {
            this.origin = origin;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder branch(String branch) {
            this.branch = branch;
            return this;
        }

        public Builder organization(String organization) {
            this.organization = organization;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder ingested(OffsetDateTime ingested) {
            this.ingested = ingested;
            return this;
        }

    }
}
