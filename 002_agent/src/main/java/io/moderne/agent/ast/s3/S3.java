/*
 * Downloads LST jars from one configured S3 bucket into a folder under the user's home and lists
 * new jar objects in that bucket incrementally. The constructor builds the S3 client from the
 * configuration: static keys are used when both are present, otherwise a named profile; region,
 * endpoint and an HTTP client trusting all certificates are each set only when configured. Listing
 * keeps a per-bucket cursor in a shared map, so each call resumes after the greatest jar key it
 * returned before. Downloads write the object named by an artifact's location to a fresh randomly
 * named file.
 */
package io.moderne.agent.ast.s3;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.binder.system.DiskSpaceMetrics;
import io.moderne.agent.artifact.config.S3Configuration;
import io.moderne.agent.ast.ArtifactRepository;
import io.moderne.agent.ast.AstArtifact;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.MetricsHelper;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.internal.http.loader.DefaultSdkHttpClientBuilder;
import software.amazon.awssdk.http.SdkHttpConfigurationOption;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.utils.AttributeMap;

@Slf4j
public class S3 extends ArtifactRepository {
    /**
     * Keyed by the bucket URI string, valued with the greatest key the last non-empty listing saw.
     * Once an entry exists, modifiedSince is ignored for that bucket and listings resume strictly
     * after this key.
     */
    private final Map<String, String> bucketToLastKey = new ConcurrentHashMap<>();
    private final S3Configuration s3;
    private final S3Client s3Client;
    private final Path downloadPath;

    /**
     * When neither credentials nor region are configured, the builder is left alone and the SDK's
     * default credential and region lookup applies.
     */
    public S3(S3Configuration s3, Scheduler astDownloader) {
        super(astDownloader);
        this.s3 = s3;

        S3ClientBuilder builder = S3Client.builder();
        if (s3.getAccessKey() != null && s3.getSecretKey() != null) {
            builder.credentialsProvider(
                    StaticCredentialsProvider.create(
                            AwsBasicCredentials.create(
                                    s3.getAccessKey(),
                                    s3.getSecretKey()
                            )
                    )
            );
        } else if (s3.getProfile() != null) {
            builder.credentialsProvider(
                    ProfileCredentialsProvider.builder()
                            .profileName(s3.getProfile())
                            .build()
            );
        }

        if (s3.getRegion() != null) {
            builder.region(Region.of(s3.getRegion()));
        }

        if (s3.getEndpointUrl() != null) {
            builder.endpointOverride(s3.getEndpointUrl());
        }

        if (s3.isSkipSsl()) {
            builder.httpClient(
                    new DefaultSdkHttpClientBuilder()
                            .buildWithDefaults(
                                    AttributeMap.builder()
                                            .put(SdkHttpConfigurationOption.TRUST_ALL_CERTIFICATES, true)
                                            .build()
                            )
            );
        }
        this.s3Client = builder.build();

        // Resolves to ~/.moderne/lst. If it cannot be created, the constructor fails with
        // UncheckedIOException, so no instance exists without a download folder.
        this.downloadPath = Path.of(System.getProperty("user.home")).resolve(".moderne").resolve("lst");
        if (Files.notExists(downloadPath)) {
            try {
                Files.createDirectories(downloadPath);
            } catch (IOException e) {
                throw new UncheckedIOException(
                        "Unable to create folder to download LSTs in: " + downloadPath,
                        e
                );
            }
        }
        // Registers disk-space gauges for the download folder in the global Micrometer registry.
        new DiskSpaceMetrics(downloadPath.toFile(), Tags.of("use", "Artifactory LST downloads")).bindTo(Metrics.globalRegistry);
    }

    @Override
    public URI getUrl() {
        return s3.getBucketUri();
    }

    @Override
    protected Mono<Path> downloadAstAsFileInternal(AstArtifact astArtifact) {
        // The name is picked when the Mono is assembled, not per subscription, so a resubscribed
        // Mono reuses the same path; TRUNCATE_EXISTING then overwrites any earlier partial
        // content.
        Path file = downloadPath.resolve(UUID.randomUUID() + ".jar");
        // Defers the blocking S3 fetch until subscription, so it runs on whatever thread
        // subscribes.
        return Mono.defer(() -> {
            // The bucket is parsed from the configured URI on every call; a URI without a bucket
            // part yields an error signal instead of a request.
            Optional<String> maybeBucket = s3Client.utilities().parseUri(s3.getBucketUri()).bucket();
            if (maybeBucket.isEmpty()) {
                return Mono.error(new IllegalArgumentException("Bucket not found: " + s3.getBucketUri()));
            }
            GetObjectRequest request = GetObjectRequest.builder()
                    .bucket(maybeBucket.get())
                    .key(astArtifact.getLocation())
                    .build();
            // Both streams close before the Mono is returned, so the file is fully written when
            // the path is emitted. An IOException while copying deletes the partial file before
            // signalling the error.
            try (ResponseInputStream<GetObjectResponse> object = s3Client.getObject(request);
                 OutputStream fos = Files.newOutputStream(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
            ) {
                object.transferTo(fos);
                return Mono.just(file);
            } catch (IOException e) {
                deleteLst(file);
                return Mono.error(e);
            }
        });
    }

    @Override
    public Flux<AstArtifact> listAstArtifacts(@Nullable ZonedDateTime modifiedSince, @Nullable ZonedDateTime modifiedBefore) {
        // The single dummy element exists only so publishOn can move the blocking list call onto
        // the bounded elastic scheduler.
        return Mono.just(1)
                .publishOn(Schedulers.boundedElastic())
                .flatMapMany(ignored -> {
                    // Every exit path below stops this sample, tagging it as an error, an empty
                    // outcome or a found outcome.
                    Timer.Sample sample = Timer.start();
                    Timer.Builder timer = Timer.builder("moderne.agent.s3.list")
                            .tag("bucket.uri", s3.getBucketUri().toString());

                    Optional<String> maybeBucket = s3Client.utilities().parseUri(s3.getBucketUri()).bucket();
                    if (maybeBucket.isEmpty()) {
                        UncheckedIOException e = new UncheckedIOException(new IOException("Bucket not found: " + s3.getBucketUri()));
                        sample.stop(MetricsHelper.errorTags(timer, e).register(Metrics.globalRegistry));
                        return Mono.error(e);
                    }

                    // The first listing for a bucket starts after an hour prefix: modifiedSince,
                    // or now minus 4 hours, formatted as yyyy/MM/dd/HH (for example hour 9 gives
                    // ".../09"). S3 then returns only keys sorting after that string.
                    String key;
                    if (bucketToLastKey.containsKey(s3.getBucketUri().toString())) {
                        key = bucketToLastKey.get(s3.getBucketUri().toString());
                    } else {
                        key = Objects.requireNonNullElseGet(modifiedSince, () -> ZonedDateTime.now().minusHours(4))
                                .format(DateTimeFormatter.ofPattern("yyyy/MM/dd/HH"));
                    }

                    log.debug("Listing S3 artifacts from {} after key {}", s3.getBucketUri(), key);
                    // startAfter is exclusive, and only one page is requested per call (S3 returns
                    // at most 1000 keys per page). Any remaining keys are reached by later calls
                    // through the stored cursor.
                    ListObjectsV2Request request = ListObjectsV2Request.builder()
                            .bucket(maybeBucket.get())
                            .startAfter(key)
                            .build();

                    try {
                        List<S3Object> allContents = s3Client.listObjectsV2(request).contents();

                        // Guard: filter out non-JAR files and empty objects (e.g. S3 directory placeholder objects)
                        List<S3Object> contents = allContents.stream()
                                .filter(obj -> obj.size() > 0 && obj.key().endsWith(".jar"))
                                .sorted(Comparator.comparing(S3Object::key))
                                .toList();

                        // Example: a page of 10 objects with 3 zero-size placeholders and no other
                        // non-jar keys leaves 7 contents and logs 3 skipped.
                        int skipped = allContents.size() - contents.size();
                        if (skipped > 0) {
                            log.info("Filtered out {} non-JAR or empty objects from S3 listing for {}",
                                    skipped, s3.getBucketUri());
                        }

                        if (contents.isEmpty()) {
                            // A page of only non-JAR or empty objects still moves the next listing past it
                            if (!allContents.isEmpty()) {
                                // The S3 page is already in key order, so its last element is the
                                // greatest key seen.
                                bucketToLastKey.put(s3.getBucketUri().toString(), allContents.get(allContents.size() - 1).key());
                            }
                            // No cursor update happens when the page itself was empty; the next
                            // call repeats the same start key.
                            sample.stop(MetricsHelper.successTags(timer.tag("outcome", "empty")).register(Metrics.globalRegistry));
                            return Flux.empty();
                        }

                        // contents was sorted by key, so the last element is the greatest jar key.
                        // Non-jar keys after it on this page are listed again next time and
                        // filtered again.
                        bucketToLastKey.put(s3.getBucketUri().toString(), contents.get(contents.size() - 1).key());
                        sample.stop(MetricsHelper.successTags(timer.tag("outcome", "found")).register(Metrics.globalRegistry));

                        // Records how many jar artifacts each non-empty listing produced.
                        DistributionSummary.builder("moderne.agent.s3.list.artifacts")
                                .tag("bucket.uri", s3.getBucketUri().toString())
                                .register(Metrics.globalRegistry)
                                .record(contents.size());

                        // Each artifact carries the bucket URI, the object key as its location,
                        // and the last-modified time in epoch milliseconds.
                        return Flux.fromIterable(
                                contents.stream()
                                        .map(c -> new AstArtifact(s3.getBucketUri(), c.key(), c.lastModified().toEpochMilli()))
                                        .toList()
                        );
                    } catch (Exception e) {
                        // The cursor is not advanced on failure, so the next call retries from the
                        // same start key.
                        sample.stop(MetricsHelper.errorTags(timer, e).register(Metrics.globalRegistry));
                        log.error("Error listing S3 artifacts from {}", s3.getBucketUri(), e);
                        return Mono.error(e);
                    }
                });
    }
}
