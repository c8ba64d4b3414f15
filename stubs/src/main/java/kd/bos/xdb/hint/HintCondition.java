/*
 * Stand-in for the platform's sharding layer (kd.bos.xdb): one condition of a sharding hint. The
 * stand-in store is not sharded, so a condition picks no shard and changes nothing.
 */
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    public HintCondition(String field, FilterType compare, Object value) {
    }

    public HintCondition(String field, String compare, Object value) {
    }
}
