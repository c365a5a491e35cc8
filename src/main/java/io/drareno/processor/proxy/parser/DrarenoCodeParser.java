package io.drareno.processor.proxy.parser;

import io.drareno.processor.proxy.model.JavaClassInfo;
import io.drareno.processor.proxy.model.MethodInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DrarenoCodeParser {

    private JavaClassInfo classInfo;

    private List<String> readProperties;
    private List<String> writeProperties;
    private List<MethodInfo> visitedMethods;



    /**
     * Clears the read and write lists and the visited methods on every call, then returns the
     * properties used by the method body, including those reached through class methods it calls.
     */
    public List<String> build (JavaClassInfo classInfo, MethodInfo method){

        this.classInfo = classInfo;

        readProperties = new ArrayList<>();
        writeProperties = new ArrayList<>();
        visitedMethods = new ArrayList<>();

        return usedProperties(method);
    }


    // Find recursively the properties used by the method and the class methods it calls.
    private List<String> usedProperties(MethodInfo method){
        visitedMethods.add(method);
        // An abstract or native method has no body, and so uses no property here.
        String source = Objects.toString(method.getSourceCode(), "");
        List<String> methodParameters = method.getParametersStringList();

        List<String> listOfUsedProperties = new ArrayList<>();

        for (String classProperty: classInfo.getProperties()){

            String propertyName = classProperty;

            // When a parameter has the same name as a property, only an explicit "this.x" counts
            // as a field use, and the result then holds "this.x".
            if (methodParameters.contains(propertyName)){
               propertyName = "this." + propertyName;
            }

            // Matching is a substring test on the printed body, so a name also matches inside
            // longer identifiers.
            if (source.contains(propertyName) && !listOfUsedProperties.contains(propertyName)){
                listOfUsedProperties.add(propertyName);
            }
        }

        for (MethodInfo m: classInfo.getMethods()){
            // Methods with the same name as this one are skipped, so self-calls and same-name
            // overloads are not followed; nor is a method already followed, so that methods
            // calling each other end.
            if (!m.getName().equals(method.getName()) && !visitedMethods.contains(m)){
                if (source.contains(m.getName() + "(")){
                    listOfUsedProperties.addAll(usedProperties(m));
                }
            }
        }
        return  listOfUsedProperties;
    }

    public List<String> getReadProperties() {
        return readProperties;
    }

    public List<String> getWriteProperties() {
        return writeProperties;
    }

}
