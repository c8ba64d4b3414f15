package kd.fi.gl.report.export.processor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An export processor that reworks the exported rows (I into O) a batch at a time, within the
 * chain it belongs to; the last batch is flagged, so the processor can append what it gathered.
 * State kept across batches is cleared by reset.
 */
public abstract class AbstractBatchTransformer<I, O> {

    private final int batchSize;
    private ProcessorChain ownedChain;
    private boolean lastBatch;

    protected AbstractBatchTransformer(int batchSize) {
        this.batchSize = batchSize;
    }

    public ProcessorChain getOwnedChain() {
        return ownedChain;
    }

    public void setOwnedChain(ProcessorChain ownedChain) {
        this.ownedChain = ownedChain;
    }

    protected boolean isLastBatchFlag() {
        return lastBatch;
    }

    public void reset() {
        lastBatch = false;
    }

    /** Reworks one batch; the list may be changed and returned. */
    protected abstract List<O> process(List<I> batchEntries);

    /** Reworks the rows in batches of the batch size and gives all rows that come out, in order. */
    public List<O> transform(Iterator<I> rows) {
        List<O> result = new ArrayList<>();
        while (rows.hasNext()) {
            List<I> batch = new ArrayList<>(batchSize);
            while (batch.size() < batchSize && rows.hasNext()) {
                batch.add(rows.next());
            }
            lastBatch = !rows.hasNext();
            result.addAll(process(batch));
        }
        return result;
    }
}
