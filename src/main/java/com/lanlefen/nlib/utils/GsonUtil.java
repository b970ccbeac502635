/*
 * Wraps one shared Gson instance to turn objects into JSON and back. A parse failure becomes a
 * logged warning and a null result instead of an exception.
 */
package com.lanlefen.nlib.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class GsonUtil {
    private static final String TAG = "GsonUtil";
    /**
     * Gson instances are thread-safe, so one static instance serves all callers.
     */
    private static final Gson mGson = new Gson();

    public static String toJson(Object object) {
        return mGson.toJson(object);
    }

    /**
     * null for null, empty or malformed JSON, or JSON that does not fit the class.
     */
    public static <T> T parseJsonWithGson(String json, Class<T> clazz) {
        try {
            return mGson.fromJson(json, clazz);
        } catch (JsonParseException | IllegalStateException | ClassCastException e) {
            Log.w(TAG, "parse json fail: " + e.getMessage());
            return null;
        }
    }

    /**
     * For generic types, e.g. new TypeToken&lt;ArrayList&lt;Bean&gt;&gt;(){}.getType(); the caller
     * casts the result. null on bad JSON.
     */
    public static Object parseJsonWithGson(String json, Type type) {
        try {
            return mGson.fromJson(json, type);
        } catch (JsonParseException | IllegalStateException | ClassCastException e) {
            Log.w(TAG, "parse json fail: " + e.getMessage());
            return null;
        }
    }
}
