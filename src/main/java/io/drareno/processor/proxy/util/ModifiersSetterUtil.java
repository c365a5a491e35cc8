/*
 * Maps a modifier keyword, as written in source, onto the matching flag of a MethodInfo.
 */
package io.drareno.processor.proxy.util;

import io.drareno.processor.proxy.model.MethodInfo;

public class ModifiersSetterUtil {

    /**
     * Sets the flag of the modifier with the given name; other modifiers set nothing.
     */
    public static void setModifiers(String modifier, MethodInfo methodInfo) {
        // A String switch compares with equals, so a null modifier throws NullPointerException and
        // the case must match exactly.
        switch (modifier) {
            case "public":
                methodInfo.setPublic(true);
                break;
            case "private":
                methodInfo.setPrivate(true);
                break;
            case "static":
                methodInfo.setStatic(true);
                break;
            case "final":
                methodInfo.setFinal(true);
                break;
            case "abstract":
                methodInfo.setAbstract(true);
                break;
            case "native":
                methodInfo.setNative(true);
                break;
            // Keywords such as protected or synchronized fall through unrecorded.
            default:
                break;
        }
    }
}
