/*
 * Key-value store that apps signed with the same key share. Each key belongs to the ValueStore
 * that handles it (TokenStore for the remember-me token), which keeps it in this app's private
 * preferences. A value that reaches put through the Binder arrives as a plain Value; the store
 * rebuilds it as its own type (ValueStore.copy) before keeping it. fetchFromSources asks the
 * SharedKeyValueStoreService of other apps for a key, one package after the other, and hands the
 * first valid value to the callback.
 */
package com.ralnevan.android.utils.sharedkeyvaluestore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.apptoappsso.TokenStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SharedKeyValueStore {

	/**
	 * Told the value fetched from the other apps, or null when none had a valid one.
	 */
	public interface FetchCallback {
		void onFetched(Value value);
	}

	/**
	 * Keeps a value received as a plain Value: its store rebuilds it as its own type first.
	 */
	static final class ValueSaveTask implements Runnable {
		final ValueStore store;
		final String key;
		final Value value;

		ValueSaveTask(ValueStore store, String key, Value value) {
			this.store = store;
			this.key = key;
			this.value = value;
		}

		@Override
		public final void run() {
			Value copy = this.store.copy(value);
			this.store.put(key, copy);
		}
	}

	private final Context context;
	private final List<ValueStore> stores = new ArrayList<ValueStore>();

	public SharedKeyValueStore(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		stores.add(new TokenStore(this.context));
	}

	private ValueStore storeFor(String key) {
		for (ValueStore store : stores) {
			if (store.handles(key)) {
				return store;
			}
		}
		Logger.warn("SharedKeyValueStore", "No store handles the key:" + key);
		return null;
	}

	/**
	 * @return the value kept under the key, or null when no store handles it
	 */
	public Value get(String key) {
		ValueStore store = storeFor(key);
		return store == null ? null : store.get(key);
	}

	public void put(String key, Value value) {
		ValueStore store = storeFor(key);
		if (store == null || value == null) {
			return;
		}
		if (value.getClass() == Value.class) {
			new ValueSaveTask(store, key, value).run();
		} else {
			store.put(key, value);
		}
	}

	public void remove(String key) {
		ValueStore store = storeFor(key);
		if (store != null) {
			store.remove(key);
		}
	}

	/**
	 * Asks the shared store service of each package in turn for the key.
	 *
	 * @param callback told once, on the main thread, with the first valid value or null
	 */
	public void fetchFromSources(final String key, List<String> packages, final FetchCallback callback) {
		fetchNext(key, new ArrayList<String>(packages).iterator(), callback);
	}

	private void fetchNext(final String key, final Iterator<String> packages, final FetchCallback callback) {
		if (!packages.hasNext()) {
			callback.onFetched(null);
			return;
		}
		final String packageName = packages.next();
		Intent intent = new Intent();
		intent.setClassName(packageName, SharedKeyValueStoreService.class.getName());
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Value value = null;
				try {
					value = ISharedKeyValueStore.SharedKeyValueStoreStub.asInterface(service).get(key);
					if (value != null && value.getClass() == Value.class) {
						// received through the Binder: rebuilt by the store that handles the key
						ValueStore store = storeFor(key);
						value = store == null ? null : store.copy(value);
					}
				} catch (RemoteException e) {
					Logger.warn("SharedKeyValueStore", "Cannot read from " + packageName, e);
					value = null;
				} catch (RuntimeException e) {
					Logger.warn("SharedKeyValueStore", "Cannot read from " + packageName, e);
					value = null;
				}
				context.unbindService(this);
				if (value != null && value.isValid()) {
					callback.onFetched(value);
				} else {
					fetchNext(key, packages, callback);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		boolean bound = false;
		try {
			bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Logger.warn("SharedKeyValueStore", "Cannot bind to " + packageName, e);
		}
		if (!bound) {
			fetchNext(key, packages, callback);
		}
	}
}
