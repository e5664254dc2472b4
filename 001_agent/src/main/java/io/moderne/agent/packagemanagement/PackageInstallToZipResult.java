/*
 * Describes a package installed into a zip download, with its version, index URL and download id.
 * The filename is the id plus .zip, so each id maps to one file.
 */
package io.moderne.agent.packagemanagement;

import java.util.UUID;

public record PackageInstallToZipResult(
        String packageName,
        String version,
        String indexUrl,
        UUID downloadId
) implements PackageDownloadCommand {
    @Override
    public String determineDownloadFilename() {
        return determineDownloadFilename(downloadId);
    }

    public static String determineDownloadFilename(UUID downloadId) {
        return downloadId.toString() + ".zip";
    }
}
