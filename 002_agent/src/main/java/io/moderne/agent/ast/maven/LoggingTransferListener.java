/*
 * Logs each Wagon transfer event at a level that fits how often it fires. Initiation goes to
 * debug, per-chunk progress to trace, start and completion to info with repository URL, name and
 * size, and failures to warn. In transferError the exception is passed after the placeholders are
 * used up, so SLF4J logs it with its stack trace.
 */
package io.moderne.agent.ast.maven;

import lombok.extern.slf4j.Slf4j;

import org.apache.maven.wagon.events.TransferEvent;
import org.apache.maven.wagon.events.TransferListener;

/**
 * Logs the index files that wagon transfers while updating a Maven repository index.
 */
@Slf4j
public class LoggingTransferListener implements TransferListener {
    @Override
    public void transferInitiated(TransferEvent transferEvent) {
        log.debug("Transfer initiated: {}/{}", transferEvent.getWagon().getRepository().getUrl(),
                transferEvent.getResource().getName());
    }

    @Override
    public void transferStarted(TransferEvent transferEvent) {
        log.info("Downloading {}/{}", transferEvent.getWagon().getRepository().getUrl(),
                transferEvent.getResource().getName());
    }

    @Override
    public void transferProgress(TransferEvent transferEvent, byte[] buffer, int length) {
        // Fires for every chunk read, so it stays at trace.
        log.trace("{} bytes of {}", length, transferEvent.getResource().getName());
    }

    @Override
    public void transferCompleted(TransferEvent transferEvent) {
        log.info("Downloaded {} ({} bytes)", transferEvent.getResource().getName(),
                transferEvent.getResource().getContentLength());
    }

    @Override
    public void transferError(TransferEvent transferEvent) {
        log.warn("Failed to download {}", transferEvent.getResource().getName(), transferEvent.getException());
    }

    @Override
    public void debug(String message) {
        log.debug(message);
    }
}
