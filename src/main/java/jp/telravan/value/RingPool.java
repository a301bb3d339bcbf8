/*
 * A circular buffer of reusable objects. take hands out the object at head, or makes a new one
 * when the ring is empty. give stores a returned object at tail, or drops it when the ring is
 * full.
 */
package jp.telravan.value;

public class RingPool<E> {
    private int head = 0;
    private int tail = 0;
    private Factory<E> factory;
    private final E[] slots;

    @SuppressWarnings("unchecked")
    public RingPool(Factory<E> factory, int capacity, boolean prefill) {
        this.factory = factory;
        this.slots = (E[])new Object[capacity];
        if (prefill) {
            // one slot always stays empty to tell a full ring from an empty one
            int count = Math.max(capacity - 1, 0);
            for (int i = 0; i < count; ++i) {
                this.slots[i] = factory.create();
            }
            this.tail = count;
        }
    }

    public E take() {
        // head equal to tail means empty, so the factory supplies the object.
        if (tail - head == 0) {
            return factory.create();
        }
        else {
            E ret = slots[head];
            slots[head] = null;
            head = (head + 1) % slots.length;
            return ret;
        }
    }

    public void give(E e) {
        if (e == null) {
            return;
        }
        // Full means length-1 stored items. Capacity 4 holds 3, capacity 1 drops every give, and
        // capacity 0 fails here on the modulo.
        if ((slots.length + tail - head) % slots.length == slots.length - 1) {
            // full
        }
        else {
            slots[tail] = e;
            tail = (tail + 1) % slots.length;
        }
    }
}
