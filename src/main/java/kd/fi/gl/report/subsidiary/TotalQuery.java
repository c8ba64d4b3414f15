package kd.fi.gl.report.subsidiary;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bd.model.Context;

/**
 * The total rows of a paged report with totals: from what the detail query left in the context,
 * or from the detail rows themselves, laid out as they are.
 */
public interface TotalQuery<T> {

    DataSet query(ReportQueryParam queryParam, T selectedObj, Context context);

    DataSet query(ReportQueryParam queryParam, T selectedObj, DataSet detailDS, Context context);
}
