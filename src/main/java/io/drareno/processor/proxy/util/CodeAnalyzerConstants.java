/*
 * Shared names: the Serializable interface and javac's constructor name.
 */
package io.drareno.processor.proxy.util;

public class CodeAnalyzerConstants {
    public static final String SERIALIZABLE_PKG = "java.io.Serializable";
    public static final String DEFAULT_CONSTRUCTOR_NAME = "<init>";
}
