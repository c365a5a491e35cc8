/*
 * Holds the eight primitive type mirrors and the String mirror, built once from the processing
 * environment's Types and Elements, and maps a field type onto the drareno Type enum by testing
 * assignability against them in a fixed order. SchemasBuilder creates one instance and calls
 * typeMirrorToPrimitiveType for each field whose type is not a boxed wrapper.
 */
package io.drareno.processor.mediator;

import io.drareno.constants.Type;

import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;

/**
 * Fixed type mirrors used to map a field type onto a drareno Type.
 */
public class TypeMirrors {

    private Types typeUtils;
    public TypeMirror CHAR;
    public TypeMirror SHORT;
    public TypeMirror INT;
    public TypeMirror LONG;
    public TypeMirror FLOAT;
    public TypeMirror DOUBLE;
    public TypeMirror BYTE;
    public TypeMirror BOOLEAN;
    public TypeMirror STRING;

    private TypeMirrors() {
    }

    public TypeMirrors(Types typeUtils, Elements elementUtils) {
        this.typeUtils = typeUtils;
        CHAR = typeUtils.getPrimitiveType(TypeKind.CHAR);
        SHORT = typeUtils.getPrimitiveType(TypeKind.SHORT);
        INT = typeUtils.getPrimitiveType(TypeKind.INT);
        LONG = typeUtils.getPrimitiveType(TypeKind.LONG);
        FLOAT = typeUtils.getPrimitiveType(TypeKind.FLOAT);
        DOUBLE = typeUtils.getPrimitiveType(TypeKind.DOUBLE);
        BYTE = typeUtils.getPrimitiveType(TypeKind.BYTE);
        BOOLEAN = typeUtils.getPrimitiveType(TypeKind.BOOLEAN);
        // String is a declared type, not a primitive, so it is found by canonical name through
        // Elements.
        STRING = elementUtils.getTypeElement(String.class.getCanonicalName()).asType();
    }

    /**
     * Returns UNKNOWN when no target accepts the type, e.g. a List or a user class. A long field
     * fails BYTE, CHAR, SHORT and INT and stops at LONG; a boolean field fails every numeric test
     * and maps to BOOLEAN.
     */
    public Type typeMirrorToPrimitiveType(TypeMirror fieldType) {
        Type primitiveType = Type.UNKNOWN;

        // The order matters, because the first assignable target wins. Widening counts as
        // assignable, so the narrower types come first: byte before short, and all three before
        // int.
        if(typeUtils.isAssignable(fieldType, BYTE)) {
            primitiveType = Type.BYTE;
        } else if(typeUtils.isAssignable(fieldType, CHAR)) {
            primitiveType = Type.CHAR;
        } else if(typeUtils.isAssignable(fieldType, SHORT)) {
            primitiveType = Type.SHORT;
        } else if(typeUtils.isAssignable(fieldType, INT)) {
            primitiveType = Type.INT;
        } else if(typeUtils.isAssignable(fieldType, LONG)) {
            primitiveType = Type.LONG;
        } else if(typeUtils.isAssignable(fieldType, FLOAT)) {
            primitiveType = Type.FLOAT;
        } else if(typeUtils.isAssignable(fieldType, DOUBLE)) {
            primitiveType = Type.DOUBLE;
        } else if(typeUtils.isAssignable(fieldType, BOOLEAN)) {
            primitiveType = Type.BOOLEAN;
        } else if(typeUtils.isAssignable(fieldType, STRING)) {
            // String is tested last, after all primitives, so it only decides types that no
            // primitive target accepts.
            primitiveType = Type.STRING;
        }

        return primitiveType;
    }
}
