/*
 * Wraps one private SharedPreferences file named "BaseSharedPreference" with typed read and write
 * helpers. Every write goes through commitEditor, which commits synchronously; only putBoolean
 * passes the success flag back. Doubles are kept as their raw 64-bit pattern in a long slot, so
 * values from putDouble are read back with getDouble or getLongAsDouble.
 */
package com.valvotix.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    private SharedPreferences preferences;
    private Context context;

    public AppPreferences(Context context) {
        this.context = context;
        this.preferences = this.context.getSharedPreferences(
                "BaseSharedPreference", Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        commitEditor(editor);
    }

    public boolean putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor;
        editor = preferences.edit();
        editor.putBoolean(key, value);
        return commitEditor(editor);
    }

    /**
     * A missing key yields 0; the stored int is widened to double on return.
     */
    public double getInt(String key) {
        return preferences.getInt(key, 0);
    }


    /**
     * This method fetch the String for a key as stored in preference
     *
     * @param key : String
     * @return : <code>String</code> Value for the key stored
     */
    public String getString(String key) {
        // Returns null when the key is absent.
        return this.preferences.getString(key, null);
    }

    public void putDouble(String key, double value) {
        SharedPreferences.Editor edit = preferences.edit();
        // The raw bits round-trip exactly; for example 1.0 is stored as the long
        // 4607182418800017408.
        edit.putLong(key, Double.doubleToRawLongBits(value));
        commitEditor(edit);
    }

    public double getDouble(String key) {
        // A missing key reads as long 0, whose bits decode to 0.0.
        return Double.longBitsToDouble(preferences.getLong(key,
                0));
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor;

        editor = preferences.edit();
        editor.putInt(key, value);

        commitEditor(editor);
    }

    public double getLongAsDouble(String key) {
        return Double.longBitsToDouble(preferences.getLong(key,
                0));
    }

    /**
     * value is the default returned when the key is absent.
     */
    public boolean getBoolean(String key, boolean value) {
        return preferences.getBoolean(key, value);
    }

    private boolean commitEditor(SharedPreferences.Editor editor) {
        // commit blocks until the write finishes and returns false if it failed.
        return editor.commit();
    }

}
