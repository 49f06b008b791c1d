// Stand-in for the maker's utility library (not served by any registry): JSON through Gson.
package com.mindbodyonline.android.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public final class JsonHelper {
    private static final Gson GSON = new Gson();

    private JsonHelper() {
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
