/*
 * Generates the source of a final subclass of a target class from the JavaClassInfo gathered by
 * the tree scan and the class's ClassSchema. generate stores the class info in a field, builds the
 * method specs in a fixed order and passes them to write, which emits the file through the
 * annotation processing Filer. Each wrapped method loads the properties it reads before calling
 * super and calls autoUpdate for the properties it writes afterwards. load and autoUpdate are
 * inserted as unqualified text, so they must be reachable from the target class. Only members
 * owned by the target class itself are copied; those of nested classes are skipped.
 */
package io.drareno.processor.proxy;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import io.drareno.processor.proxy.model.JavaClassInfo;
import io.drareno.processor.proxy.model.MethodInfo;
import io.drareno.processor.proxy.model.PropertieInfo;
import io.drareno.processor.util.DrarenoProcessorLogger;
import io.drareno.schemas.ClassSchema;
import io.drareno.schemas.PropertySchema;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.element.Modifier;
import javax.tools.JavaFileObject;

public class DrarenoProxyClassBuilder {

    private DrarenoProxyClassBuilder() {
    }

    /**
     * clazzInfo is overwritten by each generate call and read by every generator method, so one
     * builder must finish generate before it is called again.
     */
    private ProcessingEnvironment processingEnv;
    private JavaClassInfo clazzInfo;

    public DrarenoProxyClassBuilder(ProcessingEnvironment processingEnv) {
        this.processingEnv = processingEnv;
    }


    /**
     * The order of the list is the order in the emitted class: toStringLazy,
     * getPublicPropertiesList, the constructors, then the wrapped methods. Null entries from
     * generateMethods are already filtered, and write skips any that remain.
     */
    public void generate(JavaClassInfo clazzInfo, ClassSchema classSchema) {

        this.clazzInfo = clazzInfo;

        List<MethodSpec> methodsSpecs = new ArrayList<>();
        methodsSpecs.add(generateToStringWithoutLoading());
        methodsSpecs.add(generatePublicPropertiesList(classSchema));

        methodsSpecs.addAll(generateConstructors());
        methodsSpecs.addAll(generateMethods());

        write(methodsSpecs);

    }

    /*
    * Methods dedicated to use the info gathered, generate the code and write it into a new class.
    * */

    private void write(List<MethodSpec> methods) {

        // The proxy goes in the target's package as <SimpleName>DrarenoProxy. It is final and
        // extends the target class, so every override calls through super.
        String newClassName = clazzInfo.getSimpleName() + "DrarenoProxy";

        TypeSpec.Builder builder = TypeSpec.classBuilder(newClassName);
        builder.addModifiers(Modifier.PUBLIC, Modifier.FINAL);
        // Extending the target is what lets every generated body call super and lets the
        // unqualified load and autoUpdate calls resolve against the target or its ancestors.
        builder.superclass(TypeName.get(clazzInfo.getClazz()));

        for (MethodSpec method : methods) {
            if (method != null) {
                builder.addMethod(method);
            }
        }

        TypeSpec proxyClass = builder.build();

        String packageName = clazzInfo.getPackageName();
        JavaFile javaFile = JavaFile.builder(packageName, proxyClass).build();

        try {
            // createSourceFile throws a FilerException, a subclass of IOException, if this name
            // was already created in the processing run. A second generate for the same class
            // therefore ends in the logged error rather than aborting the processor.
            JavaFileObject jfo = processingEnv.getFiler().createSourceFile(packageName + "." + newClassName);
            BufferedWriter bw = new BufferedWriter(jfo.openWriter());
            javaFile.writeTo(bw);
            bw.close();
        } catch (IOException e) {
            DrarenoProcessorLogger.e("Could not write " + packageName + "." + newClassName + ": " + e.getMessage());
        }

    }



    /*
    * Method that generates the constructors.
    * */

    private List<MethodSpec> generateConstructors() {
        List<MethodSpec> methodSpecs = new ArrayList<>();
        for (MethodInfo constructor : clazzInfo.getConstructors()) {
            // Constructors of nested classes sit in the same list under their own owner, so
            // comparing against the target's name keeps only the target's own.
            if (constructor.getOwningClassName().equals(clazzInfo.getName())) {
                MethodSpec methodSpec = generateConstructor(constructor);
                if (methodSpec != null) {
                    methodSpecs.add(methodSpec);
                }
            }
        }


        boolean found = false;

        // Every constructor in the list counts here, whatever its owner or visibility.
        for (MethodInfo constructor : clazzInfo.getConstructors()) {
            if (constructor.getParameters().size() == 0) {
                found = true;
            }
        }

        if(!found) {
        methodSpecs.add(generateDefaultConstructor());
        }

        return methodSpecs;

    }

    /*
    * Method that generates all the other methods
    * */

    private List<MethodSpec> generateMethods() {

        List<MethodSpec> methods = new ArrayList<>();

        for (MethodInfo method : clazzInfo.getMethods()) {
            if (method.getOwningClassName().equals(clazzInfo.getName())) {
                MethodSpec methodSpec = generateMethod(method);
                if (methodSpec != null) {
                    methods.add(methodSpec);
                }
            }
        }
        return methods;
    }

    /*
    * Method that generates the constructor for a particular constructor of the target class
    * */

    private MethodSpec generateConstructor(MethodInfo method) {

        MethodSpec.Builder builder = MethodSpec.constructorBuilder();

        if (method.isAbstract()) {
            builder.addModifiers(Modifier.ABSTRACT);
        }

        if (method.isFinal()) {
            builder.addModifiers(Modifier.FINAL);
        }

        if (method.isNative()) {
            builder.addModifiers(Modifier.NATIVE);
        }

        if (method.isStatic()) {
            builder.addModifiers(Modifier.STATIC);
        }

        // A private constructor cannot be invoked from the subclass, so it yields null and is
        // dropped by the caller. Non-public, non-private constructors are given protected.
        if (method.isPrivate()) {
            return null;
        } else if (method.isPublic()) {
            builder.addModifiers(Modifier.PUBLIC);
        } else {
            builder.addModifiers(Modifier.PROTECTED);
        }

        // Builds the super call as text. For example, parameters (String name, int age) give
        // super(name,age);. With no parameters nothing is appended, and the guard below leaves
        // super( untouched before ); closes it.
        StringBuilder buffer = new StringBuilder("super(");

        for (PropertieInfo parameter : method.getParameters()) {
            builder.addParameter(TypeName.get(parameter.getType()), parameter.getName());

            buffer.append(parameter.getName()).append(",");

        }

        // Exceptions are stored as strings and turned back into class names with bestGuess, which
        // expects a dotted name following Java naming conventions.
        for (String exception : method.getExceptions()) {
            builder.addException(ClassName.bestGuess(exception));
        }

        String statement = buffer.toString();

        if (method.getParameters().size() > 0) {
            statement = statement.substring(0, statement.lastIndexOf(","));
        }

        statement = statement + ");";

        builder.addCode(statement);
        return builder.build();

    }

    /*
    * This method will generate the default constructor when the targeted class does not have one.
    * */
    private MethodSpec generateDefaultConstructor() {
        MethodSpec.Builder builder = MethodSpec.constructorBuilder();

        builder.addModifiers(Modifier.PUBLIC);
        builder.addCode("super();");
        return builder.build();
    }

    /*
    * Method that generates methods in general
    * */

    private MethodSpec generateMethod(MethodInfo method) {

        String methodName = method.getName();

        MethodSpec.Builder builder = MethodSpec.methodBuilder(methodName);

        if (method.isAbstract()) {
            builder.addModifiers(Modifier.ABSTRACT);
        }

        // A final or static method cannot be overridden, and a native one has no body to analyse,
        // so these return null and are left out of the proxy.
        if (method.isFinal()) {
            return null;
        }

        if (method.isNative()) {
            return null;
        }

        if (method.isStatic()) {
            return null;
        }

        // Only public methods are wrapped. Protected and package-private ones also return null, so
        // calls to them reach the target's code without load or autoUpdate.
        if (method.isPrivate()) {
            return null;
        } else if (method.isPublic()) {
            builder.addModifiers(Modifier.PUBLIC);
            TypeName typeName = TypeName.get(method.getReturnType());
            builder.returns(typeName);



            // The body is assembled as one text block: the optional load line, the super call
            // (kept in result unless void), the optional autoUpdate line and the return. For a
            // public int getAge() reading this.age and writing nothing, it becomes load("age");
            // then int result = super.getAge(); then return result;
            StringBuilder statement = new StringBuilder(addLoad(method));



            // TypeName.get maps void to the shared TypeName.VOID constant, so an identity check is
            // enough to choose the form without a result variable.
            if (typeName == TypeName.VOID) {
                statement.append("super.").append(methodName).append("(");
            } else {
                statement.append(typeName).append(" result = super.").append(methodName).append("(");
            }

            for (PropertieInfo parameter : method.getParameters()) {
                builder.addParameter(TypeName.get(parameter.getType()), parameter.getName());
                statement.append(parameter.getName()).append(",");
            }

            for (String exception : method.getExceptions()) {
                builder.addException(ClassName.bestGuess(exception));
            }

            String result = statement.toString();

            // strip the trailing comma, which only exists when there are parameters
            if (method.getParameters().size() > 0) {
                result = result.substring(0, result.lastIndexOf(","));
            }

            result = result + ");\n";

            result = result + addUpdate(method);


            if (typeName != TypeName.VOID) {
                result = result + "return result;";
            }

            builder.addCode(result);

            return builder.build();


        } else {
            return null;
        }


    }

    /*
    * Method that generates the non loading toString
    * */

    private MethodSpec generateToStringWithoutLoading() {
        // This method calls super.toString directly and gets no load line, so it prints whatever
        // state is already in memory.
        MethodSpec.Builder builder = MethodSpec.methodBuilder("toStringLazy");
        builder.returns(ClassName.get(String.class));
        builder.addModifiers(Modifier.PUBLIC);
        builder.addCode("return super.toString();\n");
        return builder.build();
    }

    /*
    * Method that generates the getter for the List of public properties
    * */

    private MethodSpec generatePublicPropertiesList(ClassSchema classSchema) {

        // Getting all the classes
        ClassName string = ClassName.get(String.class);
        ClassName list = ClassName.get(List.class);
        ClassName arrayList = ClassName.get(ArrayList.class);

        // Parameterize them with the types

        TypeName listOfStrings = ParameterizedTypeName.get(list, string);
        TypeName arrayListOfStrings = ParameterizedTypeName.get(arrayList, string);

        MethodSpec.Builder methodBuilder = MethodSpec.methodBuilder("getPublicPropertiesList")
                .addModifiers(Modifier.PUBLIC)
                .returns(listOfStrings)
                .addStatement("$T result = new $T()", listOfStrings, arrayListOfStrings);

        StringBuilder statement = new StringBuilder();

        // Only properties whose native data holds a "modifier" key are listed. The key stays in
        // the schema, whose inherited properties are shared with the superclass's schema.
        Map<String,PropertySchema> propertySchemas = classSchema.getPropertySchemas();
        for (Map.Entry<String, PropertySchema> entry : propertySchemas.entrySet()) {
            if(entry.getValue().getNativeData() != null && entry.getValue().getNativeData().containsKey("modifier")) {
                // Property names go into string literals as they are, so a key name yields
                // result.add("name");. The entries follow the map's iteration order.
                statement.append("result.add(\"").append(entry.getKey()).append("\");\n");
            }
        }

        statement.append("return result;");

        methodBuilder.addCode(statement.toString());

        return methodBuilder.build();
    }



    /*
    * This adds the update call to propagate the changes of the written properties after the method ran.
    * */


    private String addUpdate (MethodInfo method) {

        StringBuilder statement = new StringBuilder();

        // Emits one autoUpdate call listing every written property with any leading this. removed.
        // For example, writes to this.name and age give autoUpdate("name", "age");.
        if (method.getWriteProperties().size() > 0) {
            statement.append("autoUpdate(");

            for (String prop : method.getWriteProperties()) {
                if (prop.startsWith("this.")) {
                    prop = prop.substring("this.".length(), prop.length());
                }

                statement.append("\"").append(prop).append("\", ");
            }

            String result = statement.toString();

            // Cutting at the last comma drops the trailing ", " left by the loop. The loop has run
            // at least once because the list was checked to be non-empty.
            result = result.substring(0, result.lastIndexOf(","));
            result = result + ");\n";

            return result;
        }


        return "";


   }

    /*
    * This lazy-loads the read properties before the execution of the method
     */

    private String addLoad (MethodInfo method) {

        StringBuilder statement = new StringBuilder();

        // Mirrors addUpdate for read properties. Reads of this.age and name give load("age",
        // "name");, which generateMethod places before the super call so the values are loaded
        // before the target method uses them.
        if (method.getReadProperties().size() > 0) {
            statement.append("load(");

            for (String prop : method.getReadProperties()) {
                if (prop.startsWith("this.")) {
                    prop = prop.substring("this.".length(), prop.length());
                }

                statement.append("\"").append(prop).append("\", ");
            }

            String result = statement.toString();

            result = result.substring(0, result.lastIndexOf(","));
            result = result + ");\n";

            return result;
        }


        return "";
    }


    /*
    * Generates a method that copies the object id from another instance. It is currently unused.
    * */

    private MethodSpec generateCloneMethod() {

        String methodName = "cloneDrarenoObject";

        MethodSpec.Builder builder = MethodSpec.methodBuilder(methodName);


        builder.addModifiers(Modifier.PUBLIC);
        builder.addParameter(TypeName.get(clazzInfo.getClazz()), "object");

        // The generated body relies on setObjectId and getObjectId being reachable from the target
        // class.
        builder.addCode("setObjectId(object.getObjectId());\n");
        return builder.build();
    }
}
