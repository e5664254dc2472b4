package io.moderne.agent;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A commit option the agent offers by default, bound from moderne.agent.defaultCommitOptions.
 * The single-String constructor lets each option be given as a plain name.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CommitOption {
    String name;
}
