/*
 * Stand-in for the finance base-data module (kd.fi.bd): queries over vouchers (entity gl_voucher
 * with its entries) through the entity store.
 */
package kd.fi.bd.service.balance;

import kd.bos.algo.DataSet;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VoucherQueryUtils {

    private VoucherQueryUtils() {
    }

    /** Voucher rows (one per entry where entry fields are selected); top below 0 means all. */
    public static DataSet queryDataSet(String selectFields, QFilter[] filters, String orderBy, int top) {
        return QueryServiceHelper.queryDataSet(VoucherQueryUtils.class.getName(), "gl_voucher", selectFields,
                filters, orderBy, top);
    }

    /** As queryDataSet, on the voucher entity typed as given (with the flex properties it joins). */
    public static DataSet ormQueryDataSet(MainEntityType entityType, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        ORM orm = ORM.create();
        orm.setDataEntityType("gl_voucher", entityType);
        return orm.queryDataSet(VoucherQueryUtils.class.getName(), "gl_voucher", selectFields, filters, orderBy, top);
    }
}
