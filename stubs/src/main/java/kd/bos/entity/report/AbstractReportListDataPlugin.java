/*
 * Stand-in for the platform's report framework (kd.bos.entity.report): the base of a list report's
 * data plug-in. The host keeps the query parameter and the selected object on the plug-in, calls
 * queryBatchBy where the plug-in batches, query for the data and getColumns for the grid.
 */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    private ReportQueryParam queryParam;
    private Object selectedObj;

    public abstract DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable;

    /** The batches of a batched query, one row each; null where the plug-in does not batch. */
    public DataSet queryBatchBy(ReportQueryParam param) {
        return null;
    }

    /** The grid columns: the report's designed columns, as the plug-in leaves them. */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public Object getSelectedObj() {
        return selectedObj;
    }

    /**
     * The selection as the framework holds it for the page (what setSelectedObj handed in); the
     * framework passes it to query, whatever a plug-in's getSelectedObj makes of it.
     */
    public final Object getPageSelectedObj() {
        return selectedObj;
    }

    public void setSelectedObj(Object selectedObj) {
        this.selectedObj = selectedObj;
    }
}
