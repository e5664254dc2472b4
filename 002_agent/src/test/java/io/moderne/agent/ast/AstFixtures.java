/*
 * Builds test fixtures on disk: small jar files with a chosen modification time, and a packed
 * Maven repository index for a folder of such jars. jar writes one entry per file and sets the
 * timestamp last. index wires the Maven indexer through a Guice/Sisu injector, adds every jar
 * found under the folder to a temporary indexing context, commits it and packs the result into
 * repo/.index. The work folder and the context are removed afterwards even if indexing fails.
 */
package io.moderne.agent.ast;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.apache.lucene.search.IndexSearcher;
import org.apache.maven.index.ArtifactContext;
import org.apache.maven.index.ArtifactContextProducer;
import org.apache.maven.index.Indexer;
import org.apache.maven.index.context.IndexingContext;
import org.apache.maven.index.creator.MinimalArtifactInfoIndexCreator;
import org.apache.maven.index.packer.DefaultIndexPacker;
import org.apache.maven.index.packer.IndexPackingRequest;
import org.eclipse.sisu.space.DefaultClassFinder;
import org.eclipse.sisu.space.SpaceModule;
import org.eclipse.sisu.space.URLClassSpace;
import org.eclipse.sisu.wire.WireModule;
import org.jspecify.annotations.Nullable;
import org.springframework.util.FileSystemUtils;

/** Artifact jars and a Maven repository index for the AST tests. */
final class AstFixtures {
    /** A jar holding scm.properties when given, last modified at epochMillis. */
    static Path jar(Path file, @Nullable String scmProperties, long epochMillis) throws IOException {
        // Parent folders are created so callers can pass a path deep inside a repository layout
        // that does not exist yet.
        Files.createDirectories(file.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file))) {
            // Without scm.properties the jar holds name.txt with its own path, so jars at
            // different paths get different contents.
            out.putNextEntry(new JarEntry(scmProperties == null ? "name.txt" : "scm.properties"));
            out.write((scmProperties == null ? file.toString() : scmProperties).getBytes());
        }
        // The time is set after the stream is closed; writing or closing later would overwrite it
        // with the current time.
        Files.setLastModifiedTime(file, FileTime.fromMillis(epochMillis));
        return file;
    }

    /** Writes repo/.index for the jars in the Maven repository folder repo, built by the indexer library. */
    static void index(Path repo) throws Exception {
        // Sisu scans the test class path for org.apache.maven.* components, so the indexer's
        // implementations are found without listing them by hand.
        Injector injector = Guice.createInjector(new WireModule(new SpaceModule(
                new URLClassSpace(AstFixtures.class.getClassLoader()), new DefaultClassFinder("org.apache.maven.*"), false)));
        Indexer indexer = injector.getInstance(Indexer.class);
        Path work = Files.createTempDirectory("index-work");
        // The repository folder is indexed in place, while the Lucene files go to a separate
        // temporary work folder.
        IndexingContext context = indexer.createIndexingContext("fixture", "fixture", repo.toFile(), work.toFile(),
                null, null, true, true, List.of(injector.getInstance(MinimalArtifactInfoIndexCreator.class)));
        try (Stream<Path> files = Files.walk(repo)) {
            List<ArtifactContext> artifacts = new ArrayList<>();
            ArtifactContextProducer producer = injector.getInstance(ArtifactContextProducer.class);
            files.filter(f -> f.toString().endsWith(".jar")).forEach(f -> artifacts.add(producer.getArtifactContext(context, f.toFile())));
            indexer.addArtifactsToIndex(artifacts, context);
            // Committing before acquiring the searcher makes the added artifacts visible to the
            // reader that is packed.
            context.commit();
            IndexSearcher searcher = context.acquireIndexSearcher();
            IndexPackingRequest request = new IndexPackingRequest(context, searcher.getIndexReader(), repo.resolve(".index").toFile());
            // Only the V1 format is written to repo/.index.
            request.setFormats(List.of(IndexPackingRequest.IndexFormat.FORMAT_V1));
            injector.getInstance(DefaultIndexPacker.class).packIndex(request);
            context.releaseIndexSearcher(searcher);
        } finally {
            // The true flag also deletes the context's files; the work folder is then removed as a
            // whole.
            indexer.closeIndexingContext(context, true);
            FileSystemUtils.deleteRecursively(work);
        }
    }
}
