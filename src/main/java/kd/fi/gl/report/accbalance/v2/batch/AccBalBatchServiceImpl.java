package kd.fi.gl.report.accbalance.v2.batch;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.QueryParamFactory;
import kd.fi.gl.report.accbalance.v2.model.AccBalBatchRow;
import kd.fi.gl.report.batchquery.IBatchService;

/**
 * The batches of an account balance query (v2): those of the strategy that fits the query (none
 * when no account is assigned to the org), followed by the total batch.
 */
public class AccBalBatchServiceImpl implements IBatchService<AccBalBatchRow> {

    @Override
    public List<AccBalBatchRow> getBatchRows(ReportQueryParam param) {
        MulOrgQPRpt qpRpt = (MulOrgQPRpt) QueryParamFactory.createOrGetWithThreadCache(param, "gl_rpt_accountbalance", false);
        List<AccBalBatchRow> batches = new ArrayList<>(AccBalBatchStrategyFactory.getStrategy2(qpRpt).getBatches(qpRpt));
        if (!batches.isEmpty()) {
            AccBalBatchRow total = new AccBalBatchRow();
            total.setTotalBatch(true);
            batches.add(total);
        }
        return batches;
    }
}
