/*
 * A bound service that gives other apps binder access to the shared key-value store. Each call
 * checks whether the caller's signing certificate matches this app's own and delegates to a
 * SharedKeyValueStore created for that call only when it does. For other callers, get returns an
 * empty Value, put is dropped and has returns false.
 */
package com.ralnevan.android.utils.sharedkeyvaluestore;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.ralnevan.android.utils.Logger;

public class SharedKeyValueStoreService extends Service {

	/**
	 * Handle to the service stub implementation
	 */
	private final ISharedKeyValueStore.SharedKeyValueStoreStub binder = new ISharedKeyValueStore.SharedKeyValueStoreStub() {
		/**
		 * Get the value stored under the key, or an empty value for callers with another signature
		 */
		@Override
		public Value get(String key) throws RemoteException {
			Logger.debug("SharedKeyValueStoreService", "get:" + key);
			SharedKeyValueStore store = new SharedKeyValueStore(getApplicationContext());
			// getCallingUid reports the binder caller only while a transaction is being handled,
			// so it is read inside each method.
			int caller = getCallingUid();
			int self = android.os.Process.myUid();
			Logger.debug("SharedKeyValueStoreService", "caller:" + caller + ", self:" +self );
			boolean samePackage = true;
			PackageManager pm = SharedKeyValueStoreService.this.getApplicationContext().getPackageManager();
			// Any result other than SIGNATURE_MATCH, including an unknown uid, is treated as a
			// foreign signer.
			if (pm.checkSignatures(caller, self) != PackageManager.SIGNATURE_MATCH) {
				Log.v("SharedKeyValueStoreService", "Signature didn't match");
				samePackage = false;
			}
			
			if (samePackage) {
				return store.get(key);
			} else {
				// A plain Value whose isValid is always false, so the remote get still receives an
				// object rather than null.
				return new Value();
			}
		}

		/** {@inheritDoc} */
		@Override
		public void put(String key, Value value) throws RemoteException {
			Logger.debug("SharedKeyValueStoreService", "set:" + key + ":" + (value == null ? null : value.getKey()));
			SharedKeyValueStore store = new SharedKeyValueStore(getApplicationContext());
			int caller = getCallingUid();
			int self = android.os.Process.myUid();
			Logger.debug("SharedKeyValueStoreService", "caller:" + caller + ", self:" +self );
			boolean samePackage = true;
			PackageManager pm = SharedKeyValueStoreService.this.getApplicationContext().getPackageManager();
			if (pm.checkSignatures(caller, self) != PackageManager.SIGNATURE_MATCH) {
				Log.v("SharedKeyValueStoreService", "Signature didn't match");
				samePackage = false;
			}
			
			if (samePackage) {
				// For a foreign signer the value is dropped and the caller is not told.
				store.put(key, value);
			}
		}

		/** {@inheritDoc} */
		@Override
		public boolean has(String key) throws RemoteException {
			Logger.debug("SharedKeyValueStoreService", "has:" + key);
			int caller = getCallingUid();
			int self = android.os.Process.myUid();
			Logger.debug("SharedKeyValueStoreService", "caller:" + caller + ", self:" +self );
			boolean samePackage = true;
			PackageManager pm = SharedKeyValueStoreService.this.getApplicationContext().getPackageManager();
			if (pm.checkSignatures(caller, self) != PackageManager.SIGNATURE_MATCH) {
				Log.v("SharedKeyValueStoreService", "Signature didn't match");
				samePackage = false;
			}
			
			if (samePackage) {
				// this.get repeats the signature check, and validity then depends on the subclass
				// the store returns; a Token, for example, needs both fields non-empty.
				return this.get(key).isValid();
			} else {
				return false;
			}
		}
		
	};

	@Override
	public IBinder onBind(Intent intent) {
		Logger.debug("SharedKeyValueStoreService", "onBind:" + intent);
		// Every bind receives the same stub instance.
		return binder;
	}

}
