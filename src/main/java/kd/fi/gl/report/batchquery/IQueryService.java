package kd.fi.gl.report.batchquery;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;

/**
 * Gives the rows of one batch (T) of a batched report query.
 */
public interface IQueryService<T> {

    DataSet queryByBatch(T batchRow, ReportQueryParam queryParam, Object selectObj);
}
