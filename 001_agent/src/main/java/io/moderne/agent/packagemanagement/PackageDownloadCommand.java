package io.moderne.agent.packagemanagement;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.UUID;

/**
 * Jackson always deserializes this interface as a PackageInstallToZipResult.
 */
@JsonDeserialize(as = PackageInstallToZipResult.class)
public interface PackageDownloadCommand {
    String packageName();

    UUID downloadId();

    String determineDownloadFilename();
}
