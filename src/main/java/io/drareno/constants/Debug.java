package io.drareno.constants;

public class Debug {
    /**
     * Prints the processor's class and version table, and a note for each bumped version.
     */
    public static final boolean ANNOTATION_PROCESSOR = true;
}
