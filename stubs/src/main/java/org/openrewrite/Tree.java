// Stand-in for the maker's Tree (org.openrewrite), written from its callers: only the id factory.
package org.openrewrite;

import java.util.UUID;

public final class Tree {

    private Tree() {
    }

    public static UUID randomId() {
        return UUID.randomUUID();
    }
}
