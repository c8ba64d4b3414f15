/*
 * Queries vouchers by id, adding an id "in" filter to the caller's filters before running them
 * through VoucherQueryUtils.
 */
package kd.fi.gl.business.service.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.interfaces.service.voucher.IVoucherQueryService;

/**
 * Voucher queries through the voucher entity gl_voucher.
 */
public class VoucherQueryServiceImpl implements IVoucherQueryService {

    @Override
    public DataSet queryByIds(Set<Long> ids, QFilter[] filters, String selectFields, String orderBy,
            ShardingHintContext shardingHint) {
        // Copies the caller's array into a growable list so the id filter is added without
        // changing that array; a null filters array throws here.
        List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
        all.add(new QFilter("id", "in", ids));
        return VoucherQueryUtils.queryDataSet(selectFields, all.toArray(new QFilter[0]), orderBy, -1);
    }
}
