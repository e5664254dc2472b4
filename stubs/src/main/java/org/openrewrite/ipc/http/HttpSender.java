// Stand-in for the maker's HttpSender (org.openrewrite.ipc.http), written from its callers.
package org.openrewrite.ipc.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * Sends an HTTP request and hands back the response, whose body is released by closing it.
 */
public interface HttpSender {

    Response send(Request request);

    enum Method {
        GET,
        HEAD,
        POST,
        PUT,
        PATCH,
        DELETE,
        OPTIONS
    }

    /**
     * A request; a null method means GET and an empty entity means no body.
     */
    @Value
    class Request {
        URL url;
        byte[] entity;
        @Nullable
        Method method;
        Map<String, String> requestHeaders;
    }

    class Response implements AutoCloseable {
        private final int code;
        private final @Nullable InputStream body;
        private final Runnable onClose;

        public Response(int code, @Nullable InputStream body, Runnable onClose) {
            this.code = code;
            this.body = body;
            this.onClose = onClose;
        }

        public int getCode() {
            return code;
        }

        /**
         * The body, or an empty stream when the response has none.
         */
        public InputStream getBody() {
            return body == null ? new ByteArrayInputStream(new byte[0]) : body;
        }

        @Override
        public void close() {
            onClose.run();
        }
    }
}
