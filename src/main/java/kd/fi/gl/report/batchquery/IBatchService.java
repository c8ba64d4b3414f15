package kd.fi.gl.report.batchquery;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;

/**
 * Plans the batches (T) a batched report query runs in.
 */
public interface IBatchService<T> {

    List<T> getBatchRows(ReportQueryParam param);
}
