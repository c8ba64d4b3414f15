/*
 * Stand-in for the general ledger's SDK (kd.sdk.fi.gl.extpoint.report): the extension point by which
 * amounts are taken off the account balance report's balances. An implementation returns rows laid
 * out as getResultRowMeta (null: nothing to take off); the report negates them into its rows.
 */
package kd.sdk.fi.gl.extpoint.report;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public interface IAccountBalanceDeduct {

    DataSet getDeductBalance(AccBalDeductParam queryParam);

    /** The fields of the rows to take off: keys (master id of the account), amounts and voucher count. */
    default RowMeta getResultRowMeta() {
        String[] keys = {"org", "period", "account", "currency", "measureunit", "assgrp", "comassist1", "comassist2"};
        String[] amounts = {"debitfor", "creditfor", "debitlocal", "creditlocal", "debitqty", "creditqty"};
        Field[] fields = new Field[keys.length + amounts.length + 1];
        for (int i = 0; i < keys.length; i++) {
            fields[i] = new Field(keys[i], DataType.LongType);
        }
        for (int i = 0; i < amounts.length; i++) {
            fields[keys.length + i] = new Field(amounts[i], DataType.BigDecimalType);
        }
        fields[fields.length - 1] = new Field("count", DataType.IntegerType);
        return new RowMeta(fields);
    }
}
