/*
 * Distinguishes the two GitHub account kinds: a user or an organization.
 */
package io.moderne.agent.scm;

public enum GithubAccountType {
    User,
    Organization
}
