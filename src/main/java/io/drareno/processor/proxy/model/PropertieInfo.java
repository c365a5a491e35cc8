package io.drareno.processor.proxy.model;

import javax.lang.model.type.TypeMirror;

/**
 * A parameter of a method or constructor: its name and type.
 */
public class PropertieInfo {

    private String name;

    private TypeMirror type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TypeMirror getType() {
        return type;
    }

    public void setType(TypeMirror type) {
        this.type = type;
    }
}
