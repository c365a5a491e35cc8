package io.drareno.processor.proxy.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.lang.model.type.TypeMirror;

/**
 * The class being proxied: filled by ClassInfoDataBuilder from the class itself, and by
 * MethodInfoDataBuilder with its methods, constructors and schema property names.
 */
public class JavaClassInfo {

    /**
     * The qualified name, compared with each method's owning class name.
     */
    private String name;

    private String simpleName;

    private String packageName;

    private TypeMirror clazz;

    private List<MethodInfo> methods = new ArrayList<>();

    private List<MethodInfo> constructors = new ArrayList<>();

    /**
     * Each name once, however many methods add it.
     */
    private Set<String> properties = new LinkedHashSet<>();

    private boolean defaultConstructor;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public TypeMirror getClazz() {
        return clazz;
    }

    public void setClazz(TypeMirror clazz) {
        this.clazz = clazz;
    }

    public List<MethodInfo> getMethods() {
        return methods;
    }

    public void addMethod(MethodInfo method) {
        methods.add(method);
    }

    public List<MethodInfo> getConstructors() {
        return constructors;
    }

    public void addConstructor(MethodInfo constructor) {
        constructors.add(constructor);
    }

    public Set<String> getProperties() {
        return properties;
    }

    public void addProperties(String property) {
        properties.add(property);
    }

    public void setDefaultConstructor(boolean defaultConstructor) {
        this.defaultConstructor = defaultConstructor;
    }
}
