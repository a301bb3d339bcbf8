/*
 * The name the login controller uses for SharedKeyValueStore.
 */
package com.ralnevan.android.utils.sharedkeyvaluestore;

import android.content.Context;

public class KeyValueStore extends SharedKeyValueStore {

	public KeyValueStore(Context context) {
		super(context);
	}
}
