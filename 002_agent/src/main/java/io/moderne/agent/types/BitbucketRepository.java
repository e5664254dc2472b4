/*
 * Holds a Bitbucket repository as a mutable bean with the origin, path and branch that Repository
 * requires, plus project, name and ingest time. @JsonTypeInfo with Id.NONE means Jackson writes
 * and reads it without a type id. equals, hashCode and toString each cover the same six fields.
 */
package io.moderne.agent.types;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.time.OffsetDateTime;
import java.util.Objects;

/**
 * A Bitbucket repository, where the project takes the place of the GitHub organization.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class BitbucketRepository implements Repository {
    private String origin;
    private String path;
    private String branch;
    private String project;
    private String name;
    private OffsetDateTime ingested;

    /**
     * Needed so the object can exist before the setters fill it; all fields start null, and two
     * such empty objects are equal.
     */
    public BitbucketRepository() {
    }

    public BitbucketRepository(String origin, String path, String branch, String project, String name, OffsetDateTime ingested) {
        this.origin = origin;
        this.path = path;
        this.branch = branch;
        this.project = project;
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

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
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
        // Each value is quoted, so an unset field prints as 'null' in quotes, just like the text
        // null would.
        return "BitbucketRepository{" +
                "origin='" + origin + '\'' +
                ",path='" + path + '\'' +
                ",branch='" + branch + '\'' +
                ",project='" + project + '\'' +
                ",name='" + name + '\'' +
                ",ingested='" + ingested + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass, so neither a subclass nor an AzureDevOpsRepository holding the same
        // values ever equals this object.
        if (o == null || getClass() != o.getClass()) return false;
        BitbucketRepository that = (BitbucketRepository) o;
        // Through Objects.equals a null field matches only a null field; ingested also compares
        // the offset, so the same instant given at two offsets counts as different.
        return Objects.equals(origin, that.origin) && 
        Objects.equals(path, that.path) && 
        Objects.equals(branch, that.branch) && 
        Objects.equals(project, that.project) && 
        Objects.equals(name, that.name) && 
        Objects.equals(ingested, that.ingested);
    }

    @Override
    public int hashCode() {
        // Covers the same six fields as equals, so objects that compare equal always hash alike.
        return Objects.hash(origin, path, branch, project, name, ingested);
    }
}
