package io.drareno.processor.util;

public class ClassNameUtil {

    /**
     * The part after the last dot: "com.a.Note" gives "Note"; a name with no dot is kept whole.
     */
    public static String getSimpleName(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }
}
