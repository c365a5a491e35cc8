/*
 * Names the keeper's JSON resource and its package, plus the strings ClassSchemas and Versions.
 */
package io.drareno.processor.util;

public class DrarenoProcessorKeeperConstants {
    public static final String PACKAGE = "io.drareno.generated";
    public static final String FILE = "DrarenoProcessorKeep.json";

    public static final String CLASS_SCHEMAS = "ClassSchemas";
    public static final String VERSIONS = "Versions";
}
