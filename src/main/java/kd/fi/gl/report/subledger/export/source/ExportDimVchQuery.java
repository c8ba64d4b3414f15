package kd.fi.gl.report.subledger.export.source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.report.QueryParamRpt;

/**
 * The voucher query of the ledger reports under the filter's assist dimensions: when the filter
 * asks for values of some dimensions, the entries are read through the voucher type joined to
 * their assist values, kept to those values and given each dimension's value under its flex field.
 */
public class ExportDimVchQuery {

    private final FilterInfo filterInfo;

    public ExportDimVchQuery(FilterInfo filterInfo) {
        this.filterInfo = filterInfo;
    }

    /** The voucher rows (a DataSet) of the select list that pass the filters, in the order; top below 0 is all. */
    public Object query(QFilter[] filters, String selectFields, String orderBy, int top) {
        Optional<FlexDynamicOrmVO> flexOrm = new QueryParamRpt(filterInfo).buildFlexDynamicOrmVO("gl_voucher");
        if (!flexOrm.isPresent()) {
            return VoucherQueryUtils.queryDataSet(selectFields, filters, orderBy, top);
        }
        List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
        all.addAll(flexOrm.get().getFilters());
        List<String> fields = new ArrayList<>();
        fields.add(selectFields);
        fields.addAll(flexOrm.get().getSelectFields());
        return VoucherQueryUtils.ormQueryDataSet(flexOrm.get().getMainEntityType(), String.join(", ", fields),
                all.toArray(new QFilter[0]), orderBy, top);
    }
}
