package kd.fi.gl.report.subsidiary.v2.batch;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.FilterInfo;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.util.FlexUtils;

/**
 * One batch of the v2 subsidiary ledger: the ledgers of one account master, or the total batch of
 * all accounts, with the assist dimensions the filter names. A batch row of the plan holds the
 * account master id (acctmid) and whether it is the total (total); a plan of one account batch is a
 * single-row plan, whose batch covers every account of the query.
 */
public class SubsiBatchRow {

    public static final RowMeta ROW_META = new RowMeta(new Field[]{new Field("acctmid", DataType.LongType),
            new Field("total", DataType.BooleanType), new Field("single", DataType.BooleanType)});

    private final long acctMid;
    private final boolean totalBatch;
    private final boolean singleBatchRow;
    private final List<kd.fi.gl.util.FlexUtils.AssistFilterEntry> assistEntryValues = new ArrayList<>();

    public SubsiBatchRow(Row batchRow, FilterInfo filter) {
        this.acctMid = batchRow.getLong("acctmid");
        this.totalBatch = batchRow.getBoolean("total");
        this.singleBatchRow = batchRow.getBoolean("single");
        for (AssistFilterEntry entry : FlexUtils.buildAssistFilterInfo(filter, null)) {
            assistEntryValues.add(new kd.fi.gl.util.FlexUtils.AssistFilterEntry(entry.getProperty(), entry.getValues()));
        }
    }

    public long getAcctMid() {
        return acctMid;
    }

    public boolean isTotalBatch() {
        return totalBatch;
    }

    public boolean isSingleBatchRow() {
        return singleBatchRow;
    }

    public List<kd.fi.gl.util.FlexUtils.AssistFilterEntry> getAssistEntryValues() {
        return assistEntryValues;
    }
}
