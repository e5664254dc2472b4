/*
 * Holds an Azure DevOps repository as a mutable bean: the origin, path and branch that Repository
 * requires, plus organization, name and ingest time. A serializer such as Jackson can build it
 * through the no-argument constructor and then the setters. equals, hashCode and toString each
 * read the same six fields.
 */
package io.moderne.agent.types;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.time.OffsetDateTime;
import java.util.Objects;

/**
 * An Azure DevOps repository, with its organization.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class AzureDevOpsRepository implements Repository {
    private String origin;
    private String path;
    private String branch;
    private String organization;
    private String name;
    /**
     * Compared through OffsetDateTime.equals, which checks the offset as well as the instant, so
     * 12:00+00:00 and 13:00+01:00 make two otherwise equal repositories unequal.
     */
    private OffsetDateTime ingested;

    /**
     * Lets the object be created before the setters run; every field stays null until it is set,
     * and two such empty objects are equal.
     */
    public AzureDevOpsRepository() {
    }

    public AzureDevOpsRepository(String origin, String path, String branch, String organization, String name, OffsetDateTime ingested) {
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
        // Every value is wrapped in quotes, and a null one prints as 'null', so an unset field and
        // the text null look the same here.
        return "AzureDevOpsRepository{" +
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
        // Uses getClass rather than instanceof, so a subclass instance never equals an
        // AzureDevOpsRepository, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        AzureDevOpsRepository that = (AzureDevOpsRepository) o;
        return Objects.equals(origin, that.origin) && 
        Objects.equals(path, that.path) && 
        Objects.equals(branch, that.branch) && 
        Objects.equals(organization, that.organization) && 
        Objects.equals(name, that.name) && 
        Objects.equals(ingested, that.ingested);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal objects share a hash; null
        // fields are allowed.
        return Objects.hash(origin, path, branch, organization, name, ingested);
    }
}
