package io.moderne.agent.pip;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.UUID;

/**
 * Jackson always deserializes this interface as a PipInstallToZipResult.
 */
@JsonDeserialize(as = PipInstallToZipResult.class)
public interface PipDownloadCommand {
    String packageName();

    UUID downloadId();

    String determineDownloadFilename();
}
