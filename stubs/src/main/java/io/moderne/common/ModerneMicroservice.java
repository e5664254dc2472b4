// Stand-in for the maker's ModerneMicroservice (io.moderne.common), written from its callers.
package io.moderne.common;

/**
 * Services looked up in Eureka, each with the id it registers under.
 */
public enum ModerneMicroservice {
    ModerneApiGateway("moderne-api-gateway"),
    ModerneAgent("moderne-agent");

    private final String serviceId;

    ModerneMicroservice(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceId() {
        return serviceId;
    }
}
