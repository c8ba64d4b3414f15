/*
 * Stand-in for the platform's report framework (kd.bos.entity.report): the batch state of a
 * batched report query. queryBatchBy sets how many of its rows make one batch; the caller then
 * hands each batch's rows to query through getCurrentBatchRows, with the cached plan (getBatchBy).
 */
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;

public class ReportBatchQueryInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int countPerBatch = 1;
    private transient List<Row> currentBatchRows = new ArrayList<>();
    private transient CachedDataSet batchBy;

    public int getCountPerBatch() {
        return countPerBatch;
    }

    public void setCountPerBatch(int countPerBatch) {
        this.countPerBatch = countPerBatch;
    }

    /** The batch plan that queryBatchBy returned, as the caller cached it; its cache id names the query. */
    public CachedDataSet getBatchBy() {
        return batchBy;
    }

    public void setBatchBy(CachedDataSet batchBy) {
        this.batchBy = batchBy;
    }

    public List<Row> getCurrentBatchRows() {
        return currentBatchRows;
    }

    public void setCurrentBatchRows(List<Row> currentBatchRows) {
        this.currentBatchRows = currentBatchRows;
    }
}
