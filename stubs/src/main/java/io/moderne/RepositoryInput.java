// Stand-in for the maker's RepositoryInput (io.moderne), written from its callers.
package io.moderne;

import lombok.Value;

/**
 * A repository as origin (host, possibly with a context path), path within it and branch.
 * The all-args constructor carries @ConstructorProperties (lombok.config), so Jackson can build it.
 */
@Value
public class RepositoryInput {
    String origin;
    String path;
    String branch;
}
