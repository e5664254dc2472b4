package io.moderne.agent.packagemanagement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * Runs shell commands ({@code sh -c}) and captures their output.
 */
public final class RuntimeUtils {
    private RuntimeUtils() {
    }

    /**
     * Runs the command in the given directory (the current one when null) and waits for it to end.
     *
     * @return the standard output of the command.
     * @throws ExecException when the command exits with a non-zero code.
     */
    public static String exec(@Nullable Path dir, String cmd) {
        return run(dir, cmd, null);
    }

    /**
     * Runs the command in the given directory, killing it when it runs longer than the timeout.
     *
     * @return the standard output of the command.
     * @throws ExecException    when the command exits with a non-zero code.
     * @throws TimeoutException when the command did not end within the timeout.
     */
    public static String exec(Path dir, String cmd, Duration timeout) {
        return run(dir, cmd, timeout);
    }

    private static String run(@Nullable Path dir, String cmd, @Nullable Duration timeout) {
        ProcessBuilder builder = new ProcessBuilder(List.of("sh", "-c", cmd));
        if (dir != null) {
            builder.directory(dir.toFile());
        }
        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to start a shell", e);
        }
        // Both streams are drained while the process runs, so a full pipe buffer cannot block it.
        StreamCollector out = new StreamCollector(process.getInputStream());
        StreamCollector err = new StreamCollector(process.getErrorStream());
        out.start();
        err.start();
        try {
            process.getOutputStream().close();
        } catch (IOException ignored) {
            // The command simply gets no input
        }
        try {
            if (timeout == null) {
                process.waitFor();
            } else if (!process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                destroy(process);
                throw new TimeoutException(dir, timeout);
            }
            out.join();
            err.join();
        } catch (InterruptedException e) {
            destroy(process);
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while running a command", e);
        }
        int exitCode = process.exitValue();
        if (exitCode != 0) {
            throw new ExecException(cmd, dir, exitCode, out.text(), err.text());
        }
        return out.text();
    }

    private static void destroy(Process process) {
        // The shell's children (pip and friends) are killed too, not only the shell itself.
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }

    private static final class StreamCollector extends Thread {
        private final InputStream in;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        StreamCollector(InputStream in) {
            this.in = in;
            setDaemon(true);
        }

        @Override
        public void run() {
            try (InputStream stream = in) {
                stream.transferTo(buffer);
            } catch (IOException ignored) {
                // The stream closes when the process is killed; what was read so far is kept
            }
        }

        String text() {
            return buffer.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * The command ended with a non-zero exit code.
     */
    @Getter
    public static class ExecException extends RuntimeException {
        private final String command;
        private final @Nullable Path workingDir;
        private final int exitCode;
        private final String out;
        private final String error;

        public ExecException(String command, @Nullable Path workingDir, int exitCode, String out, String error) {
            // The command itself stays out of the message: it may carry index credentials.
            super("Command in %s exited with code %d%s".formatted(
                    workingDir == null ? "the current directory" : workingDir, exitCode,
                    error.isBlank() ? "" : ": " + error.strip()));
            this.command = command;
            this.workingDir = workingDir;
            this.exitCode = exitCode;
            this.out = out;
            this.error = error;
        }
    }

    /**
     * The command did not end within its timeout and was killed.
     */
    public static class TimeoutException extends RuntimeException {
        public TimeoutException(@Nullable Path workingDir, Duration timeout) {
            super("Command in %s did not finish within %s and was killed".formatted(
                    workingDir == null ? "the current directory" : workingDir, timeout));
        }
    }
}
