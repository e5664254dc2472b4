/*
 * Exposes pip install and download over messaging. An install is rejected when the agent has no
 * PyPI configuration; otherwise the work is handed to the pip helper along with the download path
 * and the configured indexes. Downloads go straight to the shared base class handler.
 */
package io.moderne.agent.packagemanagement.pip;

import io.moderne.agent.config.AgentConfiguration;
import io.moderne.agent.packagemanagement.AbstractPackageManagementInstallProxyController;
import io.moderne.agent.packagemanagement.PackageDownloadCommand;
import io.moderne.agent.packagemanagement.PackageInstallCommand;
import io.moderne.agent.packagemanagement.PackageInstallToZipResult;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Controller;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Controller
@Slf4j
public class PipInstallProxyController extends AbstractPackageManagementInstallProxyController {
    @Override
    protected String packageManagerName() {
        return "pip";
    }

    @Override
    protected @Nullable PackageInstallToZipResult executeInstall(PackageInstallCommand packageInstallCommand) {
        // Fails before any virtual environment is created, so no temp files are left behind.
        if (getAgent().getPypiConfigurations().isEmpty()) {
            throw new IllegalArgumentException("This agent has no pypi configured. Unable to pip install %s".formatted(packageInstallCommand.determinePipPackage()));
        }

        List<PypiConfiguration> configurations = getAgent().getPypiConfigurations();
        // May return null when no configured index has the package.
        return PipInstallUtils.installToZip(packageInstallCommand, getDownloadPath(), configurations);
    }

    public PipInstallProxyController(AgentConfiguration agentConfiguration) {
        super(agentConfiguration);
    }

    /**
     * Goes through the base class, which ends up calling executeInstall.
     */
    @MessageMapping("/pip/install")
    public Mono<PackageInstallToZipResult> pipInstallToZip(@Payload PackageInstallCommand packageInstallCommand) {
        return handleInstallToZip(packageInstallCommand);
    }
    /**
     * Streams a zip produced by an earlier install.
     */
    @MessageMapping("/pip/download")
    public Flux<DataBuffer> pipDownloadZippedPackage(@Payload PackageDownloadCommand packageDownloadCommand) {
        return handleDownloadZippedPackage(packageDownloadCommand);
    }
}
