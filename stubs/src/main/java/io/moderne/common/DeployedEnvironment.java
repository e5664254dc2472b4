// Stand-in for the maker's DeployedEnvironment (io.moderne.common), written from its callers.
package io.moderne.common;

import java.util.Arrays;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Where this process is deployed. Read from the system property {@value #PROPERTY} or, failing
 * that, the environment variable {@value #ENV_VAR}; unset means {@link #Independent}.
 */
public enum DeployedEnvironment {
    Independent,
    Dev,
    Staging,
    Prod;

    public static final String PROPERTY = "moderne.environment";
    public static final String ENV_VAR = "MODERNE_ENVIRONMENT";

    public static DeployedEnvironment whereAmI() {
        String setting = System.getProperty(PROPERTY);
        if (setting == null || setting.isBlank()) {
            setting = System.getenv(ENV_VAR);
        }
        return parse(setting);
    }

    static DeployedEnvironment parse(@Nullable String setting) {
        if (setting == null || setting.isBlank()) {
            return Independent;
        }
        String wanted = setting.trim();
        for (DeployedEnvironment env : values()) {
            if (env.name().equalsIgnoreCase(wanted)) {
                return env;
            }
        }
        throw new IllegalArgumentException("Unknown deployed environment '%s' in %s/%s; expected one of %s"
                .formatted(wanted, PROPERTY, ENV_VAR, Arrays.toString(values()).toLowerCase(Locale.ROOT)));
    }

    public boolean isProd() {
        return this == Prod;
    }

    public boolean isNotProd() {
        return !isProd();
    }
}
