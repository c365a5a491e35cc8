/*
 * Field-only marker with default CLASS retention, so reflection cannot see it.
 */
package io.drareno.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
public @interface Required {
}
