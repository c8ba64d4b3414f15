/*
 * Stand-in for the platform's data set engine (kd.bos.algo): a grouping in the making. Aggregates
 * are added in call order (each call returns this set); finish() gives one row per group, in the
 * order groups first appear: the group fields in the given order, then the aggregates. Aggregates
 * skip null values.
 */
package kd.bos.algo;

public interface GroupbyDataSet {

    /** Sum of a field, named after it; Integer, Long and BigDecimal keep their type. */
    GroupbyDataSet sum(String field);

    /** Sum of an expression under the alias. */
    GroupbyDataSet sum(String expr, String alias);

    GroupbyDataSet min(String field);

    /** The value of valueField on the group's row with the largest maxField, named valueField. */
    GroupbyDataSet maxP(String maxField, String valueField);

    /** Each group's rows given to the function; its rows, under its result RowMeta, make the set. */
    DataSet reduceGroup(ReduceGroupFunction function);

    DataSet finish();
}
