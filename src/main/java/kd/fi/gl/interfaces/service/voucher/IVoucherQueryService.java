package kd.fi.gl.interfaces.service.voucher;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * Voucher queries of the general ledger.
 */
public interface IVoucherQueryService {

    /**
     * The vouchers with these ids that also pass the filters, with the selected fields (one row per
     * entry where entry fields are selected), in the given order; the sharding hint narrows the
     * voucher table where the store is sharded.
     */
    DataSet queryByIds(Set<Long> ids, QFilter[] filters, String selectFields, String orderBy,
            ShardingHintContext shardingHint);
}
