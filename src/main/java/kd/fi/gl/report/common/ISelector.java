package kd.fi.gl.report.common;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

/**
 * One source of a collector's rows: the fields and filters of its query, the query itself (for a
 * batch of the filters, or its own filters when given null) and the function that turns each row
 * into output rows.
 */
public interface ISelector {

    List<String> getQueryFields();

    QFilter[] getQFilters();

    IReportQuery getReportQuery();

    DataSet getDataSet(QFilter[] filters);

    OutPutFunction getOutPutFunction();

    /** The field whose "in" filter the collector cuts into batches; org unless a selector says otherwise. */
    default String getSplitField() {
        return "org";
    }
}
