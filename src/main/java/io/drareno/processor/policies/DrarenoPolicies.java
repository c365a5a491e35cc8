package io.drareno.processor.policies;

import io.drareno.constants.Type;
import io.drareno.schemas.ClassSchema;
import io.drareno.schemas.PropertySchema;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The checks on a built schema and its class name; each fault is reported through
 * DrarenoAdaptiveErrors.
 */
public class DrarenoPolicies {

    /**
     * Simple names of the SDK's own classes.
     */
    private static final List<String> SDK_CLASS_NAMES = Arrays.asList("DrarenoObject", "DrarenoUser", "DrarenoGroup");

    /**
     * The built-in properties that DrarenoProcessor adds to every schema.
     */
    private static final List<String> BUILT_IN_PROPERTY_NAMES = Arrays.asList("objectId", "metaData", "timestamp", "owner", "permission");

    public void checkPolicies(ClassSchema classSchema, String className) {
        if (SDK_CLASS_NAMES.contains(className)) {
            DrarenoAdaptiveErrors.UNSUPPORTED_CLASS_NAME(className, "the Drareno SDK");
        }

        for (Map.Entry<String, PropertySchema> entry : classSchema.getPropertySchemas().entrySet()) {
            if (BUILT_IN_PROPERTY_NAMES.contains(entry.getKey())) {
                DrarenoAdaptiveErrors.UNSUPPORTED_PROPERTY_NAME(entry.getKey(), "DrarenoObject");
            }

            PropertySchema propertySchema = entry.getValue();
            if (propertySchema.isEncrypt()) {
                if (propertySchema.hasSerializer()) {
                    DrarenoAdaptiveErrors.ENCRYPT_NO_SERIALIZER();
                } else if (propertySchema.getPrimitiveType() != Type.STRING) {
                    DrarenoAdaptiveErrors.ENCRYPT_ONLY_FOR_STRING();
                }
            }
        }
    }
}
