/*
 * Reads and writes the default shared preferences through a process-wide, per-type memory cache of
 * ints, longs, booleans and strings. Getters return a cached value when present, and otherwise
 * read from preferences and cache the result; the forceLoad variants reread storage and refresh
 * the cache. Put methods update the cache at once but queue the write in one reused editor, so
 * storage changes only after commit. updateValue touches the cache alone, and removePref drops a
 * key from storage and every cache.
 */
package fema.time.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

public class SharedPreferencesUtils {
    /**
     * Static, so every instance sees the same cached values, keyed by preference name.
     */
    private static HashMap<String, Integer> ints = new HashMap<String, Integer>();
    private static HashMap<String, Long> longs = new HashMap<String, Long>();
    private static HashMap<String, Boolean> booleans = new HashMap<String, Boolean>();
    private static HashMap<String, String> strings = new HashMap<String, String>();
    /**
     * Created on the first write and kept for all later puts, removals and commits.
     */
    SharedPreferences.Editor e;
    SharedPreferences sp;
    Context c;

    public SharedPreferencesUtils(Context c) {
        this.c = c;
    }

    private SharedPreferences getSharedPreferences() {
        return sp != null ? sp : (sp = PreferenceManager.getDefaultSharedPreferences(c));
    }

    private SharedPreferences.Editor getEditor() {
        return e != null ? e : (e = getSharedPreferences().edit());
    }

    private int loadInt(String name, int defValue) {
        int value = getSharedPreferences().getInt(name, defValue);
        ints.put(name, value);
        return value;
    }

    public int getInt(String name, int defValue) {
        return getInt(name, defValue, false);
    }

    public int getInt(String name, int defValue, boolean forceLoad) {
        // Once a key is cached its stored value is not read again: after getInt("n", 5) caches 5
        // for a missing key, getInt("n", 7) still returns 5.
        return !forceLoad && ints.containsKey(name) ? ints.get(name) : loadInt(name, defValue);
    }

    private long loadLong(String name, long defValue) {
        long value = getSharedPreferences().getLong(name, defValue);
        longs.put(name, value);
        return value;
    }

    public long getLong(String name, long defValue) {
        return getLong(name, defValue, false);
    }

    public long getLong(String name, long defValue, boolean forceLoad) {
        return !forceLoad && longs.containsKey(name) ? longs.get(name) : loadLong(name, defValue);
    }

    private boolean loadBoolean(String name, boolean defValue) {
        boolean value = getSharedPreferences().getBoolean(name, defValue);
        booleans.put(name, value);
        return value;
    }

    public boolean getBoolean(String name, boolean defValue) {
        return getBoolean(name, defValue, false);
    }

    public boolean getBoolean(String name, boolean defValue, boolean forceLoad) {
        return !forceLoad && booleans.containsKey(name) ? booleans.get(name) : loadBoolean(name, defValue);
    }

    private String loadString(String name, String defValue) {
        String value = getSharedPreferences().getString(name, defValue);
        strings.put(name, value);
        return value;
    }

    public String getString(String name, String defValue) {
        return getString(name, defValue, false);
    }

    public String getString(String name, String defValue, boolean forceLoad) {
        return !forceLoad && strings.containsKey(name) ? strings.get(name) : loadString(name, defValue);
    }

    /**
     * Changes only the cached value; stored preferences stay as they were, so a forceLoad read or
     * a new process sees the old value.
     */
    public void updateValue(String name, long value) {
        longs.put(name, value);
    }

    public void updateValue(String name, int value) {
        ints.put(name, value);
    }

    public void updateValue(String name, boolean value) {
        booleans.put(name, value);
    }

    public void updateValue(String name, String value) {
        strings.put(name, value);
    }

    /**
     * The cache holds the value before commit, so getters return it even if commit is never
     * called.
     */
    public SharedPreferencesUtils putInt(String name, int value) {
        ints.put(name, value);
        getEditor().putInt(name, value);
        return this;
    }

    public SharedPreferencesUtils putLong(String name, long value) {
        longs.put(name, value);
        getEditor().putLong(name, value);
        return this;
    }

    public SharedPreferencesUtils putBoolean(String name, boolean value) {
        booleans.put(name, value);
        getEditor().putBoolean(name, value);
        return this;
    }

    public SharedPreferencesUtils putString(String name, String value) {
        strings.put(name, value);
        getEditor().putString(name, value);
        return this;
    }

    public SharedPreferencesUtils commit() {
        // Writes all queued puts and removals at once; the same editor stays in use afterward.
        getEditor().commit();
        return this;
    }

    public SharedPreferencesUtils removePref(String name) {
        // The removal waits for commit, but the cached copies are dropped now, so the next get
        // rereads storage, which still holds the value until commit.
        getEditor().remove(name);
        if (ints.containsKey(name)) {
            ints.remove(name);
        }
        if (longs.containsKey(name)) {
            longs.remove(name);
        }
        if (booleans.containsKey(name)) {
            booleans.remove(name);
        }
        if (strings.containsKey(name)) {
            strings.remove(name);
        }
        return this;
    }
}
