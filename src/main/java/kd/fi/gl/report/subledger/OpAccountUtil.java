package kd.fi.gl.report.subledger;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BillParamUtil;

/**
 * Counter-account helpers of the sub-ledger.
 */
public class OpAccountUtil {

    private OpAccountUtil() {
    }

    /**
     * Whether one of the vouchers has more entries than the sub-ledger splits across counter
     * accounts (parameter fi.gl.report.subledger.opaccountentrylimit, 1000 by default).
     */
    public static boolean checkIsLargeVoucher(List<Long> voucherIds) {
        int limit = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.report.subledger.opaccountentrylimit", 1000);
        try (DataSet counts = QueryServiceHelper.queryDataSet(OpAccountUtil.class.getName(), "gl_voucher",
                "id, entries.id entryid", new QFilter[]{new QFilter("id", "in", voucherIds)}, null)
                .groupBy("id").sum("1", "entries").finish().filter("entries > " + limit)) {
            return counts.hasNext();
        }
    }
}
