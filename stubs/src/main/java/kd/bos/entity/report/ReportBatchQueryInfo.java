/*
 * Stand-in for the platform's report framework (kd.bos.entity.report): the batch state of a
 * batched report query. queryBatchBy sets how many of its rows make one batch; the caller then
 * hands each batch's rows to query through getCurrentBatchRows.
 */
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.algo.Row;

public class ReportBatchQueryInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int countPerBatch = 1;
    private final String batchByDataSetCacheId = UUID.randomUUID().toString();
    private transient List<Row> currentBatchRows = new ArrayList<>();

    public int getCountPerBatch() {
        return countPerBatch;
    }

    public void setCountPerBatch(int countPerBatch) {
        this.countPerBatch = countPerBatch;
    }

    /** The id under which the host keeps the query's batch plan: one per report query. */
    public String getBatchByDataSetCacheId() {
        return batchByDataSetCacheId;
    }

    /** The query's batch plan as the host keeps it, named by getBatchByDataSetCacheId. */
    public BatchBy getBatchBy() {
        return () -> batchByDataSetCacheId;
    }

    /** A batch plan the host keeps under a cache id. */
    public interface BatchBy {

        String getCacheId();
    }

    public List<Row> getCurrentBatchRows() {
        return currentBatchRows;
    }

    public void setCurrentBatchRows(List<Row> currentBatchRows) {
        this.currentBatchRows = currentBatchRows;
    }
}
