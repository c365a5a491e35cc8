package io.drareno.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Target;

/**
 * Marks a model class for the processor. Inherited, so the generated proxies carry it too.
 */
@Inherited
@Target(ElementType.TYPE)
public @interface DrarenoClass {
    String store() default "default";

    int version() default 1;

    boolean lazyLoading() default false;

    boolean autoSave() default false;

    boolean ignore() default false;
}
