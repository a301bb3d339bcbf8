package com.ralnevan.android.utils;

/**
 * An abstract class to convert key to text.
 * 
 */
public abstract class Text {

	private static Text instance;

	/**
	 * Set the text lookup instance.
	 * @param text the instance used for lookups
	 */
	public static void setInstance(Text text) {
		instance = text;
	}

	/**
	 * Translates the passed key to the language-specific locale text associated with that key.
	 * Use for any localization of text within the app.
	 *
	 * @param key the key of the text string to localize
	 * @return a String representing the localized version of the key
	 */
	public static String translate(String key) {
		if (instance == null) {
			Logger.d("Text", "Text instance is not created yet.", new IllegalStateException());
		}
		String result = instance.lookupKey(key);
		if (result == null) {
			Logger.d("Text", "key:\"" + key + "\" is not registered.");
			result =  key;
		}
		return result;
	}

	/**
	 * Needs to be implemented.
	 * @param key the key to look up
	 * @return the text for the key, or null if the key is not registered.
	 */
	protected abstract String lookupKey(String key);

}
