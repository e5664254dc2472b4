package io.moderne.agent.packagemanagement;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;

/**
 * File helpers for the package-manager proxies.
 */
@Slf4j
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Deletes a file, or a directory with everything in it. A path that does not exist is left
     * alone. Symbolic links are deleted, not followed.
     */
    public static void deleteRecursively(Path path) throws IOException {
        if (Files.notExists(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        Files.walkFileTree(path, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, @Nullable IOException exc) throws IOException {
                if (exc != null) {
                    throw exc;
                }
                Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Like {@link #deleteRecursively(Path)}, but a failure is only logged.
     */
    public static void tryDeleteRecursively(Path path) {
        try {
            deleteRecursively(path);
        } catch (IOException e) {
            log.warn("Unable to delete {}", path, e);
        }
    }

    /**
     * Finds the first directory that matches a glob such as {@code /tmp/venv/lib/python*}{@code /site-packages/}.
     * The walk starts at the longest leading part of the pattern without glob characters and goes
     * no deeper than the pattern has name elements; matches are tried in name order.
     *
     * @return the matching directory, or null when there is none.
     */
    public static @Nullable Path findMatchingDir(String glob) throws IOException {
        String pattern = glob;
        while (pattern.length() > 1 && pattern.endsWith("/")) {
            pattern = pattern.substring(0, pattern.length() - 1);
        }

        String[] segments = pattern.split("/", -1);
        int firstGlobSegment = 0;
        while (firstGlobSegment < segments.length && !hasGlobCharacters(segments[firstGlobSegment])) {
            firstGlobSegment++;
        }
        String fixedPrefix = String.join("/", Arrays.copyOfRange(segments, 0, firstGlobSegment));
        if (fixedPrefix.isEmpty() && pattern.startsWith("/")) {
            fixedPrefix = "/";
        }
        // An empty prefix is the current directory; walking it yields paths relative to it, as the
        // pattern is.
        Path root = Path.of(fixedPrefix);
        if (firstGlobSegment == segments.length) {
            return Files.isDirectory(root) ? root : null;
        }
        if (!Files.isDirectory(root)) {
            return null;
        }

        int depth = segments.length - firstGlobSegment;
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
        try (Stream<Path> paths = Files.walk(root, depth)) {
            return paths
                    .filter(p -> !p.equals(root) && Files.isDirectory(p) && matcher.matches(p))
                    .sorted()
                    .findFirst()
                    .orElse(null);
        }
    }

    private static boolean hasGlobCharacters(String segment) {
        for (char c : segment.toCharArray()) {
            if (c == '*' || c == '?' || c == '[' || c == '{' || c == '\\') {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists the files and folders directly inside a directory, in name order. Deleting each entry
     * recursively later removes everything that was there at the time of the listing.
     */
    public static List<Path> findExistingFilesAndFolders(Path dir) throws IOException {
        try (Stream<Path> entries = Files.list(dir)) {
            return entries.sorted().toList();
        }
    }

    /**
     * Writes every file under the directory into the zip file (created, or truncated if it
     * exists). Entry names are relative to the directory and use '/' as separator; empty
     * directories get an entry of their own.
     */
    public static void zipDirectory(Path dir, Path zip) throws IOException {
        Path zipAbsolute = zip.toAbsolutePath().normalize();
        try (OutputStream os = Files.newOutputStream(zip);
             ZipOutputStream zos = new ZipOutputStream(os)) {
            Files.walkFileTree(dir, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes attrs) throws IOException {
                    if (!d.equals(dir) && isEmpty(d)) {
                        zos.putNextEntry(new ZipEntry(entryName(dir, d) + "/"));
                        zos.closeEntry();
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // The zip itself is skipped should it be written inside the directory.
                    if (!attrs.isRegularFile() || file.toAbsolutePath().normalize().equals(zipAbsolute)) {
                        return FileVisitResult.CONTINUE;
                    }
                    ZipEntry entry = new ZipEntry(entryName(dir, file));
                    entry.setLastModifiedTime(attrs.lastModifiedTime());
                    zos.putNextEntry(entry);
                    Files.copy(file, zos);
                    zos.closeEntry();
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    private static boolean isEmpty(Path dir) throws IOException {
        try (Stream<Path> entries = Files.list(dir)) {
            return entries.findAny().isEmpty();
        }
    }

    private static String entryName(Path base, Path path) {
        List<String> names = new ArrayList<>();
        for (Path name : base.relativize(path)) {
            names.add(name.toString());
        }
        return String.join("/", names);
    }

    /**
     * Copies everything under {@code source} into {@code target}, creating directories as needed.
     * Files already in the target stay unless the source has a file of the same relative path,
     * which replaces them.
     */
    public static void copyAndMergeDirectoryContentInto(Path source, Path target) throws IOException {
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(target.resolve(source.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, target.resolve(source.relativize(file).toString()),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
