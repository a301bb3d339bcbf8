/*
 * A RingPool of Value objects that fills taken objects as strings, numbers or copies. The flush
 * flag is passed on as RingPool's prefill flag.
 */
package jp.telravan.value;

public class ValuePool extends RingPool<Value> {
    public ValuePool(int capacity, boolean flush) {
        super(new Factory<Value>() {
            @Override
            public Value create() {
                return new Value();
            }
        }, capacity, flush);
    }

    public Value newString(String value) {
        if (value == null) {
            // Null strings are rejected here; the obtain variants below turn null into "".
            throw new RuntimeException("May logic error");
        }
        return this.take().setString(value);
    }

    public Value newNumber(double value) {
        if (Double.isNaN(value)) {
            throw new RuntimeException("May logic errorr");
        }
        return this.take().setNumber(value);
    }

    public Value obtain(double value) {
        // Unlike newNumber, NaN is not rejected here.
        return this.take().setNumber(value);
    }

    public Value obtain(String value) {
        return this.take().setString(value == null ? "" : value);
    }

    public Value copy(Value value) {
        return (value == null) ? null : this.take().copyFrom(value);
    }
}
