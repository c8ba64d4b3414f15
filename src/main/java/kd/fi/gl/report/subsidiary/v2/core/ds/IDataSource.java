package kd.fi.gl.report.subsidiary.v2.core.ds;

/**
 * A source of rows of the v2 subsidiary ledger for the thread's current query
 * (SubsidiaryQueryContext).
 */
public interface IDataSource<T> {

    Iterable<T> getData();
}
