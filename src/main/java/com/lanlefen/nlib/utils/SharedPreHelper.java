/*
 * Stores and reads small typed values in one private SharedPreferences file. put picks the editor
 * method from the runtime type of the value, and getSharedPreference picks the getter from the
 * type of the default, so a key should be read with a default of the type it was written with.
 * Writes go through apply, so they show in memory at once and reach disk in the background.
 */
package com.lanlefen.nlib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wrapper over one private preferences file. Values are typed by the Java type passed in.
 */
public class SharedPreHelper {
    /**
     * Every instance opens this same file, so a value put through one helper is seen by all the
     * others.
     */
    private static final String FILE_NAME = "share_data";
    private SharedPreferences mSharedPreferences;

    public SharedPreHelper(Context context) {
        mSharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * String, Boolean, Integer, Long and Float are stored as such; anything else as its toString().
     */
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value == null) {
            // A null value deletes the key, so a later read returns the caller's default.
            editor.remove(key);
        } else {
            // Other objects are stored as text, so reading them back needs a String default and
            // yields that text, not the object; e.g. a Double 1.5 reads back as "1.5".
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    /**
     * The stored value read with the type of defaultObject, or defaultObject when the key is
     * missing. A null default returns whatever is stored.
     */
    public Object getSharedPreference(String key, Object defaultObject) {
        if (defaultObject instanceof String) {
            return mSharedPreferences.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return mSharedPreferences.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return mSharedPreferences.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Long) {
            return mSharedPreferences.getLong(key, (Long) defaultObject);
        } else if (defaultObject instanceof Float) {
            return mSharedPreferences.getFloat(key, (Float) defaultObject);
        }
        // A default that is not one of the five types lands here too and gets the raw stored
        // object, whatever its type; e.g. a Double default for a key stored as a Float returns
        // that Float.
        Object value = mSharedPreferences.getAll().get(key);
        return value != null ? value : defaultObject;
    }
}
