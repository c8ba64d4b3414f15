/*
 * Stand-in for the platform's sharding layer (kd.bos.xdb): one condition of a sharding hint. The
 * stand-in store is not sharded, so a hint only records the condition.
 */
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    private final String field;
    private final Object compare;
    private final Object value;

    public HintCondition(String field, FilterType compare, Object value) {
        this.field = field;
        this.compare = compare;
        this.value = value;
    }

    public HintCondition(String field, String compare, Object value) {
        this.field = field;
        this.compare = compare;
        this.value = value;
    }

    @Override
    public String toString() {
        return field + " " + compare + " " + value;
    }
}
