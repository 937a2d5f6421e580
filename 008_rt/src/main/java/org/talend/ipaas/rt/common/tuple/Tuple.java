package org.talend.ipaas.rt.common.tuple;

/**
 * An immutable pair of values.
 *
 * @param <A> type of the first value
 * @param <B> type of the second value
 */
public final class Tuple<A, B> {

    private final A a;

    private final B b;

    private Tuple(A a, B b) {
        this.a = a;
        this.b = b;
    }

    /**
     * The only way to build one; null values are accepted and print as "null".
     */
    public static <A, B> Tuple<A, B> tuple(A a, B b) {
        return new Tuple<>(a, b);
    }

    public A getA() {
        return a;
    }

    public B getB() {
        return b;
    }

    @Override
    public String toString() {
        return "(" + a + ", " + b + ")";
    }
}
