package kd.fi.gl.report.export.convert;

import java.util.List;
import java.util.StringJoiner;

import kd.bos.algo.Row;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.subsidiary.BalanceGroupRow;

/**
 * The group of a row of the auxiliary sub-ledger's balance groups (org, account master, currency,
 * the assist values assval, assval1, ... of the filter's flex items in their order, and period):
 * its key joins the org, the assist values, the account and the currency.
 */
public class BalanceGroupConverter implements IDatasetRowTypeConverter<BalanceGroupRow> {

    @Override
    public BalanceGroupRow convertTo(ReportQueryParam reportQueryParam, Row row) {
        List<FilterItemInfo> flexItems = reportQueryParam.getFilter().getFlexFilterItems();
        BalanceGroupRow group = new BalanceGroupRow();
        group.setOrgId(row.getLong("org"));
        group.setAccountMasterId(row.getLong("account"));
        group.setCurrencyId(row.getLong("currency"));
        if (row.getRowMeta().getFieldIndex("period", false) >= 0) {
            group.setPeriodId(row.getLong("period"));
        }
        Tuple<String, Object>[] flexTuple = new Tuple[flexItems.size()];
        StringJoiner key = new StringJoiner("_").add(String.valueOf(group.getOrgId()));
        for (int i = 0; i < flexTuple.length; i++) {
            Object value = row.get(i == 0 ? "assval" : "assval" + i);
            flexTuple[i] = new Tuple<>(flexItems.get(i).getPropName(), value);
            key.add(String.valueOf(value));
        }
        group.setFlexTuple(flexTuple);
        group.setGroupKey(key.add(String.valueOf(group.getAccountMasterId())).add(String.valueOf(group.getCurrencyId()))
                .toString());
        return group;
    }
}
