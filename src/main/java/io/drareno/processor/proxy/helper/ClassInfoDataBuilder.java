/*
 * Copies the qualified name, simple name, type and package of the class at a compiler tree path
 * into a JavaClassInfo.
 */
package io.drareno.processor.proxy.helper;

import com.sun.source.util.TreePath;
import com.sun.source.util.Trees;

import io.drareno.processor.proxy.model.JavaClassInfo;

import javax.lang.model.element.Element;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;

public class ClassInfoDataBuilder {

    /**
     * Fills the class info with the names and type of the class at the given path.
     */
    public static void generate(JavaClassInfo clazzInfo, TreePath path, Trees trees) {
        // Throws ClassCastException if the path does not lead to a type declaration.
        TypeElement typeElement = (TypeElement) trees.getElement(path);

        clazzInfo.setName(typeElement.getQualifiedName().toString());
        clazzInfo.setSimpleName(typeElement.getSimpleName().toString());
        clazzInfo.setClazz(typeElement.asType());

        // Nested classes sit inside other types, so the loop climbs until it reaches the package:
        // for p.Outer.Inner this gives p.
        Element enclosing = typeElement.getEnclosingElement();
        while (!(enclosing instanceof PackageElement)) {
            enclosing = enclosing.getEnclosingElement();
        }
        clazzInfo.setPackageName(((PackageElement) enclosing).getQualifiedName().toString());
    }
}
