package kd.fi.gl.report.accbalance.v2.model;

import java.math.BigDecimal;

import kd.bos.algo.Row;
import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;

/**
 * The other side of a profit-and-loss opening balance taken out (StreamPLInitBalRow): the org's
 * year-profit account received the carried-over amounts, debit for credit, so its year-to-date
 * amounts move the other way round; without assist values.
 */
public class StreamPLProfitInitBalRow extends StreamPLInitBalRow {

    private final long profitAccountMid;

    public StreamPLProfitInitBalRow(Row row, AccBalQueryContext context) {
        super(row);
        this.profitAccountMid = context.getProfitAcct(getOrgId());
    }

    @Override
    protected BigDecimal year(int type, boolean debit) {
        return super.year(type, !debit);
    }

    @Override
    public long getAccountMid() {
        return profitAccountMid;
    }

    @Override
    public long getMeasureUnit() {
        return 0L;
    }

    @Override
    public long getAssgrpId() {
        return 0L;
    }

    @Override
    public long[] getComAssistIds() {
        return new long[0];
    }
}
