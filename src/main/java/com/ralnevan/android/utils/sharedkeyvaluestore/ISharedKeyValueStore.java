package com.ralnevan.android.utils.sharedkeyvaluestore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface definition of a remote service, shared by client and
 * implementation
 */
public interface ISharedKeyValueStore extends IInterface {
	/**
	 * Get the value stored under a key from the service
	 * 
	 * @return the stored value
	 * @throws RemoteException in case of an error in communication
	 */
	public Value get(String key) throws RemoteException;
	
	/**
	 * Store a value under a key
	 * 
	 * @param value The value to store
	 * @throws RemoteException in case of an error in communication
	 */
	public void put(String key, Value value) throws RemoteException;
	
	/**
	 * Check whether a valid value is stored under a key
	 * 
	 * @throws RemoteException in case of an error in communication
	 */
	public boolean has(String key) throws RemoteException;
	
	/**
	 * Stub class of an ISharedKeyValueStore interface.
	 * 
	 */
	public abstract class SharedKeyValueStoreStub extends Binder implements ISharedKeyValueStore {

		/**
		 * Constructs a new instance.
		 */
		public SharedKeyValueStoreStub() {
			// The same descriptor string is checked in onTransact and written by the proxy; all
			// three must stay equal or calls are rejected.
			this.attachInterface(this, "com.ralnevan.android.utils.sharedkeyvaluestore.ISharedKeyValueStoreService");
		}
		
		/**
		 * Cast an IBinder object into an ISharedKeyValueStore interface,
		 * generating a proxy if needed.
		 * 
		 * @param iBinder the IBinder object to be cast
		 * 
		 * @return the ISharedKeyValueStore interface of the IBinder object
		 */
		public static ISharedKeyValueStore asInterface(IBinder iBinder) {
			if (iBinder == null) {
				return null;
			}
			IInterface iInterface = iBinder.queryLocalInterface("com.ralnevan.android.utils.sharedkeyvaluestore.ISharedKeyValueStoreService");
			// In the same process the stub itself is returned and calls go direct without
			// parceling.
			if ((iInterface != null) && (iInterface instanceof ISharedKeyValueStore)) {
				return (ISharedKeyValueStore) iInterface;
			}
			return new SharedKeyValueStoreProxy(iBinder);
		}

		/** {@inheritDoc} */
		@Override
		public IBinder asBinder() {
			return this;
		}

		/** {@inheritDoc} */
		@Override
		public boolean onTransact(int cmd, Parcel in, Parcel out, int flags) throws RemoteException {
			switch (cmd) {
				case IBinder.INTERFACE_TRANSACTION:
				{
					out.writeString("com.ralnevan.android.utils.sharedkeyvaluestore.ISharedKeyValueStoreService");
					return true;
				}
				case TRANSACTION_get: {
					in.enforceInterface("com.ralnevan.android.utils.sharedkeyvaluestore.ISharedKeyValueStoreService");
					String key = in.readString();
					Value value = this.get(key);
					out.writeNoException();
					// Writes a 1/0 presence flag before the value, matching the null handling in
					// the proxy get.
					if (value != null) {
						out.writeInt(1);
						// Only the base Value fields are written here, so the receiving side
						// always rebuilds a plain Value.
						value.writeToParcel(out, 1);
					} else {
						out.writeInt(0);
					}
					return true;
				}
				case TRANSACTION_set: {
					in.enforceInterface("com.ralnevan.android.utils.sharedkeyvaluestore.ISharedKeyValueStoreService");
					String key = in.readString();
					// Always unparceled as the base Value; subclass fields remain in the captured
					// parcel for the store's copy step.
					Value value = (in.readInt() != 0) ? Value.CREATOR.createFromParcel(in) : null;
					this.put(key, value);
					out.writeNoException();
					return true;
				}
				case TRANSACTION_has:
				{
					in.enforceInterface("com.ralnevan.android.utils.sharedkeyvaluestore.ISharedKeyValueStoreService");
					String key = in.readString();
					boolean result = this.has(key);
					out.writeNoException();
					out.writeInt(result ? 1 : 0);
					return true;
				}
			}
			return super.onTransact(cmd, in, out, flags);
		}

		/**
		 * Transaction codes are part of the wire contract between client and service and must not
		 * be renumbered.
		 */
		static final int TRANSACTION_get = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_set = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_has = IBinder.FIRST_CALL_TRANSACTION + 2;

		private static final class SharedKeyValueStoreProxy implements ISharedKeyValueStore {

			private IBinder remote;

			/**
			 * Constructs a new instance.
			 * 
			 * @param iBinder the IBinder object to proxy for
			 */
			SharedKeyValueStoreProxy(IBinder iBinder) {
				remote = iBinder;
			}

			/** {@inheritDoc} */
			@Override
			public IBinder asBinder() {
				return remote;
			}

			/** {@inheritDoc} */
			@Override
			public Value get(String key) throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				try {
					send.writeInterfaceToken("com.ralnevan.android.utils.sharedkeyvaluestore.ISharedKeyValueStoreService");
					send.writeString(key);
					remote.transact(TRANSACTION_get, send, recv, 0);
					recv.readException();
					// A 0 flag means the service returned null.
					Value result = (recv.readInt() != 0) ? Value.CREATOR.createFromParcel(recv) : null;
					return result;
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/** {@inheritDoc} */
			@Override
			public void put(String key, Value value) throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				try {
					send.writeInterfaceToken("com.ralnevan.android.utils.sharedkeyvaluestore.ISharedKeyValueStoreService");
					send.writeString(key);
					if (value != null) {
						send.writeInt(1);
						value.writeToParcel(send, 0);
					} else {
						send.writeInt(0);
					}
					remote.transact(TRANSACTION_set, send, recv, 0);
					recv.readException();
				} finally {
					recv.recycle();
					send.recycle();
				}
			}
			
			/** {@inheritDoc} */
			@Override
			public boolean has(String key) throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				try {
					send.writeInterfaceToken("com.ralnevan.android.utils.sharedkeyvaluestore.ISharedKeyValueStoreService");
					send.writeString(key);
					remote.transact(TRANSACTION_has, send, recv, 0);
					recv.readException();
					boolean result = recv.readInt() != 0;
					return result;
				} finally {
					recv.recycle();
					send.recycle();
				}
			}
		}
	}
	
}
