/*
 * Stand-in for the platform's data set engine (kd.bos.algo): rows under a RowMeta, held in memory.
 * Every operation returns a new data set and leaves this one as it was. Expression arguments use
 * the platform's expression language (see kd.bos.algo.expr); field names are matched without
 * regard to case. iterator() gives a fresh pass over all rows; hasNext()/next() move a cursor
 * held by the set.
 */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    /** Items "expr [as] alias" or field names; an item string may hold several, comma-separated. */
    DataSet select(String... items);

    /** Rows for which the condition is true. */
    DataSet filter(String condition);

    DataSet filter(FilterFunction function);

    /** All fields plus one computed from the expression; a field of that name is replaced in place. */
    DataSet addField(String expr, String alias);

    /** All fields plus null-valued ones of these names (replacing fields of the same names). */
    DataSet addNullField(String... names);

    DataSet removeFields(String... names);

    /** The field's values replaced by the expression's, keeping the field's type. */
    DataSet updateField(String field, String expr);

    DataSet updateFields(String[] fields, String[] exprs);

    /** Groups by these fields (none: one group of all rows); add aggregates, then finish(). */
    GroupbyDataSet groupBy(String... fields);

    /** An inner join; add keys with on(), columns with select(), then finish(). */
    JoinDataSet join(DataSet other);

    JoinDataSet join(DataSet other, JoinType type);

    JoinDataSet leftJoin(DataSet other);

    JoinDataSet fullJoin(DataSet other);

    /** This set's rows followed by the others'; columns pair by position, names come from this set. */
    DataSet union(DataSet... others);

    /** Sorted by these fields, each optionally followed by " asc" or " desc"; null sorts lowest. */
    DataSet orderBy(String... fields);

    DataSet distinct();

    /** The first n rows. */
    DataSet top(int n);

    /** At most length rows starting at row start (0-based). */
    DataSet limit(int start, int length);

    DataSet map(MapFunction function);

    /** Keeps the rows under a new cache id, see Algo.getCacheDataSet. */
    CachedDataSet cache(CacheHint hint);

    boolean isEmpty();

    /** The number of rows whose field is not null (distinct values only when distinct). */
    int count(String field, boolean distinct);

    /** An independent set with the same rows. */
    DataSet copy();

    @Override
    Iterator<Row> iterator();

    /** Nothing to release for an in-memory set; the set stays readable. */
    @Override
    void close();
}
