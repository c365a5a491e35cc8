/*
 * Mutable holder for what is known about one method: its class info and declaring class name,
 * parameters, return type, thrown types as strings, body tree, and three name lists for properties
 * written, read and local. Collections start empty. Getters hand out the live collections and
 * setters swap in the caller's own, so later adds go to whichever collection was last set.
 */
package io.drareno.processor.proxy.model;

import com.sun.source.tree.BlockTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.lang.model.type.TypeMirror;

public class MethodInfo extends BaseModelInfo {

    /**
     * This is the class info the method was filed on, set by the builder independently of
     * owningClassName.
     */
    private JavaClassInfo owningClass;

    private String owningClassName;

    /**
     * Kept in declaration order, since the builder adds them while walking the element's
     * parameters.
     */
    private Collection<PropertieInfo> parameters = new ArrayList<>();

    private TypeMirror returnType;

    private Collection<String> exceptions = new ArrayList<>();

    /**
     * Null for methods without a body, such as abstract ones.
     */
    private BlockTree sourceCode;


    // Local properties tracking
    private List<String> writeProperties = new ArrayList<>();

    private List<String> readProperties = new ArrayList<>();

    private List<String> localProperties = new ArrayList<>();

    public List<String> getLocalProperties() {
        return localProperties;
    }

    public void addLocalProperties(String localProperties) {
        this.localProperties.add(localProperties);
    }

    /**
     * Replaces the list, so the caller's list then receives later addWriteProperties calls.
     */
    public void setWriteProperties(List<String> writeProperties) {
        this.writeProperties = writeProperties;
    }

    public List<String> getReadProperties() {
        return readProperties;
    }

    public void setReadProperties(List<String> readProperties) {
        this.readProperties = readProperties;
    }

    public void addReadProperties(String property) {
        this.readProperties.add(property);
    }

    public List<String> getWriteProperties() {
        return writeProperties;
    }

    public void addWriteProperties(String writeProperties) {
        this.writeProperties.add(writeProperties);
    }

    public String getOwningClassName() {
        return owningClassName;
    }

    public void setOwningClassName(String owningClassName) {
        this.owningClassName = owningClassName;
    }

    public void setSourceCode(BlockTree sourceCode) {
        this.sourceCode = sourceCode;
    }

    public JavaClassInfo getOwningClass() {
        return owningClass;
    }

    public void setOwningClass(JavaClassInfo owningClass) {
        this.owningClass = owningClass;
    }

    public Collection<PropertieInfo> getParameters() {
        return parameters;
    }

    /**
     * Builds a new list of parameter names on each call, in order; for (String a, int b) it
     * returns [a, b]. Changing that list does not touch the parameters.
     */
    public List<String> getParametersStringList() {
        List<String> para = new ArrayList<>();
        for (PropertieInfo parameter: parameters){
            para.add(parameter.getName());
        }
        return para;
    }

    /**
     * The given collection is used directly, so a later addParameters needs it to accept
     * additions.
     */
    public void setParameters(Collection<PropertieInfo> parameters) {
        this.parameters = parameters;
    }

    public void addParameters(PropertieInfo parameter) {
        this.parameters.add(parameter);
    }

    public TypeMirror getReturnType() {
        return returnType;
    }

    public BlockTree getSourceCode() {
        return sourceCode;
    }

    public void setReturnType(TypeMirror returnType) {
        this.returnType = returnType;
    }

    public Collection<String> getExceptions() {
        return exceptions;
    }

    public void setExceptions(Collection<String> exceptions) {
        this.exceptions = exceptions;
    }

    public void addException(String exception) {
        this.exceptions.add(exception);
    }


    /**
     * Produces multi-line text with one "- name=value" line per field; the owning class is printed
     * through its own toString.
     */
    @Override
    public String toString() {
        return "MethodInfo\n" +
                "{" +
                "\n- owningClass=" + owningClass +
                "\n- owningClassName='" + owningClassName + '\'' +
                "\n- parameters=" + parameters +
                "\n- returnType=" + returnType +
                "\n- exceptions=" + exceptions +
                "\n- sourceCode=" + sourceCode +
                "\n- writeProperties=" + writeProperties +
                "\n- readProperties=" + readProperties +
                "\n- localProperties=" + localProperties +
                '\n' +
                '}';
    }
}
