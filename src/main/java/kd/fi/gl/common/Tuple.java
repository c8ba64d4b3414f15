package kd.fi.gl.common;

/**
 * The general ledger's pair of values: the platform's pair, equal when both items are equal, so it
 * can serve as a map key.
 */
public class Tuple<A, B> extends kd.bos.dataentity.Tuple<A, B> {

    private static final long serialVersionUID = 1L;

    public Tuple(A item1, B item2) {
        super(item1, item2);
    }

    public static <A, B> Tuple<A, B> create(A item1, B item2) {
        return new Tuple<>(item1, item2);
    }
}
