package kd.fi.gl.report.common;

import kd.bos.algo.DataSet;

/**
 * Gathers the rows that the selectors' output functions hand over and turns them into the report's
 * data set: selectors are added first, finish() runs them and returns the result.
 */
public interface ICollector {

    /** Takes one output row, laid out as the report query's row meta. */
    void collect(Object[] value);

    void addSelector(ISelector selector);

    DataSet finish();
}
