package kd.fi.gl.common;

import java.util.function.BinaryOperator;

/**
 * The general ledger's pair of values: the platform's pair, equal when both items are equal, so it
 * can serve as a map key, and merged item by item into a running pair.
 */
public class Tuple<A, B> extends kd.bos.dataentity.Tuple<A, B> {

    private static final long serialVersionUID = 1L;

    public Tuple(A item1, B item2) {
        super(item1, item2);
    }

    public static <A, B> Tuple<A, B> create(A item1, B item2) {
        return new Tuple<>(item1, item2);
    }

    /** Merges the other pair into this one: each item becomes its function of this item and the other's. */
    public void merge(Tuple<A, B> other, BinaryOperator<A> merge1, BinaryOperator<B> merge2) {
        item1 = merge1.apply(item1, other.item1);
        item2 = merge2.apply(item2, other.item2);
    }
}
