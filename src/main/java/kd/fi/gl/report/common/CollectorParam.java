package kd.fi.gl.report.common;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.QueryParamRpt;

/**
 * What a collector and its output functions share: the layout of the output rows, the trees the
 * source rows are mapped onto (by id and by master id), the summing levels and the report's
 * parameter.
 */
public class CollectorParam {

    private final RowMeta rowMeta;
    private final Map<Object, TreeNode> accIdMap;
    private final Map<Object, TreeNode> accMasterIdMap;
    private final SumSchema sumSchema;
    private final QueryParamRpt param;

    public CollectorParam(RowMeta rowMeta, Map<Object, TreeNode> accIdMap, Map<Object, TreeNode> accMasterIdMap,
            SumSchema sumSchema, QueryParamRpt param) {
        this.rowMeta = rowMeta;
        this.accIdMap = accIdMap;
        this.accMasterIdMap = accMasterIdMap;
        this.sumSchema = sumSchema;
        this.param = param;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public Map<Object, TreeNode> getAccIdMap() {
        return accIdMap;
    }

    public Map<Object, TreeNode> getAccMasterIdMap() {
        return accMasterIdMap;
    }

    public SumSchema getSumSchema() {
        return sumSchema;
    }

    public QueryParamRpt getParam() {
        return param;
    }
}
