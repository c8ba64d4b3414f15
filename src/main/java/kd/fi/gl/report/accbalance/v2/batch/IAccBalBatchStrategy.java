package kd.fi.gl.report.accbalance.v2.batch;

import java.util.List;

import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.model.AccBalBatchRow;

/**
 * A way of cutting an account balance query (v2) into batches, and when it applies.
 */
public interface IAccBalBatchStrategy {

    List<AccBalBatchRow> getBatches(MulOrgQPRpt param);

    boolean enable(MulOrgQPRpt param);
}
