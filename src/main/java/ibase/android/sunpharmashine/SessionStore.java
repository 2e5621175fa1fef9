/*
 * Reads and writes string values in the private "BaseMobilePref" shared preferences. putPref
 * commits synchronously, and getPref returns null for absent keys. Both cast the given object to
 * ContextWrapper, so anything else throws ClassCastException.
 */
package ibase.android.sunpharmashine;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import timber.log.Timber;

/**
 * Store session data
 */
public class SessionStore {
    public static void putPref(Object context, String key, String value) {
        Timber.d("");
        ContextWrapper c = (ContextWrapper) context;
        SharedPreferences.Editor editor = c.getSharedPreferences(
                "BaseMobilePref", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getPref(Object context, String key){
        ContextWrapper c = (ContextWrapper) context;
        return c.getSharedPreferences(
                "BaseMobilePref", Context.MODE_PRIVATE).getString(key, null);
    }



}
