package io.drareno.processor.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * JSON for the keep file. Gson leaves transient fields out.
 */
public class DrarenoProcessorJsonConverter {

    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
