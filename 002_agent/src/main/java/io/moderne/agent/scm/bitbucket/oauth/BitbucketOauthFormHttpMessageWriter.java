package io.moderne.agent.scm.bitbucket.oauth;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.reactivestreams.Publisher;
import org.springframework.core.ResolvableType;
import org.springframework.http.MediaType;
import org.springframework.http.ReactiveHttpOutputMessage;
import org.springframework.http.client.reactive.ClientHttpRequest;
import org.springframework.http.codec.FormHttpMessageWriter;
import org.springframework.http.codec.HttpMessageWriter;
import org.springframework.util.MultiValueMap;

import reactor.core.publisher.Mono;

/**
 * Writes application/x-www-form-urlencoded bodies like {@link FormHttpMessageWriter}, first
 * letting the signer sign the request again with the form parameters included. Registered as a
 * custom codec, it is consulted before the default form writer.
 */
public class BitbucketOauthFormHttpMessageWriter implements HttpMessageWriter<MultiValueMap<String, String>> {
    private final BitbucketOauthRequestSigner signer;
    private final FormHttpMessageWriter delegate = new FormHttpMessageWriter();

    public BitbucketOauthFormHttpMessageWriter(BitbucketOauthRequestSigner signer) {
        this.signer = signer;
    }

    @Override
    public List<MediaType> getWritableMediaTypes() {
        return delegate.getWritableMediaTypes();
    }

    @Override
    public boolean canWrite(ResolvableType elementType, @Nullable MediaType mediaType) {
        return delegate.canWrite(elementType, mediaType);
    }

    @Override
    public Mono<Void> write(Publisher<? extends MultiValueMap<String, String>> inputStream, ResolvableType elementType,
                            @Nullable MediaType mediaType, ReactiveHttpOutputMessage message, Map<String, Object> hints) {
        return Mono.from(inputStream).flatMap(form -> {
            // Headers are still writable here: they are committed when the body is written.
            if (message instanceof ClientHttpRequest request) {
                signer.sign(request.getMethod(), request.getURI(), request.getHeaders(), form);
            }
            return delegate.write(Mono.just(form), elementType, mediaType, message, hints);
        });
    }
}
