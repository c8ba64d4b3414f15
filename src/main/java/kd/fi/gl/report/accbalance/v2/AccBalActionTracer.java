package kd.fi.gl.report.accbalance.v2;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.report.accbalance.v2.collect.treenode.OrgSumTreeNode;
import kd.fi.gl.report.accbalance.v2.model.AccBalBatchRow;
import kd.fi.gl.report.accbalance.v2.model.BalSumGroup;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;

/**
 * Writes the steps of one account balance query (v2) on the current thread to the debug log when
 * debug tracing is on: the split batches, the totals, the detail groups fetched and the org tree
 * nodes. get() gives the thread's tracer; close ends it.
 */
public class AccBalActionTracer implements AutoCloseable {

    private static final Log LOGGER = LogFactory.getLog(AccBalActionTracer.class);
    private static final ThreadLocal<AccBalActionTracer> CURRENT = ThreadLocal.withInitial(AccBalActionTracer::new);

    public static AccBalActionTracer get() {
        return CURRENT.get();
    }

    public void logSplitSingleBatch(List<AccBalBatchRow> batchRows) {
        log("split into " + batchRows.size() + " first-level account batches");
    }

    public void logTotalData(BigDecimal[] totalData) {
        log("total " + Arrays.toString(totalData));
    }

    public void fetchDetailGrpRow(BalSumGroup group) {
        log("detail group org " + group.getOrgId() + " account " + group.getAccountId() + " currency " + group.getCurrencyId());
    }

    public void logCreatingNode(OrgSumTreeNode node) {
        log("org node " + node.getValue());
    }

    public void logReturnData(OrgSumTreeNode node, List<BalanceRow> rows) {
        log("org node " + node.getValue() + " gives " + rows.size() + " rows");
    }

    private static void log(String message) {
        if (DebugTrace.enable()) {
            LOGGER.info("AccBal#" + message);
        }
    }

    @Override
    public void close() {
        CURRENT.remove();
    }
}
