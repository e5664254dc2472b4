package io.moderne.agent;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Where the organization hierarchy comes from, bound from moderne.agent.organization.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class OrganizationSourceConfiguration {
    /**
     * The organization service, if one is used.
     */
    @Nullable OrganizationConfiguration service;

    /**
     * A repos CSV given as a file path or an http, https or s3 URI.
     */
    @Nullable String reposCsv;
}
