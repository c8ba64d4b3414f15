package kd.fi.gl.report.accbalance.v2.model;

import java.util.function.Function;

import kd.bos.algo.DataType;
import kd.fi.gl.report.subsidiary.v2.core.ResultField;

/**
 * A local-currency amount column of the account balance report (v2): when the orgs keep different
 * local currencies, a row that sums orgs of several of them (local currency 0) has no local amount.
 */
public class LocalAmtResultField extends ResultField<BalanceRow> {

    public LocalAmtResultField(boolean singleLocalCrr, String name, DataType dataType, Function<BalanceRow, Object> extractFunction) {
        super(name, dataType, row -> singleLocalCrr || row.getLocalCurr() != 0L ? extractFunction.apply(row) : null);
    }
}
