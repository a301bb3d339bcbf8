/*
 * Every slot holds a pool-supplied Value that is reused. A push overwrites the slot's contents,
 * and a pop only lowers size, so a popped Value still belongs to the stack and is overwritten by
 * the next push. Pops that read text or numbers therefore read immediately, and popValue returns a
 * pooled copy. When full, the slot array grows to double plus one, and the new slots are filled
 * from the pool.
 */
package jp.telravan.value;

import java.util.Arrays;

import jp.b.a.render.RenderContext;
import jp.telravan.TextUtils2;

/**
 * プレイヤーのデータスタック
 */
public class ValueStack {
    private ValuePool pool;
    private Value[] items;
    private int size;

    public ValueStack(ValuePool pool, int initial) {
        this.pool = pool;
        // An initial size of 0 works; the first push grows the array to 1 slot.
        items = new Value[initial];
        for (int i = 0; i < items.length; ++i) {
            items[i] = pool.take();
        }
        size = 0;
    }

    @Override
    public String toString() {
        // Only the live part up to size is shown, not the spare slots.
        Value[] output = new Value[size];
        System.arraycopy(items, 0, output, 0, size);
        return Arrays.toString(output);
    }

    public int size() {
        return size;
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= size) {
            throw new IllegalArgumentException("Out of bounds: must greater than or equals 0 and less than " + size + ": " + index);
        }
    }

    private void ensureCapacity() {
        if (size < items.length) {
            return;
        }
        int old = items.length;
        // For example, 4 slots grow to 9 and 0 grows to 1.
        items = Arrays.copyOf(items, old * 2 + 1);
        for (int i = old; i < items.length; ++i) {
            items[i] = pool.take();
        }
    }

    private CharSequence peekText(int index) {
        checkIndex(index);
        return items[index].asCharSequence();
    }

    public String getText(RenderContext context, int index) {
        checkIndex(index);
        return items[index].toText(context);
    }

    public double getNumber(int index) {
        checkIndex(index);
        return items[index].toNumber();
    }

    public void setString(int index, String value) {
        checkIndex(index);
        items[index].setString(value);
    }

    public void setNumber(int index, double value) {
        checkIndex(index);
        items[index].setNumber(value);
    }

    public String popText(RenderContext context) {
        return pop().toText(context);
    }

    public double popNumber() {
        return pop().toNumber();
    }

    public Value popValue() {
        // Copied because the slot will be overwritten by the next push.
        return pool.copy(pop());
    }

    public void discard() {
        pop();
    }

    public void pushString(String value) {
        ensureCapacity();
        int index = size++;
        checkIndex(index);
        items[index].setString(value);
    }

    public void pushNumber(double value) {
        ensureCapacity();
        int index = size++;
        checkIndex(index);
        items[index].setNumber(value);
    }

    public void pushValue(Value value) {
        ensureCapacity();
        int index = size++;
        checkIndex(index);
        // Only the contents go into the slot; the passed object is then returned to the pool, so
        // the caller must not use it afterwards.
        items[index].copyFrom(value);
        pool.give(value);
    }

    private Value pop() {
        int index = size - 1;
        // Popping an empty stack fails here with index -1.
        checkIndex(index);
        --size;
        return items[index];
    }

    private CharSequence peekValue() {
        return peekText(size - 1);
    }

    public double peekNumber() {
        return getNumber(size - 1);
    }

    public int peekLength() {
        // The result comes from TextUtils2.measureWidth, which is separate from the character
        // count that peekTextLength returns.
        return TextUtils2.measureWidth(peekValue());
    }

    public int peekTextLength() {
        return peekValue().length();
    }

    public void concatTop() {
        // Appends the top item's text to the one below it and drops the top, so ["ab","cd"]
        // becomes ["abcd"]. At least two items are required.
        int dest = size - 2;
        checkIndex(dest);
        items[dest].append(items[dest + 1].asCharSequence());
        --size;
    }

    /**
     * 上位二つの値を文字列として比較し、結果を数値で積みます。
     */
    public void compareTop(RenderContext context) {
        int dest = size - 2;
        checkIndex(dest);
        CharSequence first = items[dest].asCharSequence();
        CharSequence second = items[dest + 1].asCharSequence();
        // Both texts are read before setNumber overwrites the lower slot. The result is 1 for
        // equal content ("ab","ab") and 0 otherwise.
        items[dest].setNumber(TextUtils2.contentEquals(first, second) ? 1 : 0);
        --size;
    }
}
