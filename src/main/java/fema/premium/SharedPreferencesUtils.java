/*
 * Caches default shared-preference values in four static maps, one per value type, shared by every
 * instance, so a value read or written through one instance is seen by all. Getters answer from
 * the cache unless forceLoad is set; otherwise they read the preferences and cache the result. The
 * put methods update the cache at once but only queue the change in one reused editor, so stored
 * preferences change only on commit, while updateValue touches the cache alone.
 */
package fema.premium;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

public class SharedPreferencesUtils {
	/**
	 * Keyed by preference name; reading a missing preference caches its defValue, so a later
	 * getInt with another default still returns the first one until forceLoad or removePref.
	 */
	private static HashMap<String, Integer> ints = new HashMap<String, Integer>();
	private static HashMap<String, Long> longs = new HashMap<String, Long>();
	private static HashMap<String, Boolean> booleans = new HashMap<String, Boolean>();
	private static HashMap<String, String> strings = new HashMap<String, String>();

	/**
	 * Created on the first put or remove and then kept, so several puts share one editor and a
	 * single commit writes them together.
	 */
	SharedPreferences.Editor e;

	Context c;
	SharedPreferences sp;

	public SharedPreferencesUtils(Context c) {
		this.c = c;
	}

	private SharedPreferences getSharedPreferences() {
		return sp != null ? sp : (sp = PreferenceManager
				.getDefaultSharedPreferences(c));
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
		// For example, after putInt("a", 5) without commit, getInt("a", 0) returns the cached 5,
		// while getInt("a", 0, true) reads the preferences, returns 0 and overwrites the cached 5.
		return !forceLoad && ints.containsKey(name) ? ints.get(name) : loadInt(
				name, defValue);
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
		return !forceLoad && longs.containsKey(name) ? longs.get(name)
				: loadLong(name, defValue);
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
		return !forceLoad && booleans.containsKey(name) ? booleans.get(name)
				: loadBoolean(name, defValue);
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
		return !forceLoad && strings.containsKey(name) ? strings.get(name)
				: loadString(name, defValue);
	}

	/**
	 * Changes only the in-process cache; the stored preference keeps its value.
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
		getEditor().commit();
		return this;
	}
	
	public SharedPreferencesUtils removePref(String name){
		// Queued on the editor, so it persists only after commit; the cache entries are dropped at
		// once from whichever maps hold the name.
		getEditor().remove(name);

		if (ints.containsKey(name))
			ints.remove(name);
		if (longs.containsKey(name))
			longs.remove(name);
		if (booleans.containsKey(name))
			booleans.remove(name);
		if (strings.containsKey(name))
			strings.remove(name);
		
		return this;
	}
}
