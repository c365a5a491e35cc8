/*
 * Sends processor messages to the compiler's Messager as errors, warnings or notes, each prefixed
 * with DrarenoProcessor, and prints plain lines to standard output. The state is static: init
 * stores the Messager, and until it has been given a non-null environment every method but
 * className does nothing. classInfos builds a bordered table of classes and versions and prints it
 * line by line through print.
 */
package io.drareno.processor.util;

import io.drareno.processor.classes.SDKDrarenoObjects;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.tools.Diagnostic;

public class DrarenoProcessorLogger {

    public static final String DRARENO_PROCESSOR = "DrarenoProcessor";

    private static Messager messager;
    private static boolean initialised = false;

    public static void init(ProcessingEnvironment processingEnvironment) {
        // A null environment leaves any earlier setup in place.
        if (processingEnvironment != null) {
            messager = processingEnvironment.getMessager();
            initialised = true;
        }
    }

    public static void e(String msg) {
        if (initialised) {
            messager.printMessage(Diagnostic.Kind.ERROR, DRARENO_PROCESSOR + ": " + msg);
        }
    }

    public static void w(String msg) {
        if (initialised) {
            messager.printMessage(Diagnostic.Kind.WARNING, DRARENO_PROCESSOR + ": " + msg);
        }
    }

    public static void i(String msg) {
        if (initialised) {
            messager.printMessage(Diagnostic.Kind.NOTE, DRARENO_PROCESSOR + ": " + msg);
        }
    }

    public static void i(Object object) {
        if (initialised) {
            messager.printMessage(Diagnostic.Kind.NOTE, DRARENO_PROCESSOR + ": " + object.toString());
        }
    }

    public static void print(String msg){
        if (initialised) {
            System.out.println(DRARENO_PROCESSOR + ": " + msg);
        }
    }

    /**
     * This prints even before init, unlike print.
     */
    public static void className(String msg){
        System.out.println(DRARENO_PROCESSOR + ": " + msg);
    }

    public static void drarenoObjects(Set<String> classes) {
        if (initialised) {
            i("DrarenoObjects found: ");
            for (String aClass : classes) {
                i(aClass);
            }
            i("");
        }
    }

    public static void stores(List<String> stores) {
        if (initialised) {
            i("Stores found: ");
            for (String store : stores) {
                i(store);
            }
            i("");
        }
    }


    public static void classInfos(List<String> classes, Map<String, Integer> versions){

        if (classes.isEmpty()){
            return;
        }

        // Nothing is printed when the list holds as many names as the SDK list, all of them SDK
        // names.
        if (classes.size() == SDKDrarenoObjects.staticClassNames().size() &&
            SDKDrarenoObjects.staticClassNames().containsAll(classes)){
            return;
        }

        int length = 0;
        for (String clazz: classes) {
            int clazzLength = clazz.length();
            if (clazzLength > length){
                length = clazzLength;
            }
        }

        // The name column width is the longest name, at least 8, plus 2; a longest name Person (6
        // chars) gives 10.
        if (length < 8){
            length = 8;
        }

        length = length + 2;

        StringBuilder headerBuilder = new StringBuilder("/  class ");

        for (int i = 8; i < length; i ++) {
            headerBuilder.append(" ");
        }

        headerBuilder.append(" /  version   /");

        String header = headerBuilder.toString();

        StringBuilder lineBuilder = new StringBuilder(" ");
        // For width 10 the header is 26 chars, so the line gets a leading space and 24 more. Its
        // gap at i = length + 1 lines up with the / between the two columns.
        int lineLength = header.length() - 2;

        for (int i = 0; i < lineLength ;i++) {
            if (i != length + 1){
                lineBuilder.append("-");
            } else {
                lineBuilder.append(" ");
            }
        }

        String line = lineBuilder.toString();

        print(line);
        print(header);
        print(line);

        for (String className: classes) {

            Integer version = versions.get(className);

            // Classes missing from versions are shown with version 1.
            if (version == null){
                version = 1;
            }

            // Pads the name to the column width and the version to 11, so each row is as wide as
            // the header.
            print(String.format("/ %-" + length +"s/ %-11d/", className, version));
        }
        print(line);

    }


}
