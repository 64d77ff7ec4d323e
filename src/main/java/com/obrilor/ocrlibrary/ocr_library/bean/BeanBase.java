/*
 * Base of the request and result beans. One shared Gson reads and writes their private fields
 * directly, so subclasses need no setters for values that arrive as JSON.
 */
package com.obrilor.ocrlibrary.ocr_library.bean;

import com.google.gson.Gson;

/**
 * Requests come from Dart and results go back to it as JSON strings.
 */
public class BeanBase {
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public String toJson() {
        return toJson(this);
    }
}
