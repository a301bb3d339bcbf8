package com.ralnevan.android.utils;

/**
 * A convenience class to represent pairs of values.
 *
 * @param <A> the first element's type.
 * @param <B> the second element's type.
 */
public final class Pair<A, B> {

    public A first;

    public B second;

    public Pair(A f, B s) {
        first = f;
        second = s;
    }

    public final String toString() {
        return "Pair[" + first + "," + second + "]";
    }

    private static boolean objectsEqual(final Object lhs, final Object rhs) {
        return (lhs == null && rhs == null) || (lhs != null && lhs.equals(rhs));
    }

    /**
     * Checks the two objects for equality by delegating to their respective Object.equals()
     * methods.
     * @param o the Pair to which this one is to be checked for equality
     * @return true if the underlying objects of the Pair are both considered equal.
     */
    public final boolean equals(final Object o) {
        return (o instanceof Pair<?, ?>)
                && objectsEqual(first, ((Pair<?, ?>) o).first)
                && objectsEqual(second, ((Pair<?, ?>) o).second);
    }

    public final int hashCode() {
        return (first == null) ? (second == null ? 0 : (second.hashCode() + 1))
                : ((second == null) ? (first.hashCode() + 2) : (first.hashCode() * 17 + second.hashCode()));
    }
}
