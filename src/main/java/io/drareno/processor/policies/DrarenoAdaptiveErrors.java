/*
 * Gathers the processor's user-facing diagnostics as static methods named after the rule they
 * report. Checks elsewhere can then name the problem and pass only the offending names or types.
 */
package io.drareno.processor.policies;

import io.drareno.processor.util.DrarenoProcessorLogger;

import javax.lang.model.type.TypeMirror;

/**
 * Each method only builds a message and hands it to DrarenoProcessorLogger. Only the serializer
 * input mismatch goes through w; every other problem goes through e.
 */
public class DrarenoAdaptiveErrors {

    /**
     * The message prints the serializer input type before the field type, the reverse of the
     * parameter order. Both TypeMirrors are concatenated through their toString, so they appear as
     * source-style type names.
     */
    public static void SERIALIZER_WRONG_INPUT_TYPE(String serializerName, String className, String propertieName, TypeMirror fieldType, TypeMirror serializerInputType) {
        DrarenoProcessorLogger.w("Wrong serializer input class. The serializer: " + serializerName + " for the propertie: " + propertieName + " from class: " + className + " has a wrong input type. Serializer input type is " + serializerInputType + " and the field type is " + fieldType + ".");
    }

    public static void UNSUPPORTED_CLASS_NAME(String className, String reservedBy) {
        DrarenoProcessorLogger.e("The name: \"" + className + "\" is not a supported DrarenoObject name. This name is reserved by " + reservedBy + ".");
    }

    /**
     * The wording is identical to the class-name check, so the text alone does not tell whether a
     * class or a property name was rejected. reservedBy names whatever holds the name.
     */
    public static void UNSUPPORTED_PROPERTY_NAME(String propertyName, String reservedBy) {
        DrarenoProcessorLogger.e("The name: \"" + propertyName + "\" is not a supported DrarenoObject name. This name is reserved by " + reservedBy + ".");
    }

    public static void MISSING_DEFAULT_CONSTRUCTOR(String className) {
        DrarenoProcessorLogger.e("The class " + className + " has no default constructor. Constructor with no parameters is missing.");
    }

    public static void ENCRYPT_ONLY_FOR_STRING() {
        DrarenoProcessorLogger.e("Encrypt annotation can only be applied to Strings.");
    }

    public static void ENCRYPT_NO_SERIALIZER() {
        DrarenoProcessorLogger.e("Encrypt annotation can only be applied if no serializer is used.");
    }
}
