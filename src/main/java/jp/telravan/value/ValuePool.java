package jp.telravan.value;

public class ValuePool extends RingPool<Value2> {
    public ValuePool(int capacity, boolean flush) {
        super(new Factory<Value2>() {
            @Override
            public Value2 create() {
                return new Value2();
            }
        }, capacity, flush);
    }

    public Value2 newString(String value) {
        if (value == null) {
            throw new RuntimeException("May logic error");
        }
        return this.take().setString(value);
    }

    public Value2 newNumber(double value) {
        if (Double.isNaN(value)) {
            throw new RuntimeException("May logic errorr");
        }
        return this.take().setNumber(value);
    }

    public Value2 obtain(double value) {
        return this.take().setNumber(value);
    }

    public Value2 obtain(String value) {
        return this.take().setString(value == null ? "" : value);
    }

    public Value2 copy(Value2 value) {
        return (value == null) ? null : this.take().copyFrom(value);
    }
}
