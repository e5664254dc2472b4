/*
 * Holds a filename, its bytes and a sha512 string; equality and hashing use filename only.
 */
package io.moderne.agent.ast;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class AstPayload {
    @EqualsAndHashCode.Include
    String filename;
    byte[] data;
    String sha512;
}
