package io.moderne.agent.scm;

/**
 * A request to execute a git command over SSH.
 *
 * @param command The git command to execute (e.g., "git-upload-pack 'user/repo.git'")
 * @param origin  The SSH origin (e.g., "git@github.com:22")
 */
public record GitSshRequest(String command, String origin) {
}
