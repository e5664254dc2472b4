/*
 * Fetches the list of agents over one RSocket requester and sends request-response, stream and
 * channel calls to chosen agents. A call goes straight to its route for a direct local connection,
 * and otherwise through a route prefixed with the agent's id. The agent list comes from the
 * "/agents" route, is shuffled, and is cached for ten seconds; each request sends an etag taken
 * from the previous response. The filtering methods read from that cached list and fail with
 * NoAgentsException when nothing matches. The static firstValue helpers send a request to all
 * candidate agents and keep the first result that emits, falling back to the last agent's outcome.
 */
package io.moderne.agent;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.agent.exception.NoAgentsException;
import io.moderne.common.DeployedEnvironment;
import io.moderne.metrics.ReactorMetrics;
import io.rsocket.exceptions.ConnectionErrorException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.reactivestreams.Publisher;
import org.springframework.messaging.rsocket.RSocketRequester;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Signal;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

/**
 * Selects agents and makes requests of them over RSocket.
 */
@RequiredArgsConstructor
public class AgentRouter implements Disposable {
    /**
     * Used both for the "/agents" lookup and for every per-agent request.
     */
    private final RSocketRequester requester;

    @Getter
    private final ObjectMapper objectMapper;

    /**
     * Starts as a random UUID and is replaced by the etag from each successful "/agents" response.
     */
    private UUID listAgentsEtag = UUID.randomUUID();
    /**
     * Null until the first allAgents call. It then holds a single cached Mono that every later
     * caller reuses.
     */
    private Mono<List<Agent>> agents = null;

    /**
     * Guards only the lazy creation of the cached Mono, so that concurrent first callers end up
     * with the same instance.
     */
    private final Object[] lock = new Object[]{};

    public Mono<List<Agent>> allAgents() {
        return allAgents(Schedulers.boundedElastic());
    }

    /**
     * The publishOn scheduler takes effect only on the call that builds the cached Mono. Later
     * calls return that same Mono whatever scheduler they pass.
     */
    public Mono<List<Agent>> allAgents(Scheduler publishOn) {
        synchronized (lock) {
            if (agents == null) {
                // Each refresh hands out a new list and keeps it here as the fallback when a refresh
                // completes empty, so a list already handed out is never cleared under its reader.
                AtomicReference<List<Agent>> lastAgents = new AtomicReference<>(List.of());
                // cache(10 s) replays the outcome to every subscriber for ten seconds, whether
                // that is a list or, in prod, an error. The first subscriber after expiry triggers
                // a fresh "/agents" request through the deferred call.
                this.agents =
                        Mono.defer(() -> requester.route("/agents")
                                .data(listAgentsEtag == null ? UUID.randomUUID() : listAgentsEtag)
                                .retrieveMono(AllAgents.class))
                                .map(allAgents -> {
                                    // The list is copied before shuffling so the response's own
                                    // list is left unchanged. Shuffling makes the order in which
                                    // agents are tried vary between refreshes.
                                    List<Agent> fresh = new ArrayList<>(allAgents.getAgents());
                                    // If a response carries no etag, the next request sends a new
                                    // random UUID in its place.
                                    listAgentsEtag = allAgents.getETag();
                                    Collections.shuffle(fresh);
                                    lastAgents.set(fresh);
                                    return fresh;
                                })
                                .onErrorResume(t -> {
                                    // Keep-alive timeouts are counted separately before the
                                    // environment check decides whether the error propagates.
                                    if (t instanceof ConnectionErrorException && t.getMessage() != null && t.getMessage().contains("No keep-alive acks for")) {
                                        Metrics.counter("moderne.agent.router.no.keep.alive.acks").increment();
                                    }
                                    // Outside prod, complete empty so the cached list is used and the request is retried later;
                                    // in prod, propagate the error
                                    return DeployedEnvironment.whereAmI().isNotProd() ? Mono.empty() : Mono.error(t);
                                })
                                .switchIfEmpty(Mono.fromSupplier(lastAgents::get)) // if no agents are returned, the current list is cached for the next ten seconds
                                .doOnNext(a -> Metrics.counter("moderne.agent.router.get.agents").increment())
                                .publishOn(publishOn)
                                .cache(Duration.ofSeconds(10));
            }
            return agents;
        }
    }

    /**
     * Filter the set of agents that can service an arbitrary request
     *
     * @param agentFilter Select the agents that meet the requirements of the request.
     * @return A list of {@link Agent}s that meet the specified criteria.
     */
    public Flux<Agent> agents(Predicate<Agent> agentFilter) {
        // With no origin, an empty result fails with the plain NoAgentsException.
        return agentsInternal(agentFilter, null);
    }

    /**
     * Select the agents for a specific origin (repo or scm provider)
     */
    public Flux<Agent> agentsForOrigin(String origin) {
        // The origin is passed along so that the NoAgentsException raised when nothing matches
        // names it.
        return agentsInternal(agent -> agent.hasTool(origin), origin);
    }

    /**
     * Find the API URL of the tool configured for a specific origin (repo or scm provider)
     */
    public Mono<String> apiOriginForOrigin(String origin) {
        // Uses the last matching agent in the shuffled order. If that agent has no tool for the
        // origin, mapNotNull leaves the result empty.
        return agentsForOrigin(origin)
                .last()
                .mapNotNull(agent -> agent.findTool(origin))
                .map(HttpToolConfiguration::getApiUrl);
    }

    /**
     * Fails with NoAgentsException both when the fetched list is empty and when the filter rejects
     * every agent.
     */
    private Flux<Agent> agentsInternal(Predicate<Agent> agentFilter, @Nullable String origin) {
        return allAgents()
                .flatMapMany(Flux::fromIterable)
                .filter(agentFilter)
                .transform(ReactorMetrics.recordFluxMetrics(Timer.start(), Timer.builder("moderne.agent.find.agents")))
                .switchIfEmpty(Flux.error(origin == null ? new NoAgentsException() : new NoAgentsException(origin)));
    }

    /**
     * Run `op` on all agents, return the first that produces a value
     */
    public static <T> Mono<T> firstValue(Flux<Mono<T>> op) {
        // op emits one Mono per agent. The transform reduces them to a single Mono, next takes it,
        // and flatMap subscribes to it to produce the value.
        return op.transform(firstValue()).next().flatMap(Function.identity());
    }

    public <T> Mono<T> retrieveFirstValue(Predicate<Agent> filter, String route, @Nullable Object data, Class<T> dataType) {
        return firstValue(agents(filter)
                .map(agent -> retrieveMono(agent, route, data, dataType)));
    }

    /**
     * cache(1) keeps the last inner Mono so it can be emitted again. flatMap subscribes to every
     * inner Mono at once, and materialize with the hasValue filter discards errors and empty
     * completions. The first value wins and next cancels the rest. For example, if A fails, B is
     * empty and C emits x, the result is x. If none emits, C's Mono is re-emitted and subscribed
     * again by firstValue, so C's error or empty result becomes the outcome.
     */
    public static <T> Function<Flux<Mono<T>>, Flux<Mono<T>>> firstValue() {
        return f -> {
            Flux<Mono<T>> rememberLast = f.cache(1);

            // Fall back to the last result when none produces a value
            return rememberLast.flatMap(Mono::materialize)
                    .filter(Signal::hasValue)
                    .<T>dematerialize()
                    .map(Mono::just)
                    .next()
                    .switchIfEmpty(rememberLast.next())
                    .flux();
        };
    }

    public static <T> Mono<Flux<T>> firstValues(Flux<Flux<T>> op) {
        return op.transform(firstValues()).next();
    }

    public <T> Mono<Flux<T>> retrieveFirstValues(Predicate<Agent> filter, String route, @Nullable Object data, Class<T> dataType) {
        return firstValues(agents(filter)
                .map(agent -> retrieveFlux(agent, route, data, dataType)));
    }

    /**
     * Each inner Flux is cached in full and counts as a value only once it completes, since then()
     * waits for completion. A stream that completes empty still wins, while a stream that errors
     * is skipped. The winning Flux replays its elements from the cache.
     */
    public static <T> Function<Flux<Flux<T>>, Flux<Flux<T>>> firstValues() {
        return f -> firstValue(f.map(f2 -> {
            Flux<T> remember = f2.cache();
            return remember.then(Mono.just(remember));
        })).flux();
    }

    public <T> Function<Flux<Agent>, Flux<Mono<T>>> retrieveMono(String route, Class<T> dataType) {
        return retrieveMono(route, null, dataType);
    }

    public <T> Function<Flux<Agent>, Flux<Mono<T>>> retrieveMono(String route, @Nullable Object data, Class<T> dataType) {
        return agents -> agents.map(agent -> retrieveMono(agent, route, data, dataType));
    }

    /**
     * For an agent that isn't a direct local connection, the route is nested under the agent's id.
     * For example, route "/foo" for agent "a1" becomes "/requestResponse/a1/foo", or
     * "/requestResponsePayload/a1/foo" when data is sent. The timer records against service-level
     * buckets at 100 ms, 1 s and 10 s.
     */
    public <T> Mono<T> retrieveMono(Agent agent, String route, @Nullable Object data, Class<T> dataType) {
        Timer.Sample start = Timer.start();
        Timer.Builder timer = Timer.builder("rsocket.client.requests")
                .tag("route", route)
                .serviceLevelObjectives(Duration.ofMillis(100), Duration.ofSeconds(1), Duration.ofSeconds(10));

        Mono<T> response;
        if (data == null) {
            response = (agent.isDirectLocalConnection() ?
                    requester.route(route) :
                    requester.route("/requestResponse/{agent}{route}", agent.getId(), route))
                    .retrieveMono(dataType);
        } else {
            response = (agent.isDirectLocalConnection() ?
                    requester.route(route) :
                    requester.route("/requestResponsePayload/{agent}{route}", agent.getId(), route))
                    .data(data).retrieveMono(dataType);
        }
        // publishOn moves downstream signals onto the boundedElastic scheduler, so subscribers'
        // work doesn't run on the thread that delivers the RSocket response.
        return response
                .transform(ReactorMetrics.recordMonoMetrics(start, timer))
                .publishOn(Schedulers.boundedElastic());
    }

    public <T> Function<Flux<Agent>, Flux<Flux<T>>> retrieveFlux(String route, Class<T> dataType) {
        return retrieveFlux(route, null, dataType);
    }

    public <T> Function<Flux<Agent>, Flux<Flux<T>>> retrieveFlux(String route, @Nullable Object data, Class<T> dataType) {
        return agents -> agents.map(agent -> retrieveFlux(agent, route, data, dataType));
    }

    /**
     * When data is a Publisher, the call becomes a channel that streams it to the agent. Any other
     * non-null data is sent as a single payload with a stream response. Routing, metrics and
     * scheduling otherwise match the single-value variant.
     */
    public <T> Flux<T> retrieveFlux(Agent agent, String route, @Nullable Object data, Class<T> dataType) {
        Timer.Sample start = Timer.start();
        Timer.Builder timer = Timer.builder("rsocket.client.requests")
                .tag("route", route)
                .serviceLevelObjectives(Duration.ofMillis(100), Duration.ofSeconds(1), Duration.ofSeconds(10));

        Flux<T> response;
        if (data == null) {
            response = (agent.isDirectLocalConnection() ?
                    requester.route(route) :
                    requester.route("/requestStream/{agent}{route}", agent.getId(), route))
                    .retrieveFlux(dataType);
        } else {
            response = (agent.isDirectLocalConnection() ?
                    requester.route(route) :
                    requester.route(
                            (data instanceof Publisher ? "/requestChannel" : "/requestStreamPayload") + "/{agent}{route}",
                            agent.getId(), route)
            ).data(data).retrieveFlux(dataType);
        }
        return response
                .transform(ReactorMetrics.recordFluxMetrics(start, timer))
                .publishOn(Schedulers.boundedElastic());
    }

    /**
     * Disposes the requester shared by all calls, so every later request through this router goes
     * over a disposed requester.
     */
    public void dispose() {
        requester.dispose();
    }
}
