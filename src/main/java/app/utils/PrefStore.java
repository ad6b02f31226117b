package app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A key with a default, kept in the app's SharedPreferences. The default's type (String, Integer
 * or Long) decides how the value is stored.
 */
public class PrefStore<T> {
	private final String key;
	private T defaultValue;

	public PrefStore(String key, T defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
	}

	/**
	 * Replaces the value that get returns while nothing is saved under the key.
	 */
	public void set(T value) {
		this.defaultValue = value;
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(Context context, PrefStore<T> store) {
		SharedPreferences preferences = preferences(context);
		if (!preferences.contains(store.key))
			return store.defaultValue;
		if (store.defaultValue instanceof Integer)
			return (T) Integer.valueOf(preferences.getInt(store.key, 0));
		if (store.defaultValue instanceof Long)
			return (T) Long.valueOf(preferences.getLong(store.key, 0));
		return (T) preferences.getString(store.key, null);
	}

	public static int getInt(Context context, PrefStore<Integer> store) {
		return get(context, store);
	}

	public static <T> void put(Context context, PrefStore<T> store, T value) {
		SharedPreferences.Editor editor = preferences(context).edit();
		if (value instanceof Integer)
			editor.putInt(store.key, (Integer) value);
		else if (value instanceof Long)
			editor.putLong(store.key, (Long) value);
		else
			editor.putString(store.key, (String) value);
		editor.apply();
	}
}
