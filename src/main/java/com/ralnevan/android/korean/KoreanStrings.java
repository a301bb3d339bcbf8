package com.ralnevan.android.korean;

import com.ralnevan.android.utils.Text;

/**
 * The texts of the SDK's dialogs for the Korea region. No key has a Korean text yet, so each key
 * is shown as it is.
 */
public final class KoreanStrings extends Text {

	public static KoreanStrings create() {
		return new KoreanStrings();
	}

	@Override
	protected String lookupKey(String key) {
		return null;
	}
}
