package kd.fi.gl.report.common;

import kd.bos.algo.Row;

/**
 * Turns one row of a selector's query into output rows and hands them to the collector.
 */
public interface OutPutFunction {

    void output(Row row, ICollector collector);
}
