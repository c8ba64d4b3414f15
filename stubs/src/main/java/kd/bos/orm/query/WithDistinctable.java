/*
 * Stand-in for the platform's ORM (kd.bos.orm.query): asks an ORM query for distinct rows.
 */
package kd.bos.orm.query;

public final class WithDistinctable {

    private static final WithDistinctable DISTINCT = new WithDistinctable(true);

    private final boolean distinct;

    private WithDistinctable(boolean distinct) {
        this.distinct = distinct;
    }

    /** Distinct rows. */
    public static WithDistinctable get() {
        return DISTINCT;
    }

    public boolean isDistinct() {
        return distinct;
    }
}
