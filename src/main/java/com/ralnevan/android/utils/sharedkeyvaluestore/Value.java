/*
 * Parcelable base for stored values, carrying only a key. When it is read from a parcel it keeps
 * the parcel's bytes and the position where its own data starts. A store's copy method can then
 * rebuild a subclass, such as Token, from the same data. The base class is never valid.
 */
package com.ralnevan.android.utils.sharedkeyvaluestore;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.android.utils.Logger;

public class Value implements Parcelable {
	
	private static String TAG = "Value";

	/**
	 * Default key; subclasses overwrite it in their constructors.
	 */
	protected String key = "value";
	
    /**
     * parcelData holds the raw bytes of the whole parcel, and parcelPosition the offset where this
     * value's data begins.
     */
    protected byte[] parcelData;
    protected int parcelPosition;

    
	
	public static final Parcelable.Creator<Value> CREATOR = new Parcelable.Creator<Value>() {
		@Override
		public Value createFromParcel(Parcel in) {
			return new Value(in);
		}

		@Override
		public Value[] newArray(int size) {
			return new Value[size];
		}
	};
	
	public Value() {
		
	}

    protected Value(Parcel in) {
        // The capture happens before the key is read, so a replay starts at the key, just as a
        // subclass constructor expects.
        captureParcel(in, in.dataPosition());
		key = in.readString();
		Logger.debug(TAG, "create from parcel:" + key);
	}
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		Logger.debug(TAG, "write to parcel:" + key);
		out.writeString(key);
	}
	
    // Keeps a copy of the parcel so that a subclass can later be rebuilt from it.
    public final void captureParcel(Parcel parcel, int i) {
        if (parcel == null) {
            parcelData = null;
            return;
        } else {
            parcelData = parcel.marshall();
            parcelPosition = i;
            return;
        }
    }
    
    /**
     * The caller owns the returned parcel and must recycle it; null is returned when nothing was
     * captured or after captureParcel(null, 0).
     */
    public final Parcel restoreParcel() {
        if (parcelData == null) {
            return null;
        } else {
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(parcelData, 0, parcelData.length);
            parcel.setDataPosition(parcelPosition);
            return parcel;
        }
    }
	
	/**
	 * Always false here, so a plain Value never counts as a stored entry.
	 */
	public boolean isValid() {
		return false;
	}
	
	public final String getKey() {
		return key;
	}
}
