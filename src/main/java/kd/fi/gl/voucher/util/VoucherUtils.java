package kd.fi.gl.voucher.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.gl.util.GLUtil;

/**
 * Voucher queries of the general ledger.
 */
public class VoucherUtils {

    /**
     * The source type of reclassification vouchers: made at a period's end to show reciprocal
     * balances on their proper side, and reversed in the next period.
     */
    public static final String RECLASS_SOURCETYPE = "reclass";

    private VoucherUtils() {
    }

    /**
     * The entries of the reclassification vouchers made in the period before the given one (and,
     * with withPeriod, of those in the given period too) for the org's book type and the
     * accounts, with the selected fields followed by the assist values of the flex ORM; the
     * filters and the flex ORM's filters narrow them further. Only audited and posted vouchers
     * (status B or C) count.
     */
    public static DataSet getPrePeriodReClassVchByOrm(long orgId, long bookTypeId, Set<Long> accountIds, long periodId,
            String selectFields, List<QFilter> filters, FlexDynamicOrmVO flexDynamicOrmVO, boolean withPeriod) {
        List<Long> periodIds = new ArrayList<>(2);
        DynamicObject prePeriod = GLUtil.getPreviousPeriod(periodId);
        if (prePeriod != null) {
            periodIds.add(prePeriod.getLong("id"));
        }
        if (withPeriod) {
            periodIds.add(periodId);
        }
        List<QFilter> all = new ArrayList<>();
        all.add(new QFilter("org", "=", orgId));
        all.add(new QFilter("booktype", "=", bookTypeId));
        all.add(new QFilter("period", "in", periodIds));
        all.add(new QFilter("sourcetype", "=", RECLASS_SOURCETYPE));
        all.add(new QFilter("billstatus", "in", new String[]{"B", "C"}));
        all.add(new QFilter("entries.account", "in", accountIds));
        if (filters != null) {
            all.addAll(filters);
        }
        all.addAll(flexDynamicOrmVO.getFilters());
        List<String> select = new ArrayList<>();
        select.add(selectFields);
        select.addAll(flexDynamicOrmVO.getSelectFields());
        ORM orm = ORM.create();
        orm.setDataEntityType("gl_voucher", flexDynamicOrmVO.getMainEntityType());
        return orm.queryDataSet(VoucherUtils.class.getName(), "gl_voucher", String.join(",", select),
                all.toArray(new QFilter[0]));
    }
}
