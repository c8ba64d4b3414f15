/*
 * Stand-in for the platform's report framework (kd.bos.entity.report): the parameter of one report
 * query: its filter, custom parameters shared between the plug-in's calls, and the batch state.
 */
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private FilterInfo filter = new FilterInfo();
    private Map<String, Object> customParam = new HashMap<>();
    private final ReportBatchQueryInfo batchInfo = new ReportBatchQueryInfo();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public ReportBatchQueryInfo byBatchInfo() {
        return batchInfo;
    }
}
