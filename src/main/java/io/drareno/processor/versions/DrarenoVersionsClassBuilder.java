/*
 * Generates the source of a public final class io.drareno.generated.DrarenoVersions through the
 * annotation processing Filer. generate turns the class-to-version map into a getVersions method,
 * then write wraps that method in the class and saves the file. A write failure is logged rather
 * than thrown, so processing carries on without the generated class.
 */
package io.drareno.processor.versions;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import io.drareno.processor.util.DrarenoProcessorLogger;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.element.Modifier;
import javax.tools.JavaFileObject;

/**
 * Emits io.drareno.generated.DrarenoVersions, whose getVersions() returns the class-to-version map
 * collected during processing.
 */
public class DrarenoVersionsClassBuilder {

    /**
     * Supplies the Filer used by write; it is set once in the constructor.
     */
    private ProcessingEnvironment processingEnv;

    public DrarenoVersionsClassBuilder(ProcessingEnvironment processingEnv) {
        this.processingEnv = processingEnv;
    }

    public void generate(Map<String, Integer> versions) {
        MethodSpec getVersions = generateGetVersions(versions);
        write(getVersions);
    }

    /**
     * The Filer allows only one createSourceFile call per type name in a processing run. A second
     * generate call therefore raises a FilerException, which is an IOException, so it reaches the
     * catch below and is only logged.
     */
    private void write(MethodSpec... methods) {
        TypeSpec.Builder builder = TypeSpec.classBuilder("DrarenoVersions");

        builder.addModifiers(Modifier.PUBLIC, Modifier.FINAL);

        for (MethodSpec method : methods) {
            builder.addMethod(method);
        }

        TypeSpec versionsClass = builder.build();

        JavaFile javaFile = JavaFile.builder("io.drareno.generated", versionsClass).build();

        try {
            JavaFileObject jfo = processingEnv.getFiler().createSourceFile("io.drareno.generated.DrarenoVersions");
            BufferedWriter bw = new BufferedWriter(jfo.openWriter());
            javaFile.writeTo(bw);
            bw.close();
        } catch (IOException e) {
            DrarenoProcessorLogger.e("Could not write io.drareno.generated.DrarenoVersions: " + e.getMessage());
        }

    }

    /**
     * Builds the method body as raw source. Each map key is pasted verbatim before ".class", so it
     * must be a type name that resolves inside the generated class, which imports none of them.
     * For example, the entry "com.example.Note" -> 3 becomes result.put(com.example.Note.class,
     * 3); and an empty map gives a method that just returns an empty HashMap.
     */
    private MethodSpec generateGetVersions(Map<String, Integer> versions) {
        ClassName classNameClass = ClassName.get(Class.class);
        ClassName classNameInteger = ClassName.get(Integer.class);
        ClassName classNameMap = ClassName.get(Map.class);
        ClassName classNameHashMap = ClassName.get(HashMap.class);
        TypeName mapOfVersions = ParameterizedTypeName.get(classNameMap, classNameClass, classNameInteger);
        TypeName hashMapOfVersions = ParameterizedTypeName.get(classNameHashMap, classNameClass, classNameInteger);

        // getVersions is non-static, so callers need an instance of the generated class.
        MethodSpec.Builder methodBuilder = MethodSpec.methodBuilder("getVersions")
                .addModifiers(Modifier.PUBLIC)
                .returns(mapOfVersions)
                .addStatement("$T result = new $T()", mapOfVersions, hashMapOfVersions);

        StringBuilder statement = new StringBuilder();

        for (Map.Entry<String, Integer> entry : versions.entrySet()) {
            statement.append("result.put(").append(entry.getKey()).append(".class, ").append(entry.getValue()).append(");\n");
        }
        statement.append("return result;");

        methodBuilder.addCode(statement.toString());

        return methodBuilder.build();
    }

}
