/*
 * Models one page of an Artifactory AQL response as immutable values: the returned items plus a
 * Range giving the page's start and end positions, limit and total.
 */
package io.moderne.agent.ast.artifactory;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Value;

import org.jfrog.artifactory.client.model.AqlItem;

/**
 * A single response page from an AQL query to Artifactory.
 */
@Value
@NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
@AllArgsConstructor
public class AqlSearchResultsPage {
    Range range;
    List<AqlItem> results;

    @Value
    @NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
    @AllArgsConstructor
    public static class Range {
        /**
         * The snake-case JSON keys map onto camel-case fields; limit and total match their field
         * names.
         */
        @JsonProperty("start_pos")
        int startPos;

        @JsonProperty("end_pos")
        int endPos;
        int limit;
        int total;
    }
}
