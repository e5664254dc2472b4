package io.moderne.agent.llm;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.HttpToolConfiguration;
import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.validators.url.ValidURL;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.net.URL;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * An LLM API reached through the agent, bound from moderne.agent.llm. Requests to its URL get the
 * API key in the header its provider expects.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class LlmConfiguration implements HttpToolConfiguration {
    @NotNull(message = "LLM provider must be provided")
    Provider provider;

    @NotNull(message = "LLM URL must be provided")
    @ValidURL
    URL url;

    /**
     * Transient and left out of toString, keeping the key out of Java serialization and logs.
     */
    @ToString.Exclude
    @NotEmpty(message = "LLM apiKey must be provided")
    transient String apiKey;

    @Nullable ProxyConfig proxy;

    boolean valid;

    boolean skipSsl;

    boolean skipValidateConnectivity;

    public enum Provider {
        OPEN_AI,
        MISTRAL,
        ANTHROPIC,
        GEMINI
    }
}
