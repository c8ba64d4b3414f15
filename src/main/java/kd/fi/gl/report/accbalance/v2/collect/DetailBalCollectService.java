package kd.fi.gl.report.accbalance.v2.collect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.report.accbalance.v2.model.BalGroup;
import kd.fi.gl.report.accbalance.v2.model.BalSumGroup;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.report.accbalance.v2.model.RowType;

/**
 * The assist rows of one account row of the account balance report (v2), for a detail sub-batch:
 * the balances of the report's sources (AccBalCollectService) in the account row's group, with the
 * profit-and-loss rows its summary batch cached, kept as the report keeps rows, in assist order.
 */
public class DetailBalCollectService {

    private DetailBalCollectService() {
    }

    public static Iterator<BalanceRow> getData(BalSumGroup sumGroup, Map<BalGroup, BalanceRow> plBalMap, AccBalQueryContext context) {
        Map<BalGroup, BalanceRow> balances = new LinkedHashMap<>();
        AccBalCollectService.getInstance().collect(context, balances, new LinkedHashMap<>(), false, false);
        plBalMap.forEach((group, row) -> CollectUtils.sumTo(AccBalCollectService.groupRow(context, balances, group), row,
                context.getStateChart()));
        List<BalanceRow> rows = new ArrayList<>();
        AccBalCollectService.keep(context, balances).forEach((group, row) -> {
            if (group.getBalSumGroup().equals(sumGroup)) {
                row.setRowType(RowType.DEFAULT);
                row.setDetailRow(true);
                rows.add(row);
            }
        });
        rows.sort(Comparator.comparing(BalanceRow::getAssgrpId).thenComparing(BalanceRow::getMeasureUnit));
        return rows.iterator();
    }
}
