package io.moderne.agent.types;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Subtypes are chosen by the __typename property. It must name one of the subtypes below,
 * otherwise deserialization through Repository fails.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "__typename"
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = GitHubRepository.class, name = "GitHubRepository"),
        @JsonSubTypes.Type(value = BitbucketRepository.class, name = "BitbucketRepository"),
        @JsonSubTypes.Type(value = AzureDevOpsRepository.class, name = "AzureDevOpsRepository")
})
public interface Repository {
    String getOrigin();
    void setOrigin(String origin);

    String getPath();
    void setPath(String path);

    String getBranch();
    void setBranch(String branch);
}
