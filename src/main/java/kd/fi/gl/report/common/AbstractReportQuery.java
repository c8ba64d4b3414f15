package kd.fi.gl.report.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.QueryParamRpt;

/**
 * The base of a balance report built by a collector. From the query parameter it fixes the group
 * fields (account, then currency, common assists, org, assist group, measure unit and period as
 * the report shows them), the output row (group fields, the amount fields of getAmountField for
 * each amount type, report-currency amounts and the count), the summing schemas, and the queried
 * accounts of the first org's account table valid at the end period as a tree of nodes.
 *
 * The leaf schema groups by all group fields; its chain sums the assist groups and measure units
 * of an account into the account's own row, and in the org tree view sums the orgs (and, for all
 * currencies, the currencies) of an account into its head rows. The parent schema groups as the
 * account row does, the total schema by period in the period view; with all currencies the total
 * leaves the original amounts, of several currencies, out.
 */
public abstract class AbstractReportQuery implements IReportQuery {

    protected final QueryParamRpt qpRpt;
    private final String[] groupByFields;
    private final RowMeta rowMeta;
    private final SumSchema sumSchema;
    private final Map<Object, Object> idMap = new HashMap<>();
    private final Map<Object, Object> masterIdMap = new HashMap<>();
    private final Map<Object, Object> allMasterIdMap = new HashMap<>();
    private final Map<Object, Object> accNumIdMap = new HashMap<>();

    protected AbstractReportQuery(QueryParamRpt qpRpt) {
        this.qpRpt = qpRpt;
        this.groupByFields = initGroupByFields();
        this.rowMeta = initRowMeta();
        this.sumSchema = initSumSchema();
        initAccounts();
    }

    /** The amount fields of one amount type, "#" standing for the type (local, for, qty, rpt). */
    public abstract String getAmountField();

    public abstract String getCountField();

    /** Whether the output row carries the count of vouchers. */
    protected abstract boolean isQueryCount();

    /** Whether the accounts' assist and quantity settings are read for the tree nodes. */
    protected abstract boolean isQueryAccount();

    @Override
    public QueryParamRpt getQueryParam() {
        return qpRpt;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public SumSchema getSumSchema() {
        return sumSchema;
    }

    public String[] getGroupByFields() {
        return groupByFields;
    }

    /** The amount types read from the sources: local, and for (original currency) and qty when shown. */
    public String getTypes() {
        return "local" + (qpRpt.isQueryCurrency() ? ",for" : "") + (qpRpt.isShowQty() ? ",qty" : "");
    }

    @Override
    public Map<Object, Object> getIdMap() {
        return idMap;
    }

    @Override
    public Map<Object, Object> getMasterIdMap() {
        return masterIdMap;
    }

    @Override
    public Map<Object, Object> getAllMasterIdMap() {
        return allMasterIdMap;
    }

    @Override
    public Map<Object, Object> getAccNumIdMap() {
        return accNumIdMap;
    }

    private String[] initGroupByFields() {
        List<String> fields = new ArrayList<>();
        fields.add("account");
        if (qpRpt.isQueryCurrency()) {
            fields.add("currency");
        }
        fields.addAll(qpRpt.getCommonAssistKeys());
        if (qpRpt.isShowOrg() || qpRpt.isShowOrgTree()) {
            fields.add("org");
        }
        if (qpRpt.isShowAssist()) {
            fields.add("assgrp");
        }
        if (qpRpt.isShowQty()) {
            fields.add("measureunit");
        }
        if (qpRpt.isShowPeriod()) {
            fields.add("period");
        }
        return fields.toArray(new String[0]);
    }

    private RowMeta initRowMeta() {
        List<Field> fields = new ArrayList<>();
        for (String group : groupByFields) {
            fields.add(new Field(group, DataType.LongType));
        }
        for (String amount : getSumFields()) {
            fields.add("count".equals(amount) ? new Field(amount, DataType.IntegerType)
                    : new Field(amount, DataType.BigDecimalType));
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    private List<String> getSumFields() {
        List<String> fields = new ArrayList<>();
        List<String> types = new ArrayList<>(Arrays.asList(getTypes().split(",")));
        if (qpRpt.isShowRpt()) {
            types.add("rpt");
        }
        for (String type : types) {
            fields.addAll(Arrays.asList(getAmountField().replace("#", type).split(",")));
        }
        if (isQueryCount()) {
            fields.add(getCountField());
        }
        return fields;
    }

    private SumSchema initSumSchema() {
        List<String> group = new ArrayList<>(Arrays.asList(groupByFields));
        String[] sumBy = getSumFields().toArray(new String[0]);
        DataSchema leaf = schema(group, sumBy);
        List<String> accountGroup = new ArrayList<>(group);
        accountGroup.removeAll(Arrays.asList("assgrp", "measureunit"));
        if (accountGroup.size() < group.size()) {
            leaf.setParent(schema(accountGroup, sumBy));
        }
        DataSchema parent = schema(accountGroup, sumBy);
        if (qpRpt.isShowOrgTree()) {
            List<String> head = new ArrayList<>(accountGroup);
            head.remove("org");
            leaf.setParent(schema(head, sumBy));
            parent.setParent(schema(head, sumBy));
            if (qpRpt.isAllCurrency()) {
                head.remove("currency");
                leaf.setParent(schema(head, sumBy));
                parent.setParent(schema(head, sumBy));
            }
        }
        List<String> total = new ArrayList<>(1);
        if (qpRpt.isShowPeriod()) {
            total.add("period");
        }
        List<String> totalSum = new ArrayList<>(Arrays.asList(sumBy));
        if (qpRpt.isAllCurrency()) {
            totalSum.removeIf(field -> field.endsWith("for"));
        }
        return new SumSchema(leaf, parent, schema(total, totalSum.toArray(new String[0])));
    }

    private DataSchema schema(List<String> groupBy, String[] sumBy) {
        return DataSchema.getDataSchema(groupBy.toArray(new String[0]), sumBy, rowMeta);
    }

    /**
     * Loads the queried accounts (the chosen ones with their subordinates, or all) as nodes keyed
     * by account id, with their parents among them, and the other accounts of the table that
     * started before the end period (retired versions, accounts outside the chosen ones) as nodes
     * keyed by master id, so that their rows can climb to a queried account.
     */
    private void initAccounts() {
        IAccountQueryFacadeService accountService = BDGLServiceFactory.getService(IAccountQueryFacadeService.class);
        String fields = "id, masterid, number, longnumber, parent, level, isleaf, dc, isassist, isqty";
        List<QFilter> filters = new ArrayList<>(1);
        if (qpRpt.getAccountList() != null) {
            filters.add(new QFilter("id", "in", qpRpt.getAccountList()));
        }
        List<Row> rows = new ArrayList<>();
        List<Long> orgs = Collections.singletonList(qpRpt.getPorg());
        try (DataSet accounts = accountService.query(fields, orgs, qpRpt.getAccountTable(), qpRpt.getEndPeriod(), filters)) {
            accounts.forEach(rows::add);
        }
        Map<Object, Long> parentOf = new HashMap<>();
        for (Row row : rows) {
            TreeNode node = node(row, row.getLong("id"));
            idMap.put(node.getId(), node);
            masterIdMap.put(row.getLong("masterid"), node);
            accNumIdMap.put(row.getString("number"), node);
            parentOf.put(node.getId(), row.getLong("parent"));
        }
        parentOf.forEach((id, parentId) -> ((TreeNode) idMap.get(id)).setParent((TreeNode) idMap.get(parentId)));
        if (isQueryAccount()) {
            idMap.values().forEach(node -> markLeafSettings((TreeNode) node));
        }
        List<Row> others = new ArrayList<>();
        try (DataSet history = accountService.queryAllSubordinateWithHistory(fields, orgs, qpRpt.getAccountTable(),
                qpRpt.getEndPeriod(), null, null)) {
            history.forEach(others::add);
        }
        Map<Long, Long> masterOfId = new HashMap<>();
        others.forEach(row -> masterOfId.put(row.getLong("id"), row.getLong("masterid")));
        Map<Object, Long> parentMasterOf = new HashMap<>();
        for (Row row : others) {
            Long masterId = row.getLong("masterid");
            if (!masterIdMap.containsKey(masterId)) {
                allMasterIdMap.put(masterId, node(row, masterId));
                parentMasterOf.put(masterId, masterOfId.get(row.getLong("parent")));
            }
        }
        parentMasterOf.forEach((masterId, parentMaster) -> {
            Object parent = allMasterIdMap.containsKey(parentMaster) ? allMasterIdMap.get(parentMaster) : masterIdMap.get(parentMaster);
            ((TreeNode) allMasterIdMap.get(masterId)).setParent((TreeNode) parent);
        });
    }

    private static TreeNode node(Row row, Long id) {
        TreeNode node = new TreeNode(id);
        node.setPropValue("number", row.getString("number"));
        node.setPropValue("longnumber", row.getString("longnumber"));
        node.setPropValue("level", row.getInteger("level"));
        node.setPropValue("isleaf", Boolean.TRUE.equals(row.getBoolean("isleaf")));
        node.setPropValue("dc", row.getString("dc"));
        node.setPropValue("isassist", Boolean.TRUE.equals(row.getBoolean("isassist")));
        node.setPropValue("isqty", Boolean.TRUE.equals(row.getBoolean("isqty")));
        return node;
    }

    /** isLeafHasAssist / isLeafHasQty: the account, or one of the leaves below it, keeps assists / quantities. */
    private static void markLeafSettings(TreeNode node) {
        boolean assist = (boolean) node.getPropValue("isassist");
        boolean qty = (boolean) node.getPropValue("isqty");
        for (TreeNode child : node.getChildren()) {
            if (child.getPropValue("isLeafHasAssist") == null) {
                markLeafSettings(child);
            }
            assist |= (boolean) child.getPropValue("isLeafHasAssist");
            qty |= (boolean) child.getPropValue("isLeafHasQty");
        }
        node.setPropValue("isLeafHasAssist", assist);
        node.setPropValue("isLeafHasQty", qty);
    }
}
