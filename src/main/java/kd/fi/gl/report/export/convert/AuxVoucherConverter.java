package kd.fi.gl.report.export.convert;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.subsidiary.v2.core.SubsidiaryRowFactory;
import kd.fi.gl.report.subsidiary.v2.core.model.AssistValueGroup;
import kd.fi.gl.report.subsidiary.v2.core.model.RowType;
import kd.fi.gl.report.subsidiary.v2.core.model.SubsidiaryRow;

/**
 * A voucher entry of the auxiliary sub-ledger (a row of its voucher query) as an entry row of its
 * ledger: the org, account, currency and assist values (assval, assval1, ... in the order of the
 * filter's flex items; 0 for none) make the ledger; the voucher, its period, date, type and number,
 * the entry's sequence and its local (and, unless the currencies are merged, original) amounts.
 */
public class AuxVoucherConverter implements IDatasetRowTypeConverter<SubsidiaryRow> {

    @Override
    public SubsidiaryRow convertTo(ReportQueryParam reportQueryParam, Row row) {
        SubsidiaryRow entry = newLedgerRow(RowType.LEAF, reportQueryParam, row);
        entry.setPeriodId(row.getLong("period"));
        entry.setVoucherId(row.getLong("voucherid"));
        entry.setVoucherEntryId(row.getLong("fentryid"));
        entry.setSeq(row.getInteger("fseq"));
        entry.setBookedDate(row.getDate("bookeddate"));
        entry.setVtNum(row.getString("vtnumber"));
        entry.setVoucherNo(row.getString("billno"));
        entry.setDebitLocal(row.getBigDecimal("debitlocal"));
        entry.setCreditLocal(row.getBigDecimal("creditlocal"));
        if (((QueryParamRpt) reportQueryParam.getCustomParam().get("queryParamRpt")).isQueryCurrency()) {
            entry.setDebitFor(row.getBigDecimal("debitfor"));
            entry.setCreditFor(row.getBigDecimal("creditfor"));
        }
        return entry;
    }

    /** A row of that type of the ledger (org, account, currency, assist values) the data row belongs to. */
    static SubsidiaryRow newLedgerRow(RowType rowType, ReportQueryParam reportQueryParam, Row row) {
        int flexCount = reportQueryParam.getFilter().getFlexFilterItems().size();
        List<Long> values = new ArrayList<>(flexCount);
        for (int i = 0; i < flexCount; i++) {
            Object value = row.get(i == 0 ? "assval" : "assval" + i);
            values.add(value == null ? 0L : Long.valueOf(value.toString()));
        }
        SubsidiaryRow ledgerRow = SubsidiaryRowFactory.createNewRow(rowType, AssistValueGroup.of(values),
                row.getString("accountnumber"), row.getLong("currency"), 0L, 0L, row.getLong("acctmid"), row.getLong("account"));
        ledgerRow.setOrgId(row.getLong("org"));
        return ledgerRow;
    }
}
