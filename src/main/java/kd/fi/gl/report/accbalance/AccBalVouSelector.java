/*
 * Assembles the voucher-entry query behind the account balance report. From the report parameters
 * it builds aliased select fields, a filter array, and the positions of the group, amount, org,
 * period, direction and account columns, then hands itself to an AccBalVouFunction. The
 * constructor order matters: the index lookups search queryField, which initQueryField fills
 * first, and the output function is created last so it sees every index already set. getDataSet
 * runs the query either directly or, when flex dimension filters apply, as an ORM query with those
 * filters and fields merged in.
 */
package kd.fi.gl.report.accbalance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MulCurReportUtil;

public class AccBalVouSelector implements ISelector {

    private AccBalReportQuery accBalQuery;
    private List<String> queryField;
    private String selectField;
    private QFilter[] qFilters;
    private OutPutFunction outPutFunction;
    private MulOrgQPRpt qpRpt;

    private int[] groupIndexes;
    private int[] debitIndexes;
    private int[] creditIndexes;
    private int orgIndex;
    private int periodIndex;
    private int entryDCIndex;
    private int accountIndex;

    public AccBalVouSelector(AccBalReportQuery accBalQuery) {
        this.accBalQuery = accBalQuery;
        this.qpRpt = accBalQuery.getQueryParam();
        initQueryField();
        initQFilters();
        initGroupIndexes();
        initIndexes();
        outPutFunction = new AccBalVouFunction(this);
    }

    private void initIndexes() {
        debitIndexes = setIndexes("debit");
        creditIndexes = setIndexes("credit");
        orgIndex = queryField.indexOf("org");
        periodIndex = queryField.indexOf("period");
        entryDCIndex = queryField.indexOf("entrydc");
        accountIndex = queryField.indexOf("account");
    }

    /**
     * For each name from merge, records its position in queryField, or -1 when it is absent. Any
     * name ending in "qty" maps to the single "qty" column, so debit and credit quantity share one
     * index. For example, types "for,qty" put debitfor at its own position and debitqty at the
     * position of qty.
     */
    private int[] setIndexes(String flag) {
        List<Integer> list = new ArrayList<>();
        List<String> fields = merge(flag);
        for (String field : fields) {
            if (field.endsWith("qty")) {
                list.add(queryField.indexOf("qty"));
            } else {
                list.add(queryField.indexOf(field));
            }
        }
        return list.stream().mapToInt(x -> x).toArray();
    }

    /**
     * Builds the cross product of comma-separated prefixes and the output types, prefix first:
     * prefix "debit" with types "for,local" yields debitfor and debitlocal.
     */
    private List<String> merge(String prefix) {
        List<String> suffixs = new ArrayList<>();
        for (String pre : prefix.split(",")) {
            for (String suf : accBalQuery.getOutPutIndex().getTypes().split(",")) {
                suffixs.add(pre + suf);
            }
        }
        return suffixs;
    }

    private void initQFilters() {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org", "in", qpRpt.getFilteredChildOrg()));
        list.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        // The lower bound is the period GLUtil.getCurYearMinPeriod returns for the start period,
        // not the start period itself, so the range can begin before the start period and runs
        // through the end period.
        DynamicObject curYearMinPeriod = GLUtil.getCurYearMinPeriod(qpRpt.getStartPeriod());
        list.add(new QFilter("period", ">=", curYearMinPeriod.getPkValue()));
        list.add(new QFilter("period", "<=", qpRpt.getEndPeriod()));
        // The account filter applies only when the parameters carry a master id set. It unions the
        // keys of both master id maps and narrows them through getAccountFilterByFlex.
        if (qpRpt.getMasterIdSet() != null) {
            Set<Object> mids = accBalQuery.getMasterIdMap().keySet().stream().collect(Collectors.toSet());
            if (!accBalQuery.getAllMasterIdMap().isEmpty()) {
                accBalQuery.getAllMasterIdMap().keySet().stream().forEach(x -> mids.add(x));
            }
            list.add(new QFilter("entries.account.masterid", "in", accBalQuery.getAccountFilterByFlex("masterid", mids)));
        }

        // A single-currency filter is added only when neither syn-currency nor all-currency is
        // chosen.
        if(!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            list.add(new QFilter("entries.currency", "=", qpRpt.getCurrency()));
        }
        list.add(new QFilter("billstatus", "in", new String[] {"B", "C"}));
        list.add(new QFilter("sourcetype", "=", "1"));
        list.addAll(qpRpt.getComAssistFiltersForBill(key -> "entries." + key));
        qFilters = list.toArray(new QFilter[0]);
    }

    /**
     * Each entry is "path alias" or a bare path. The list order fixes the column positions, so
     * every index computed later depends on it. selectField is the list's toString without
     * brackets, that is, the entries joined by comma and space.
     */
    private void initQueryField() {
        List<String> sels = new ArrayList<>();
        sels.add("entries.account.masterid account");
        if (qpRpt.isQueryCurrency()) {
            sels.add("entries.currency currency");
        }
        if (!qpRpt.getComAssistValsList().isEmpty()) {
            qpRpt.getComAssistValsList().stream().forEach(x -> sels.add("entries."+ x.t1 + " " + x.t1));
        }
        if (qpRpt.isShowOrg() || qpRpt.isShowRpt() || qpRpt.isShowOrgTree()) {
            sels.add("org org");
        }

        if (qpRpt.isShowAssist()) {
            sels.add("entries.assgrp assgrp");
        }
        if (qpRpt.isShowQty()) {
            sels.add("entries.quantity qty");
            sels.add("entries.measureunit measureunit");
        }

        sels.add("period");
        sels.add("entries.entrydc entrydc");
        String mulcur = qpRpt.getFilterInfo().getString("mulcur");
        MulCurReportUtil.addVoucherAmountFields(sels,mulcur);
        if (qpRpt.isQueryCurrency()) {
            sels.add("entries.debitori debitfor");
            sels.add("entries.creditori creditfor");
        }
        selectField = sels.toString().replace("[", "").replace("]", "");
        queryField = new ArrayList<>();
        // queryField keeps the alias when there is one and the path otherwise:
        // "entries.account.masterid account" gives account, and "period" gives period.
        for (String sel : sels) {
            String[] split = sel.split(" ");
            if (split.length == 1) {
                queryField.add(split[0]);
            } else {
                queryField.add(split[1]);
            }
        }
    }

    @Override
    public List<String> getQueryFields() {
        return queryField;
    }

    @Override
    public QFilter[] getQFilters() {
        return qFilters;
    }

    @Override
    public AccBalReportQuery getReportQuery() {
        return accBalQuery;
    }

    @Override
    public DataSet getDataSet(QFilter[] filters) {
        // A null argument falls back to the filters built in the constructor or set through
        // setQFilters.
        filters = (filters == null ? qFilters : filters);

        // 判断是否需要使用 ORM 查询
        Optional<FlexDynamicOrmVO> flexDynamicOrmOp = qpRpt.buildFlexDynamicOrmVO("gl_voucher");
        // When a flex ORM descriptor is present, its filters are appended to the given ones and
        // its select fields follow selectField, so the base columns keep their positions at the
        // front.
        if (flexDynamicOrmOp.isPresent()) {
            FlexDynamicOrmVO flexDynamicOrmVO = flexDynamicOrmOp.get();
            // 合并过滤条件
            List<QFilter> allFilters = new ArrayList<>(Arrays.asList(filters));
            allFilters.addAll(flexDynamicOrmVO.getFilters());
            // 合并查询字段
            String selectFields = selectField + "," + String.join(",", flexDynamicOrmVO.getSelectFields());
            return VoucherQueryUtils.ormQueryDataSet(
                flexDynamicOrmVO.getMainEntityType(), selectFields,
                allFilters.toArray(new QFilter[0]), null, -1);
        }

        // 无维度过滤，使用普通查询
        return VoucherQueryUtils.queryDataSet(selectField, filters, null, -1);
    }

    @Override
    public OutPutFunction getOutPutFunction() {
        return outPutFunction;
    }

    /**
     * Maps each group-by field of the report query to its queryField position, or -1 when it is
     * not selected.
     */
    private void initGroupIndexes() {
        List<Integer> list = new ArrayList<>(5);
        for (String groupByField : accBalQuery.getGroupByFields()) {
            list.add(queryField.indexOf(groupByField));
        }
        groupIndexes =list.stream().mapToInt(x -> x).toArray();
    }

    public int[] getGroupIndexes() {
        return groupIndexes;
    }

    public int[] getDebitIndexes() {
        return debitIndexes;
    }

    public int[] getCreditIndexes(){
        return creditIndexes;
    }

    public int getPeriodIndex() {
        return periodIndex;
    }

    public int getEntryDCIndex() {
        return entryDCIndex;
    }

    public int getAccountIndex() {
        return accountIndex;
    }

    public int getOrgIndex() {
        return orgIndex;
    }

    /**
     * Replaces the filters getDataSet uses for a null argument; the select fields and indexes stay
     * as built.
     */
    public void setQFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }
}
