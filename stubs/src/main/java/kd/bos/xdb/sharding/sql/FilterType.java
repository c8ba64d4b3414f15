/*
 * Stand-in for the platform's sharding layer (kd.bos.xdb): the comparison of a sharding hint.
 * The stand-in store is not sharded, so hints only describe the query.
 */
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq, ge, le
}
