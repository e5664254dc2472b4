/*
 * Repository access permissions held in ScmRepository: push or pull.
 */
package io.moderne.agent.scm;

public enum ScmRepositoryPermission {
    PUSH,
    PULL
}
