package kd.fi.gl.report.accbalance.treelist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.gl.report.MulOrgQPRpt;

/**
 * Rebuilds the account balance rows for the org summary view (showorgtree): each row gets the
 * parent org (porgid) of its org in the report's org tree; the rows of one account and currency
 * form a group (the total rows one of their own, last), which RowWrapGroup turns into an org tree
 * with org sum rows; every row then carries its org name, the name indented by its level, its row
 * id, the row id of its parent row (pid) and whether it is a group node.
 */
public class TreeReportHelper {

    private static final String[] TREE_FIELDS = {"orgname", "forgname", "rowid", "pid"};

    private TreeReportHelper() {
    }

    public static DataSet rebuildDataBySumUpView(DataSet rawDs, MulOrgQPRpt qpRpt) {
        Map<Long, Long> parentOrgs = new HashMap<>();
        qpRpt.getSumUpView().preTravel(node -> parentOrgs.put(node.getId(), node.getParentId()));
        List<Field> fields = new ArrayList<>(Arrays.asList(rawDs.getRowMeta().getFields()));
        fields.add(new Field("porgid", DataType.LongType));
        RowMeta withParent = new RowMeta(fields.toArray(new Field[0]));
        ColIndex colIndex = ColIndex.instance(withParent);
        for (String name : TREE_FIELDS) {
            fields.add(new Field(name, DataType.StringType));
        }
        fields.add(new Field("isgroupnode", DataType.BooleanType));
        RowMeta treeMeta = new RowMeta(fields.toArray(new Field[0]));

        Map<List<Object>, RowWrapGroup> groups = new LinkedHashMap<>();
        RowWrapGroup totalGroup = null;
        for (Row row : rawDs) {
            Object[] data = new Object[treeMeta.getFieldCount()];
            for (int i = 0; i < withParent.getFieldCount() - 1; i++) {
                data[i] = row.get(i);
            }
            Object org = data[colIndex.getOrgId()];
            data[colIndex.getPorgid()] = org == null ? null : parentOrgs.get(((Number) org).longValue());
            Long account = (Long) data[colIndex.getAccountId()];
            Long currency = colIndex.getCurrencyId() < 0 ? null : (Long) data[colIndex.getCurrencyId()];
            RowWrapGroup group;
            if (account == null) {
                if (totalGroup == null) {
                    totalGroup = new RowWrapGroup(Integer.MAX_VALUE, Long.MAX_VALUE, 0L, qpRpt.isAllCurrency());
                }
                group = totalGroup;
            } else {
                group = groups.computeIfAbsent(Arrays.asList(account, currency), key -> new RowWrapGroup(groups.size(),
                        account, Objects.isNull(currency) ? 0L : currency, qpRpt.isAllCurrency()));
            }
            group.addRow(data, colIndex);
        }
        List<Object[]> rows = new ArrayList<>();
        List<RowWrapGroup> all = new ArrayList<>(groups.values());
        if (totalGroup != null) {
            all.add(totalGroup);
        }
        for (RowWrapGroup group : all) {
            group.rebuildRow(qpRpt, colIndex);
            group.getRows().forEach(rowWrap -> rows.add(rowWrap.getData()));
        }
        return Algo.create(TreeReportHelper.class.getName()).createDataSet(rows.iterator(), treeMeta);
    }
}
