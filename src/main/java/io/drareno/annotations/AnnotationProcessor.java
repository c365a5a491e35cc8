package io.drareno.annotations;

/**
 * Set once in a compilation; DISABLED leaves @DrarenoClass unprocessed.
 */
public @interface AnnotationProcessor {
    io.drareno.constants.AnnotationProcessor value();
}
