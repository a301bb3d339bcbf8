/*
 * Creates a fresh instance; RingPool calls it whenever its ring is empty.
 */
package jp.telravan.value;

public interface Factory<E> {
    E create();
}
