package kd.fi.gl.report.subsidiary;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bd.model.Context;

/**
 * The detail rows of a paged report with totals for the selection; it leaves in the context what
 * its total query reads, and tells how many rows it gave against the limit up to which the totals
 * are computed from them.
 */
public interface DetailQuery<T> {

    DataSet query(ReportQueryParam queryParam, T selectedObj, Context context);

    /** The number of rows of the last query. */
    int getDetailDsSize();

    int getDetailLimit();
}
