/*
 * Wraps a SparseArray as a read-only view: reads, size, equality, hashing and toString pass
 * through to the wrapped array, while the overridden mutators throw UnsupportedOperationException.
 */
package jp.telravan.player.util;

import android.util.SparseArray;

public class ReadOnlySparseArray<E> extends SparseArray<E> {

	/**
	 * Returns null for a null array, so an absent collection stays absent instead of becoming an
	 * empty view.
	 */
	public static <E> SparseArray<E> wrap(final SparseArray<? extends E> delegate) {
		return (delegate == null) ? null : new ReadOnlySparseArray<E>(delegate);
	}

	private SparseArray<? extends E> delegate;

	/**
	 * The array is kept by reference, so later changes to it are visible through this view.
	 */
	public ReadOnlySparseArray(final SparseArray<? extends E> delegate) {
		this.delegate = delegate;
	}

	@Override
	public boolean equals(final Object obj) {
		return delegate.equals(obj);
	}

	@Override
	public E get(final int key) {
		return delegate.get(key);
	}

	@Override
	public int hashCode() {
		return delegate.hashCode();
	}

	@Override
	public int indexOfKey(final int key) {
		return delegate.indexOfKey(key);
	}

	public int keyAt(final int index) {
		return delegate.keyAt(index);
	}

	public int size() {
		return delegate.size();
	}

	@Override
	public String toString() {
		return delegate.toString();
	}

	@Override
	public E valueAt(final int index) {
		return delegate.valueAt(index);
	}

	/**
	 * Each write operation overridden below fails at once rather than changing the wrapped array.
	 */
	@Override
	public void delete(final int key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void remove(final int key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void put(final int key, final E value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setValueAt(final int index, final E value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void append(final int key, final E value) {
		throw new UnsupportedOperationException();
	}

}
