/*
 * Turns one method or constructor seen by an annotation processor into a MethodInfo and files it
 * on the class info. generate reads the method's element through the tree path and lets an element
 * visitor copy parameters, return type and thrown types. It then adds the modifiers, body and
 * name. Each call also copies every property name of the class schema onto the class info.
 */
package io.drareno.processor.proxy.helper;

import com.sun.source.tree.BlockTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.util.TreePath;
import com.sun.source.util.Trees;

import io.drareno.processor.proxy.model.JavaClassInfo;
import io.drareno.processor.proxy.model.MethodInfo;
import io.drareno.processor.proxy.model.PropertieInfo;
import io.drareno.processor.proxy.util.CodeAnalyzerConstants;
import io.drareno.processor.proxy.util.ModifiersSetterUtil;
import io.drareno.schemas.ClassSchema;
import io.drareno.schemas.PropertySchema;

import java.util.Map;

import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.SimpleElementVisitor6;

public class MethodInfoDataBuilder {

    public static MethodInfo generate(JavaClassInfo clazzInfo,
                                      MethodTree methodTree,
                                      TreePath path,
                                      Trees trees,
                                   ClassSchema classSchema) {


        MethodInfo methodInfo = new MethodInfo();

        String methodName = methodTree.getName().toString();

        methodInfo.setOwningClass(clazzInfo);

        Element e = trees.getElement(path);
        // The owner is the class that declares the method, which for a nested class is not the
        // class info's.
        methodInfo.setOwningClassName(((TypeElement) e.getEnclosingElement()).getQualifiedName().toString());

        // This fills the parameters before the zero-parameter check further down, which would
        // otherwise always see an empty list.
        visitExecutable(e, methodInfo);

        //Set modifiers
        for (Modifier mod : e.getModifiers()) {
            // Modifier.toString gives the lowercase keyword, so a public static method passes
            // "public" and then "static".
            ModifiersSetterUtil.setModifiers(mod.toString(), methodInfo);
        }

        BlockTree body = methodTree.getBody();
        methodInfo.setSourceCode(body);

        //Set method name
        if (methodName.equals(CodeAnalyzerConstants.DEFAULT_CONSTRUCTOR_NAME)) {
            methodInfo.setName(clazzInfo.getSimpleName());
            clazzInfo.addConstructor(methodInfo);

            // Only a constructor with no parameters marks the class as having a default one; a
            // class with just Person(String) stays unmarked here.
            if (methodInfo.getParameters().size() == 0) {
                clazzInfo.setDefaultConstructor(true);
            }
        } else {
            clazzInfo.addMethod(methodInfo);
            methodInfo.setName(methodName);
        }

        Map<String, PropertySchema> propertySchemas = classSchema.getPropertySchemas();

        for (Map.Entry<String, PropertySchema> entry: propertySchemas.entrySet()){
            String propertyName = entry.getKey();
            clazzInfo.addProperties(propertyName);
        }

        return methodInfo;
    }

    private static void visitExecutable(Element e, MethodInfo methodInfo) {
        // The visitor's own argument is passed as null, so the body writes to the captured
        // methodInfo. For a non-executable element the default action runs and nothing is filled.
        e.accept(new SimpleElementVisitor6<Object, MethodInfo>() {

            @Override
            public Object visitExecutable(ExecutableElement e, MethodInfo mInfo) {
                //Visiting params
                for (VariableElement var : e.getParameters()) {
                    //Parameter name and type
                    PropertieInfo propertieInfo = new PropertieInfo();
                    propertieInfo.setName(var.getSimpleName().toString());
                    propertieInfo.setType(var.asType());

                    methodInfo.addParameters(propertieInfo);
                }

                //Setting return type
                methodInfo.setReturnType(e.getReturnType());

                for (TypeMirror thrown : e.getThrownTypes()) {
                    methodInfo.addException(thrown.toString());
                }

                return super.visitExecutable(e, methodInfo);
            }
        }, null);
    }
}
