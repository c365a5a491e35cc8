/*
 * Values for @AnnotationProcessor; DISABLED turns off proxy, mediator and keep file output.
 */
package io.drareno.constants;

public enum AnnotationProcessor {
    ENABLED,
    DISABLED
}
