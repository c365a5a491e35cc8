package io.drareno.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Names the class whose serialize and deserialize methods convert the field for storage.
 */
@Target(ElementType.FIELD)
public @interface Serializer {
    Class<?> value();
}
