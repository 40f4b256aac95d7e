/*
 * Wraps the application's private SharedPreferences file, so the rest of the viewer can read and
 * write strings, booleans and JSON objects by key, plus per-library username and password entries.
 * getInstance binds the singleton to the current application object and rebuilds it when that
 * object changes. Writes use apply, so they are visible in memory at once and reach the disk in
 * the background.
 */
package com.zenmeren.cointeractiveviewer;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key-value cache of the viewer, kept in the application's SharedPreferences.
 */
public class ZenvaZoViewerApplicationCache {

    private static ZenvaZoViewerApplicationCache instance;
    private final Context context;
    private final SharedPreferences preferences;

    private ZenvaZoViewerApplicationCache(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("ZenvaZoViewerApplicationCache", Context.MODE_PRIVATE);
    }

    /**
     * One cache per running application: a new application instance gets a new cache.
     */
    public static synchronized ZenvaZoViewerApplicationCache getInstance() {
        // Must run after the application's onCreate: before it this is null, and the constructor's
        // getSharedPreferences call on it throws NullPointerException.
        Context context = ZenvaZoViewerApplication.getInstance();
        // Reference comparison: a cache made for an earlier application object is dropped, and a
        // new one is built on the current one.
        if (instance == null || instance.context != context) {
            instance = new ZenvaZoViewerApplicationCache(context);
        }
        return instance;
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void saveString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void saveBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Returns null both for a missing key and for a stored value that is not valid JSON; the parse
     * error is only printed.
     */
    public JSONObject getJSON(String key) {
        String value = getString(key);
        if (value != null) {
            try {
                return new JSONObject(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void saveJSON(String key, JSONObject value) {
        saveString(key, value.toString());
    }

    public void removeKey(String key) {
        preferences.edit().remove(key).apply();
    }

    /**
     * Example: library id 42 is stored under USERNAME_42, and its password under PASSWORD_42.
     */
    public String getCurrentUsernameForLibraryId(String libraryId) {
        return getString(String.format("USERNAME_%s", libraryId));
    }

    public void setCurrentUsernameForLibraryId(String username, String libraryId) {
        saveOrRemove(String.format("USERNAME_%s", libraryId), username);
    }

    public String getCurrentPasswordForLibraryId(String libraryId) {
        return getString(String.format("PASSWORD_%s", libraryId));
    }

    public void setCurrentPasswordForLibraryId(String password, String libraryId) {
        saveOrRemove(String.format("PASSWORD_%s", libraryId), password);
    }

    /**
     * A null value removes the key instead of storing it, so a later get returns null, the same as
     * for a key never set.
     */
    private void saveOrRemove(String key, String value) {
        if (value == null) {
            removeKey(key);
        } else {
            saveString(key, value);
        }
    }
}
