/*
 * Stand-in for the platform's event (kd.bos.event): the report's query param and the data set it
 * returned, which a listening plug-in may replace.
 */
package kd.bos.event;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;

public class AfterQueryEvent {

    private final ReportQueryParam queryParam;
    private DataSet dataSet;

    public AfterQueryEvent(ReportQueryParam queryParam, DataSet dataSet) {
        this.queryParam = queryParam;
        this.dataSet = dataSet;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }
}
