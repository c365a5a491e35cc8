/*
 * Generates, at annotation-processing time, a Java source file for
 * io.drareno.generated.DrarenoMediator with JavaPoet, so that the runtime can read class lists,
 * store names, schemas and per-class flags without reflection over the user's code. generate first
 * adds the SDK's own schemas and class names to the inputs, then builds one MethodSpec per lookup
 * from the same lists, and finally hands them to write, which wraps them in a public final class
 * and emits it through the processing environment's Filer. Most generators build their body as raw
 * Java text from the given names, so each name must be valid source that resolves from the
 * generated package.
 */
package io.drareno.processor.mediator;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import io.drareno.constants.Type;
import io.drareno.processor.classes.SDKDrarenoObjects;
import io.drareno.processor.util.ClassNameUtil;
import io.drareno.processor.util.DrarenoProcessorLogger;
import io.drareno.schemas.ClassSchema;
import io.drareno.schemas.PropertySchema;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.element.Modifier;
import javax.tools.JavaFileObject;

public class DrarenoMediatorClassBuilder {

    /**
     * Supplies the Filer in write; it is set only by the public constructor, so a builder always
     * has one.
     */
    private ProcessingEnvironment processingEnv;

    /**
     * Reusable JavaPoet type names; passing them through $T makes JavaPoet emit the matching
     * java.util and java.lang imports in the generated file.
     */
    private final ClassName ClassNameString = ClassName.get(String.class);
    private final ClassName ClassNameClazz = ClassName.get(Class.class);
    private final ClassName ClassNameList = ClassName.get(List.class);
    private final ClassName ClassNameArrayList = ClassName.get(ArrayList.class);
    private final ClassName ClassNameMap = ClassName.get(Map.class);
    private final ClassName ClassNameHashMap = ClassName.get(HashMap.class);

    /**
     * Set at the start of generate and read by existsProxyClass, which therefore must not run
     * before generate.
     */
    private Map<String, ClassSchema> classesSchemas;

    /**
     * Hidden so that every instance is created with a ProcessingEnvironment.
     */
    private DrarenoMediatorClassBuilder() {
    }

    public DrarenoMediatorClassBuilder(ProcessingEnvironment processingEnv) {
        this.processingEnv = processingEnv;
    }

    /**
     * Builds and writes the DrarenoMediator source, whose methods return the class lists, store
     * names, schemas, lazy-loading, auto-save and ignored-property data captured at compile time.
     */
    public void generate(List<String> classNames,
                         List<String> storeNames,
                         Map<String, ClassSchema> classesSchemas,
                         List<String> lazyLoadingClasses,
                         List<String> autoSaveClasses,
                         Map<String, List<String>> ignoredProperties) {

        // Kept in the field before the SDK schemas are added; since the same map object is then
        // mutated, the field also sees DrarenoUser and DrarenoGroup.
        this.classesSchemas = classesSchemas;
        // Must run before the MethodSpecs are built, because it changes classNames and
        // classesSchemas in place, and every generator below reads those collections; the caller's
        // own list and map change too.
        addStaticObjectsFromSDK(classNames, storeNames, classesSchemas, lazyLoadingClasses, autoSaveClasses, ignoredProperties);

        // Each list is fully read when its MethodSpec is built, so later changes to the inputs do
        // not affect the generated code.
        MethodSpec getClassNames             = generateClassNameList(classNames);
        MethodSpec getClassList              = generateClassList(classNames);
        MethodSpec getStoreNamesList         = generateStoreNamesList(storeNames);
        MethodSpec getClassesSchemasMethod   = generateGetClassesSchemas(classesSchemas);
        MethodSpec getLazyLoadingClasses     = generateLazyListClasses(lazyLoadingClasses);
        MethodSpec getAutoSaveClasses        = generateAutoSaveList(autoSaveClasses);
        MethodSpec getIgnoredProperties      = generateGetIgnoredProperties(ignoredProperties);
        MethodSpec getSimpleNames            = generateGetSimpleClassNames(classNames);
        MethodSpec getCanonicalClassNames    = generateGetCanonicalClassNames(classNames);
        MethodSpec getClassesForName         = generateClassForName(classNames);

        // The order of the arguments is the order of the methods in the generated class.
        write(getClassesSchemasMethod,
              getClassNames,
              getClassList,
              getStoreNamesList,
              getLazyLoadingClasses,
              getAutoSaveClasses,
              getIgnoredProperties,
              getSimpleNames,
              getCanonicalClassNames,
              getClassesForName
        );
    }

    /**
     * Registers the SDK's built-in DrarenoUser and DrarenoGroup schemas and class names alongside the
     * user's classes.
     */
    private void addStaticObjectsFromSDK(List<String> classNames,
                                         List<String> storeNames,
                                         Map<String, ClassSchema> classesSchemas,
                                         List<String> lazyLoadingClasses,
                                         List<String> autoSaveClasses,
                                         Map<String, List<String>> ignoredProperties) {

        // Map keys are simple names, so a user schema already stored under "DrarenoUser" or
        // "DrarenoGroup" is replaced by the SDK one.
        classesSchemas.put("DrarenoUser", SDKDrarenoObjects.getDrarenoUser());

        classesSchemas.put("DrarenoGroup", SDKDrarenoObjects.getDrarenoGroup());

        // Only classNames gets the SDK names; storeNames, the lazy-loading and auto-save lists and
        // ignoredProperties are left as given.
        classNames.addAll(SDKDrarenoObjects.staticClassNames());
    }

    private void write(MethodSpec... methods) {
        // The generated class is io.drareno.generated.DrarenoMediator; its methods appear in the order
        // passed in.
        TypeSpec.Builder builder = TypeSpec.classBuilder("DrarenoMediator");
        builder.addModifiers(Modifier.PUBLIC, Modifier.FINAL);
        for (MethodSpec method : methods) {
            builder.addMethod(method);
        }

        TypeSpec mediatorClass = builder.build();
        JavaFile javaFile = JavaFile.builder("io.drareno.generated", mediatorClass).build();

        try {
            // The Filer raises an IOException, such as FilerException, when the same type is
            // created twice in one processing run, so a second generate call in that run ends in
            // the catch below.
            JavaFileObject jfo      = processingEnv.getFiler().createSourceFile("io.drareno.generated.DrarenoMediator");
            BufferedWriter bw       = new BufferedWriter(jfo.openWriter());
            javaFile.writeTo(bw);
            bw.close();
        } catch (IOException e) {
            // The failure is only logged and not rethrown, so processing goes on without the
            // mediator source.
            DrarenoProcessorLogger.e("Could not write io.drareno.generated.DrarenoMediator: " + e.getMessage());
        }
    }

    /**
     * Emits getStoreNames as one result.add("name") line per store name, in list order, with
     * duplicates kept; for ["notes"] the body adds "notes" and returns the list.
     */
    private MethodSpec generateStoreNamesList(List<String> storeNames) {

        TypeName listOfStrings  = ParameterizedTypeName.get(ClassNameList, ClassNameString);
        TypeName arrayListOfStrings = ParameterizedTypeName.get(ClassNameArrayList, ClassNameString);

        MethodSpec.Builder methodBuilder = MethodSpec.methodBuilder("getStoreNames")
                .addModifiers(Modifier.PUBLIC)
                .returns(listOfStrings)
                .addStatement("$T result = new $T()", listOfStrings, arrayListOfStrings);

        StringBuilder statement = new StringBuilder();
        for (String className : storeNames) {
            statement.append("result.add(\"").append(className).append("\");\n");
        }
        statement.append("return result;");
        methodBuilder.addCode(statement.toString());
        return methodBuilder.build();
    }

    /**
     * Same shape as getStoreNames but over classNames, which already contains the SDK class names
     * added by addStaticObjectsFromSDK.
     */
    private MethodSpec generateClassNameList(List<String> classNames) {

        TypeName listOfStrings  = ParameterizedTypeName.get(ClassNameList, ClassNameString);
        TypeName arrayListOfStrings = ParameterizedTypeName.get(ClassNameArrayList, ClassNameString);

        MethodSpec.Builder methodBuilder = MethodSpec.methodBuilder("getClassNames")
                .addModifiers(Modifier.PUBLIC)
                .returns(listOfStrings)
                .addStatement("$T result = new $T()", listOfStrings, arrayListOfStrings);

        StringBuilder statement = new StringBuilder();
        for (String className : classNames) {
            statement.append("result.add(\"").append(className).append("\");\n");
        }
        statement.append("return result;");
        methodBuilder.addCode(statement.toString());
        return methodBuilder.build();
    }

    /**
     * Shared by getClassList, getLazyListClasses and getAutoSaveClasses; only the method name and
     * the source list differ, e.g. ["com.a.Note"] gives result.add(com.a.Note.class);.
     */
    private MethodSpec generateClassList(List<String> classes, String methodName) {
        TypeName listOfClasses = ParameterizedTypeName.get(ClassNameList, ClassNameClazz);
        TypeName arrayListOfClasses = ParameterizedTypeName.get(ClassNameArrayList, ClassNameClazz);

        MethodSpec.Builder methodBuilder = MethodSpec.methodBuilder(methodName)
                .addModifiers(Modifier.PUBLIC)
                .returns(listOfClasses)
                .addStatement("$T result = new $T()", listOfClasses, arrayListOfClasses);

        // Each name is emitted as Name.class, so it must be a type name that resolves from the
        // io.drareno.generated package, normally a canonical name. An empty list yields a method
        // returning an empty list.
        StringBuilder statement = new StringBuilder();
        for (String className : classes) {
            statement.append("result.add(").append(className).append(".class);\n");
        }
        statement.append("return result;");
        methodBuilder.addCode(statement.toString());
        return methodBuilder.build();
    }

    /**
     * Emits getClassesForName, a map from name string to Class literal; the name is used both as
     * the quoted key and as the type in the .class literal, so it must be a resolvable type name.
     */
    private MethodSpec generateClassForName(List<String> classNames) {
        TypeName mapOfClasses      = ParameterizedTypeName.get(ClassNameMap, ClassNameString, ClassNameClazz);
        TypeName hashMapOfClasses  = ParameterizedTypeName.get(ClassNameHashMap, ClassNameString, ClassNameClazz);

        MethodSpec.Builder methodBuilder = MethodSpec.methodBuilder("getClassesForName")
                .addModifiers(Modifier.PUBLIC)
                .returns(mapOfClasses)
                .addStatement("$T result = new $T()", mapOfClasses, hashMapOfClasses);

        StringBuilder statement = new StringBuilder();
        for (String name : classNames) {
            statement.append("result.put(\"").append(name).append("\" , ").append(name).append(".class);\n");
            // SDK classes have no generated proxy, so only user classes get the extra
            // "<name>DrarenoProxy" entry; e.g. "com.a.Note" yields keys "com.a.Note" and
            // "com.a.NoteDrarenoProxy". That proxy class must exist, or the generated file won't
            // compile.
            if(!SDKDrarenoObjects.staticClassNames().contains(name)) {
                statement.append("result.put(\"").append(name).append("DrarenoProxy").append("\" , ").append(name).append("DrarenoProxy").append(".class);\n");
            }
        }

        statement.append("return result;");
        methodBuilder.addCode(statement.toString());
        return methodBuilder.build();
    }

    /**
     * Finds a schema by the part after the last dot, e.g. "com.a.Note" looks up "Note", and
     * returns true only when that schema exists and its native data "lazyLoading" parses to true;
     * a name without a dot always gives false.
     */
    private boolean existsProxyClass(String canonicalName) {

        if (canonicalName.contains(".")) {
            // Searching back from the string length finds the last dot, the same as lastIndexOf
            // with no start index.
            String simpleName = canonicalName.substring(canonicalName.lastIndexOf(".", canonicalName.length()) + 1);
            DrarenoProcessorLogger.i("classesSchemas name  = " + simpleName);
            ClassSchema classSchema = classesSchemas.get(simpleName);
            // Boolean.parseBoolean returns false for null or any text other than a
            // case-insensitive "true", so a missing "lazyLoading" entry means false.
            return classSchema != null && Boolean.parseBoolean(classSchema.getNativeData().get("lazyLoading"));
        }
        return false;
    }

    private MethodSpec generateLazyListClasses(List<String> classesLazy) {
        return generateClassList(classesLazy, "getLazyListClasses");
    }

    private MethodSpec generateAutoSaveList(List<String> classesAutoSave) {
        return generateClassList(classesAutoSave, "getAutoSaveClasses");
    }

    private MethodSpec generateClassList(List<String> classNames) {
        return generateClassList(classNames, "getClassList");
    }

    /**
     * Emits getSimpleClassNames, mapping each Class literal to the text that
     * ClassNameUtil.getSimpleName returns for its name; user classes also map their DrarenoProxy
     * class to that text plus "DrarenoProxy".
     */
    private MethodSpec generateGetSimpleClassNames(List<String> classNames) {
        TypeName mapOfClassNames      = ParameterizedTypeName.get(ClassNameMap, ClassNameClazz, ClassNameString);
        TypeName hashMapOfClassNames  = ParameterizedTypeName.get(ClassNameHashMap, ClassNameClazz, ClassNameString);

        MethodSpec.Builder methodBuilder = MethodSpec.methodBuilder("getSimpleClassNames")
                .addModifiers(Modifier.PUBLIC)
                .returns(mapOfClassNames)
                .addStatement("$T result = new $T()", mapOfClassNames, hashMapOfClassNames);

        StringBuilder statement = new StringBuilder();
        for (String name : classNames) {
            String simpleName = ClassNameUtil.getSimpleName(name);
            // The key is a Class literal in a HashMap, so a name listed twice yields two puts and
            // the later one wins.
            statement.append("result.put(").append(name).append(".class , \"").append(simpleName).append("\");\n");
            if(!SDKDrarenoObjects.staticClassNames().contains(name)) {
                statement.append("result.put(").append(name).append("DrarenoProxy").append(".class , \"").append(simpleName).append("DrarenoProxy").append("\");\n");
            }
        }

        statement.append("return result;");
        methodBuilder.addCode(statement.toString());
        return methodBuilder.build();
    }

    /**
     * Same as getSimpleClassNames, but the value is the name exactly as given rather than its
     * simple form.
     */
    private MethodSpec generateGetCanonicalClassNames(List<String> classNames) {

        TypeName mapOfClassNames      = ParameterizedTypeName.get(ClassNameMap, ClassNameClazz, ClassNameString);
        TypeName hashMapOfClassNames  = ParameterizedTypeName.get(ClassNameHashMap, ClassNameClazz, ClassNameString);

        MethodSpec.Builder methodBuilder = MethodSpec.methodBuilder("getCanonicalClassNames")
                .addModifiers(Modifier.PUBLIC)
                .returns(mapOfClassNames)
                .addStatement("$T result = new $T()", mapOfClassNames, hashMapOfClassNames);

        StringBuilder statement = new StringBuilder();
        for (String name : classNames) {
            // For "com.a.Note" this emits com.a.Note.class mapped to "com.a.Note" and, for a
            // non-SDK class, com.a.NoteDrarenoProxy.class mapped to "com.a.NoteDrarenoProxy".
            statement.append("result.put(").append(name).append(".class , \"").append(name).append("\");\n");
            if(!SDKDrarenoObjects.staticClassNames().contains(name)) {
                statement.append("result.put(").append(name).append("DrarenoProxy").append(".class , \"").append(name).append("DrarenoProxy").append("\");\n");
            }
        }

        statement.append("return result;");
        methodBuilder.addCode(statement.toString());
        return methodBuilder.build();
    }

    /**
     * Emits getIgnoredProperties, mapping each class literal to a fresh list of the property names
     * to ignore for it; the key strings are used raw as type names.
     */
    private MethodSpec generateGetIgnoredProperties(Map<String, List<String>> ignoredProperties) {

        TypeName listOfStrings           = ParameterizedTypeName.get(ClassNameList, ClassNameString);
        TypeName mapOfIgnoredProperties  = ParameterizedTypeName.get(ClassNameMap, ClassNameClazz, listOfStrings);
        TypeName hashMapOfIgnoredProperties = ParameterizedTypeName.get(ClassNameHashMap, ClassNameClazz, listOfStrings);

        MethodSpec.Builder methodBuilder = MethodSpec.methodBuilder("getIgnoredProperties")
                .addModifiers(Modifier.PUBLIC)
                .returns(mapOfIgnoredProperties)
                .addStatement("$T result = new $T()", mapOfIgnoredProperties, hashMapOfIgnoredProperties);

        StringBuilder statement = new StringBuilder();
        // The local variable "properties" may be declared only once in the generated method, so
        // the first entry declares it and later entries reassign it; with an empty map neither
        // line is emitted.
        boolean first = true;
        for (Map.Entry<String, List<String>> entry : ignoredProperties.entrySet()) {
            if(first) {
                // These lines use the bare names List and ArrayList rather than $T, so they
                // compile only because the return type and other generated methods reference those
                // types through $T, which puts their imports in the file.
                statement.append("List<String> properties = new ArrayList<String>(); \n");
                first = false;
            } else {
                // each class gets its own list of ignored properties
                statement.append("properties = new ArrayList<String>(); \n");
            }
            for(String prop : entry.getValue()) {
                statement.append("properties.add(\"").append(prop).append("\"); \n");
            }

            // A class whose list is empty still gets a new ArrayList in the generated code but is
            // not put into the result map.
            if (entry.getValue().size() != 0) {
                statement.append("result.put(").append(entry.getKey()).append(".class , properties);\n");
            }
        }

        statement.append("return result;");
        methodBuilder.addCode(statement.toString());
        return methodBuilder.build();
    }


    /**
     * Emits getClassesSchemas, which rebuilds each ClassSchema at runtime with setter calls
     * mirroring the compile-time schema, reusing two locals that are declared once and reassigned
     * per class and property.
     */
    private MethodSpec generateGetClassesSchemas(Map<String, ClassSchema> classesSchemas) {

        ClassName classSchemaType       = ClassName.get(ClassSchema.class);
        ClassName propertySchemaType    = ClassName.get(PropertySchema.class);
        ClassName primitiveTypesType    = ClassName.get(Type.class);

        TypeName mapOfClassSchemas      = ParameterizedTypeName.get(ClassNameMap, ClassNameString, classSchemaType);
        TypeName hashMapOfClassSchemas  = ParameterizedTypeName.get(ClassNameHashMap, ClassNameString, classSchemaType);

        MethodSpec.Builder methodBuilder = MethodSpec.methodBuilder("getClassesSchemas")
                .addModifiers(Modifier.PUBLIC)
                .returns(mapOfClassSchemas)
                .addStatement("$T result = new $T()", mapOfClassSchemas, hashMapOfClassSchemas);

        methodBuilder.addStatement("$T classesSchema", classSchemaType);
        methodBuilder.addStatement("$T propertySchema", propertySchemaType);

        for (Map.Entry<String, ClassSchema> classEntry : classesSchemas.entrySet()) {
            String objectName = classEntry.getKey();
            ClassSchema objSchema = classEntry.getValue();

            // A new ClassSchema per map entry keeps classes from sharing properties; the map key
            // later becomes both its name and its result key.
            methodBuilder.addStatement("classesSchema = new $T()", classSchemaType);
            // The version is pasted in as a literal via its string form.
            methodBuilder.addStatement("classesSchema.setVersion("+objSchema.getVersion()+")");

            for (Map.Entry<String, PropertySchema> propertyEntry : objSchema.getPropertySchemas().entrySet()) {

                String propertyName = propertyEntry.getKey();
                PropertySchema propSchema = propertyEntry.getValue();

                methodBuilder.addStatement("propertySchema = new $T()", propertySchemaType);

                // In case of UNKNOWN or Serialized objects, save the class in the Schema
                if (propSchema.hasSerializer() || propSchema.getPrimitiveType() == Type.UNKNOWN) {

                    if (propSchema.getTypeClass() != null) {
                        methodBuilder.addStatement("propertySchema.setTypeClass(" + propSchema.getTypeClass().getCanonicalName() + ".class)");
                    } else {

                        // Without a Class object the type mirror's text is used, with type
                        // arguments cut off so a .class literal is valid, e.g.
                        // "java.util.List<java.lang.String>" becomes "java.util.List".
                        String className = propSchema.getTypeMirror()+"";
                        if(className.contains("<")) {
                            className = className.substring(0, className.indexOf("<"));
                        }

                        methodBuilder.addStatement("propertySchema.setTypeClass(" + className + ".class)");
                    }
                }

                // The Type is stored as its int value and turned back with Type.intToType at
                // runtime, so those two must stay in step.
                methodBuilder.addStatement("propertySchema.setType($T.intToType("+propSchema.getPrimitiveType().getValue()+"))", primitiveTypesType);

                if (propSchema.getSerializerName() != null) {
                    methodBuilder.addStatement("propertySchema.setSerializerName($S)", propSchema.getSerializerName());
                    // The serializer name is written both as a string and as a class literal, so
                    // it must be a type name that resolves from the generated package.
                    methodBuilder.addStatement("propertySchema.setSerializerClass(" + propSchema.getSerializerName() + ".class)");
                }

                // The root object name is emitted only when it differs from the owning class key,
                // so the generated setter is skipped for a property declared on that class itself.
                if(!propSchema.getRootObjectName().equals(objectName)) {
                    methodBuilder.addStatement("propertySchema.setRootObjectName($S)", propSchema.getRootObjectName());
                }

                // Property metadata and native data may be null, so both are checked; class-level
                // maps below are iterated without a check and must be non-null.
                if(propSchema.getMetaData() != null) {
                    for(Map.Entry<String, String> metaEntry : propSchema.getMetaData().entrySet()) {
                        methodBuilder.addStatement("propertySchema.addMetaData($S, $S)", metaEntry.getKey(), metaEntry.getValue());
                    }
                }

                if(propSchema.getNativeData() != null) {
                    for(Map.Entry<String, String> nativeEntry : propSchema.getNativeData().entrySet()) {
                        // The "modifier" entry only serves the proxies' getPublicPropertiesList.
                        if (!nativeEntry.getKey().equals("modifier")) {
                            methodBuilder.addStatement("propertySchema.addNativeData($S, $S)", nativeEntry.getKey(), nativeEntry.getValue());
                        }
                    }
                }

                if (propSchema.isIndexed()) {
                    methodBuilder.addStatement("propertySchema.setIndexed(true)");
                }

                if (propSchema.isPrimaryKey()) {
                    methodBuilder.addStatement("propertySchema.setPrimaryKey(true)");
                }

                if (propSchema.isEncrypt()) {
                    methodBuilder.addStatement("propertySchema.setEncrypt(true)");
                }

                if (propSchema.isRequired()) {
                    methodBuilder.addStatement("propertySchema.setRequired(true)");
                }

                methodBuilder.addStatement("propertySchema.setName($S)", propertyName);
                methodBuilder.addStatement("classesSchema.addPropertySchema($S, propertySchema)", propertyName);
            }

            // Class-level metadata and native data are copied as escaped string literals, one
            // addMetaData or addNativeData call per entry.
            for(Map.Entry<String, String> metaEntry : objSchema.getMetaData().entrySet()) {
                methodBuilder.addStatement("classesSchema.addMetaData($S, $S)", metaEntry.getKey(), metaEntry.getValue());
            }

            for(Map.Entry<String, String> nativeEntry : objSchema.getNativeData().entrySet()) {
                methodBuilder.addStatement("classesSchema.addNativeData($S, $S)", nativeEntry.getKey(), nativeEntry.getValue());
            }

            for(Map.Entry<String, Object> attributeEntry : objSchema.getAttributes().entrySet()) {
                // The attribute value goes in through its toString as raw Java source, so it must
                // print as a valid expression, e.g. true or 3, while the key is quoted through $S.
                methodBuilder.addStatement("classesSchema.addAttributes($S, " + attributeEntry.getValue() + ")", attributeEntry.getKey());
            }

            methodBuilder.addStatement("classesSchema.setName($S)", objectName);

            methodBuilder.addStatement("result.put($S, classesSchema)", objectName);
            // addStatement appends a semicolon, so this emits an empty statement that only
            // separates one class block from the next.
            methodBuilder.addStatement(" ");
        }

        // An empty schema map still yields a method that returns an empty HashMap.
        methodBuilder.addStatement("return result");
        return methodBuilder.build();
    }
}
