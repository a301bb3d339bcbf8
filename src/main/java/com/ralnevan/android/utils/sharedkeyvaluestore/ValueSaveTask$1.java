/*
 * A Runnable that passes the captured value to the copy method of the store held by the given save
 * task.
 */
package com.ralnevan.android.utils.sharedkeyvaluestore;

final class ValueSaveTask$1 implements Runnable {
	final SharedKeyValueStore.ValueSaveTask task;
	final Value value;

	ValueSaveTask$1(SharedKeyValueStore.ValueSaveTask task2, Value value) {
		this.task = task2;
		this.value = value;
	}

	@Override
	public final void run() {
		this.task.store.copy(value);
		return;
	}
}
