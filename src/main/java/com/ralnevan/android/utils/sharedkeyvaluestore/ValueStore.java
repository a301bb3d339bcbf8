/*
 * Contract for a keyed store; handles reports which keys it owns, and copy rebuilds values.
 */
package com.ralnevan.android.utils.sharedkeyvaluestore;

public interface ValueStore {

	public Value get(String key);
	
	public void put(String key, Value value);
	
	public void remove(String key);
	
	public boolean handles(String key);
	
	public Value copy(Value value);

}
