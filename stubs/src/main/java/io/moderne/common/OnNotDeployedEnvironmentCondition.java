// Stand-in for the condition behind the maker's ConditionalOnNotDeployedEnvironment (io.moderne.common).
package io.moderne.common;

import java.util.Map;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

class OnNotDeployedEnvironmentCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        Map<String, Object> attributes = metadata.getAnnotationAttributes(ConditionalOnNotDeployedEnvironment.class.getName());
        if (attributes == null || attributes.get("value") == null) {
            return true;
        }
        // Enum attributes come back as the constant, or as its name from class-file metadata.
        DeployedEnvironment excluded = DeployedEnvironment.valueOf(attributes.get("value").toString());
        return DeployedEnvironment.whereAmI() != excluded;
    }
}
