/*
 * Sends OpenRewrite HTTP requests through a reactive WebClient whose connector is wrapped in an
 * RSocket tunnel connector built from the agent router, with a pooled Reactor Netty client inside
 * it. send resolves the method and URI and attaches the entity as a body when it is non-empty. It
 * then hands off to one of two response builders chosen at construction: one buffers the whole
 * body in memory, the other streams it into a temporary file. Each builder stops the timer sample
 * and the long-task timer that send started, and maps failures to status codes instead of
 * throwing. Callers release the body through the returned Response's close action, which in the
 * file path also deletes the temp file.
 */
package io.moderne.agent;

import io.micrometer.common.KeyValue;
import io.micrometer.core.instrument.LongTaskTimer;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.agent.exception.NoAgentsException;
import io.moderne.agent.rsocket.RSocketTunnelClientHttpConnector;
import io.netty.handler.codec.DecoderException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLHandshakeException;

import lombok.extern.slf4j.Slf4j;

import org.openrewrite.internal.MetricsHelper;
import org.openrewrite.ipc.http.HttpSender;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.http.codec.ClientCodecConfigurer;
import org.springframework.web.reactive.function.client.ClientRequestObservationContext;
import org.springframework.web.reactive.function.client.DefaultClientRequestObservationConvention;
import org.springframework.web.reactive.function.client.ExchangeStrategies;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Flux;
import reactor.netty.http.client.HttpClient;
import reactor.netty.resources.ConnectionProvider;

@Slf4j
public class AgentHttpSender implements HttpSender {
    /**
     * Built once in the constructor and shared by every request, so all calls share one connection
     * pool and one codec size limit.
     */
    private final WebClient webClient;
    /**
     * Whether responses are written to a temporary file instead of being buffered in memory.
     */
    private final boolean supportsLargeFiles;

    /**
     * Defaults to buffering each response body in memory.
     */
    public AgentHttpSender(AgentRouter agentRouter) {
        this(agentRouter, false);
    }

    /**
     * The connection pool queues up to 10000 waiting acquisitions, closes connections idle for 20
     * seconds and retires any connection after 60 seconds. Redirects are followed by the Netty
     * client before a response reaches this class.
     */
    public AgentHttpSender(AgentRouter agentRouter, boolean supportsLargeFiles) {
        this.supportsLargeFiles = supportsLargeFiles;
        this.webClient = WebClient
                .builder()
                // Tag outgoing http requests by host, port and file extension instead of the full URI
                .observationConvention(new DefaultClientRequestObservationConvention() {
                    @Override
                    protected KeyValue uri(ClientRequestObservationContext context) {
                        KeyValue uriPair = super.uri(context);
                        // Without a request there is no URL to derive a value from, so the default
                        // tag is kept.
                        if (context.getRequest() == null) {
                            return uriPair;
                        }
                        URI uri = context.getRequest().url();

                        String fileType = uri.toString().substring(uri.toString().length() - 4);
                        if (!fileType.startsWith(".")) {
                            fileType = null;
                        }
                        // getPort returns -1 when the URL names no explicit port, and in that case
                        // the colon and port are left out.
                        String value = uri.getHost() + (uri.getPort() == -1 ? "" : (":" + uri.getPort())) +
                                       (fileType == null ? "" : "-" + fileType);
                        return KeyValue.of(uriPair.getKey(), value);
                    }
                })
                .exchangeStrategies(ExchangeStrategies
                        .builder()
                        .codecs(codecs -> {
                            ClientCodecConfigurer.ClientDefaultCodecs defaultCodecs = codecs.defaultCodecs();
                            // Raises the in-memory decoding limit to 64,000,000 bytes so that
                            // toEntity(byte[]) in the small-file path can hold bodies up to that
                            // size. Larger bodies are rejected by the codec.
                            defaultCodecs.maxInMemorySize(64_000_000);

                        })
                        .build()
                )
                .clientConnector(new RSocketTunnelClientHttpConnector(agentRouter,
                                new ReactorClientHttpConnector(
                                        HttpClient.create(
                                                        ConnectionProvider.builder("WorkerHttpSenderProvider")
                                                                .pendingAcquireMaxCount(10000)
                                                                .maxIdleTime(Duration.ofSeconds(20))
                                                                .maxLifeTime(Duration.ofSeconds(60))
                                                                .build()
                                                )
                                                .followRedirect(true))
                        )
                )
                .build();
    }

    @Override
    public Response send(Request request) {
        // The timers start before the method and URI are parsed so that parse failures are
        // recorded as errors too.
        Timer.Sample timer = Timer.start();
        Timer.Builder timerBuilder = Timer.builder("moderne.worker.httpsender");
        LongTaskTimer.Sample longTaskTimer = Metrics.more().longTaskTimer("moderne.worker.httpsender.in.progress").start();

        HttpMethod method;
        URI uri;
        try {
            // A request with no method is sent as GET. Otherwise the method's name is mapped
            // through HttpMethod.valueOf.
            if (request.getMethod() == null) {
                method = HttpMethod.GET;
            } else {
                method = HttpMethod.valueOf(request.getMethod().toString());
            }
            // toURI throws URISyntaxException for URLs that aren't valid URIs. That failure lands
            // in the catch below.
            uri = request.getUrl().toURI();
        } catch (Exception e) {
            // Both timers are stopped here before rethrowing, because the response builders that
            // normally stop them are never reached.
            timer.stop(MetricsHelper.errorTags(timerBuilder, e).register(Metrics.globalRegistry));
            longTaskTimer.stop();
            throw new RuntimeException(e);
        }


        WebClient.RequestHeadersSpec<?> bodySpec = webClient.method(method)
                .uri(uri);
        // A body is attached only for a non-empty entity. The cast holds because
        // method(...).uri(...) returns a RequestBodySpec.
        if (request.getEntity().length > 0) {
            bodySpec = ((WebClient.RequestBodySpec) bodySpec).bodyValue(request.getEntity());
        }

        // The mode fixed in the constructor picks the builder. Both builders use the same timers
        // and the same error-to-status mapping.
        return supportsLargeFiles ?
                largeFileResponse(request, bodySpec, timer, timerBuilder, longTaskTimer) :
                smallFileResponse(request, bodySpec, timer, timerBuilder, longTaskTimer);
    }

    /**
     * Blocks for at most 30 seconds for the whole body as a byte array. Request headers are added
     * with add, so a name that is already present gains another value instead of being replaced.
     */
    private Response smallFileResponse(Request request, WebClient.RequestHeadersSpec<?> bodySpec, Timer.Sample timer, Timer.Builder timerBuilder, LongTaskTimer.Sample longTaskTimer) {
        ResponseEntity<byte[]> response;
        try {
            response = bodySpec
                    .headers(existingHeaders -> {
                        for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                            existingHeaders.add(header.getKey(), header.getValue());
                        }
                    })
                    .retrieve()
                    .toEntity(byte[].class)
                    .timeout(Duration.ofSeconds(30))
                    .block();
            assert response != null;
            timer.stop(MetricsHelper.successTags(timerBuilder).register(Metrics.globalRegistry));
        } catch (Throwable e) {
            // block() wraps checked exceptions such as TimeoutException in a runtime exception.
            // Unwrapping one cause lets the instanceof checks below match them, and a throwable
            // without a cause is used as is.
            Throwable t = e.getCause() == null ? e : e.getCause();
            timer.stop(MetricsHelper.errorTags(timerBuilder, t).register(Metrics.globalRegistry));
            // A 30-second timeout becomes a 408 with no body.
            if (t instanceof TimeoutException) {
                response = ResponseEntity
                        .status(HttpStatus.REQUEST_TIMEOUT)
                        .build();
            } else if (t instanceof WebClientResponseException w) {
                response = ResponseEntity
                        .status(w.getRawStatusCode())
                        .headers(w.getHeaders())
                        .body(w.getResponseBodyAsByteArray());
            } else if (t instanceof NoAgentsException ||
                       t instanceof UnknownHostException || t instanceof SSLHandshakeException ||
                       (t instanceof DecoderException && t.getCause() != null && t.getCause() instanceof SSLHandshakeException)) {
                response = ResponseEntity
                        .status(HttpStatus.NOT_FOUND)
                        .build();
            } else {
                response = ResponseEntity
                        .status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .build();
                log.error("Unexpected exception making HTTP request to {}", request.getUrl().toString(), t);
            }
        } finally {
            // Runs on success and on every failure branch, so the in-progress gauge always drops
            // back.
            longTaskTimer.stop();
        }

        // The body is null for responses built without one, such as the 408, 404 and 500 above.
        // The close action skips closing in that case.
        InputStream bodyInputStream = response.getBody() == null ? null : new ByteArrayInputStream(response.getBody());
        return new Response(
                response.getStatusCodeValue(),
                bodyInputStream,
                () -> {
                    try {
                        if (bodyInputStream != null) {
                            bodyInputStream.close();
                        }
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
        );
    }

    /**
     * Streams the body into a temporary file instead of memory and applies no timeout. On success
     * the status is always reported as 200, because retrieve() turns 4xx and 5xx statuses into
     * WebClientResponseException before anything is written.
     */
    private Response largeFileResponse(Request request, WebClient.RequestHeadersSpec<?> bodySpec, Timer.Sample timer, Timer.Builder timerBuilder, LongTaskTimer.Sample longTaskTimer) {
        Response response;

        try {
            // Write response to a temp file
            Path downloadPath = Files.createTempFile("agentDownload", "");

            // The Flux is lazy. No request is sent until DataBufferUtils.write subscribes and
            // block() waits for the file to be fully written.
            Flux<DataBuffer> res = bodySpec
                    .headers(existingHeaders -> {
                        for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                            existingHeaders.add(header.getKey(), header.getValue());
                        }
                    })
                    .retrieve()
                    .bodyToFlux(DataBuffer.class);

            // Wait for the response to land
            DataBufferUtils.write(res, downloadPath)
                    .doOnError(e -> downloadPath.toFile().delete())
                    .block();
            // The timer is stopped only after the write completes, so it measures the full
            // download.
            timer.stop(MetricsHelper.successTags(timerBuilder).register(Metrics.globalRegistry));
            // The file stays on disk while the caller reads it. The close action closes the stream
            // and then deletes the file, so callers must close the Response to free the disk
            // space.
            InputStream bodyInputStream = Files.newInputStream(downloadPath);

            response = new Response(
                    200,
                    bodyInputStream,
                    () -> {
                try {
                    bodyInputStream.close();
                    Files.deleteIfExists(downloadPath);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        } catch (Throwable e) {
            // Failures are unwrapped as in the in-memory path, which also covers an IOException
            // from creating the temp file or opening the stream.
            Throwable t = e.getCause() == null ? e : e.getCause();
            timer.stop(MetricsHelper.errorTags(timerBuilder, t).register(Metrics.globalRegistry));
            if (t instanceof TimeoutException) {
                response = new Response(
                        HttpStatus.REQUEST_TIMEOUT.value(),
                        null,
                        () -> {
                        });
            } else if (t instanceof WebClientResponseException w) {
                // Error bodies are small enough to keep in memory, so they are buffered rather
                // than written to a file.
                InputStream bodyInputStream = new ByteArrayInputStream(w.getResponseBodyAsByteArray());
                response = new Response(
                        w.getRawStatusCode(),
                        bodyInputStream,
                        () -> {
                            try {
                                bodyInputStream.close();
                            } catch (IOException e1) {
                                throw new UncheckedIOException(e1);
                            }
                        });
            } else if (t instanceof NoAgentsException ||
                       t instanceof UnknownHostException || t instanceof SSLHandshakeException ||
                       (t instanceof DecoderException && t.getCause() != null && t.getCause() instanceof SSLHandshakeException)) {
                // The same failures that map to 404 in the in-memory path map to a 404 with no
                // body here.
                response = new Response(
                        HttpStatus.NOT_FOUND.value(),
                        null,
                        () -> {
                        });
            } else {
                response = new Response(
                        HttpStatus.INTERNAL_SERVER_ERROR.value(),
                        null,
                        () -> {
                        });
                log.error("Unexpected exception making HTTP request to {}", request.getUrl().toString(), t);
            }
        } finally {
            // Stops the in-progress timer whether the download succeeded or failed.
            longTaskTimer.stop();
        }
        return response;
    }
}
