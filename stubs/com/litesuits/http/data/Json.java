// Replacement (real work) for LiteHttp's Json, written from the app's calls: get() and
// toObject(String, Class) hand the parsing on to Gson.
package com.litesuits.http.data;

import com.google.gson.Gson;

public class Json {
    private static final Json INSTANCE = new Json();

    private final Gson gson = new Gson();

    public static Json get() {
        return INSTANCE;
    }

    public <T> T toObject(String json, Class<T> claxx) {
        return gson.fromJson(json, claxx);
    }
}
