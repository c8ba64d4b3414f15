package kd.fi.gl.report.subsidiary.v2.core;

import kd.fi.gl.report.subsidiary.v2.core.model.AssistValueGroup;
import kd.fi.gl.report.subsidiary.v2.core.model.RowType;
import kd.fi.gl.report.subsidiary.v2.core.model.SubsidiaryRow;

/**
 * Makes the rows of the v2 subsidiary ledger.
 */
public class SubsidiaryRowFactory {

    private SubsidiaryRowFactory() {
    }

    /** A row of that type of the ledger of the account master, currency, unit and assist values. */
    public static SubsidiaryRow createNewRow(RowType rowType, AssistValueGroup assistValueGroup, String accountNumber,
            Long currencyId, Long unitId, Long periodId, Long accountMid, Long accountId) {
        return new SubsidiaryRow(rowType, assistValueGroup, accountNumber, nonNull(currencyId), nonNull(unitId),
                nonNull(periodId), nonNull(accountMid), nonNull(accountId));
    }

    /** A row of that type of the same ledger (and organisation) as the given row, in the period. */
    public static SubsidiaryRow createNewRow(RowType rowType, SubsidiaryRow ledgerRow, long periodId) {
        SubsidiaryRow row = new SubsidiaryRow(rowType, ledgerRow.getAssistValueGroup(), ledgerRow.getAccountNumber(),
                ledgerRow.getCurrencyId(), ledgerRow.getUnitId(), periodId, ledgerRow.getAccountMid(), ledgerRow.getAccountId());
        row.setOrgId(ledgerRow.getOrgId());
        return row;
    }

    private static long nonNull(Long value) {
        return value == null ? 0L : value;
    }
}
