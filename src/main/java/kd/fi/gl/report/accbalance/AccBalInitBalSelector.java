/*
 * Reads yearly profit and yearly debit and credit amounts from gl_initbalance for orgs whose books
 * finished initialisation in the query's start year, for the account balance report. The
 * constructor runs a fixed sequence. The closed-initialisation orgs load first because the filters
 * use them, and the query fields are built before the group and amount indexes, which are
 * positions in that field list. AccBalInitBalFunction receives this selector and reads those
 * indexes through the getters. getDataSet runs the query and adds flexible-field filters and
 * columns when the query param supplies them.
 */
package kd.fi.gl.report.accbalance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.consts.MCT;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MulCurReportUtil;

public class AccBalInitBalSelector implements ISelector {

    private AccBalReportQuery accBalQuery;
    private List<String> queryField;
    private QFilter[] qFilters;
    private OutPutFunction outPutFunction;
    private String selectField;
    private MulOrgQPRpt qpRpt;

    private String types;
    private int[] groupIndexes;
    private int[] yearProfitDebitIndexes;
    private int[] yearProfitCreditIndexes;
    private int[] yearDebitIndexes;
    private int[] yearCreditIndexes;

    private int orgIndex;
    private int periodIndex;
    private int accountIndex;
    /**
     * Orgs whose account book of the report's book type has finished initialisation and starts in
     * the query's start year; filled by initOrg.
     */
    private Set<Long> closedInitOrgs;

    public AccBalInitBalSelector(AccBalReportQuery accBalQuery) {
        this.accBalQuery = accBalQuery;
        this.qpRpt = accBalQuery.getQueryParam();
        this.types = accBalQuery.getOutPutIndex().getTypes();
        initOrg();
        initQueryField();
        initQFilters();
        initGroupIndexes();
        initIndexes();
        outPutFunction = new AccBalInitBalFunction(this);
    }

    /**
     * 初始化启用期间 => 已结束初始化的帐簿
     */
    private void initOrg() {
        // The year is derived by dividing the query start period by GLUtil.YEAR_PERIOD_L and
        // keeping the last four digits.
        QFilter btFilter = new QFilter("bookstype", "=", qpRpt.getBookType());
        long periodYear = qpRpt.getStartPeriod() / GLUtil.YEAR_PERIOD_L % 10000;
        QFilter periodFilter = new QFilter("startperiod.periodyear", "=", periodYear);
        QFilter endFilter = new QFilter("isendinit", "=", true);
        DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "org", new QFilter[]{btFilter, periodFilter, endFilter});
        closedInitOrgs = books.stream().mapToLong(x -> x.getLong("org")).boxed().collect(Collectors.toSet());
    }

    private void initIndexes() {
        yearProfitDebitIndexes = setIndexes("yearprofitdebit");
        yearProfitCreditIndexes = setIndexes("yearprofitcredit");
        yearDebitIndexes = setIndexes("yeardebit");
        yearCreditIndexes = setIndexes("yearcredit");

        // The period column is selected only when periods are shown, so periodIndex is -1
        // otherwise.
        orgIndex = queryField.indexOf("org");
        accountIndex = queryField.indexOf("account");
        periodIndex = queryField.indexOf("period");
    }

    /**
     * Group field positions in queryField, in group-by order; a group field that is not selected
     * gives -1.
     */
    private void initGroupIndexes() {
        List<Integer> list = new ArrayList<>(5);
        for (String groupByField : accBalQuery.getGroupByFields()) {
            list.add(queryField.indexOf(groupByField));
        }
        groupIndexes = list.stream().mapToInt(x -> x).toArray();
    }

    private void initQFilters() {
        List<QFilter> list = new ArrayList<>();
        Set<Long> filteredChildOrg = qpRpt.getFilteredChildOrg();

        // The set returned by getFilteredChildOrg is narrowed in place, so only orgs with closed
        // initialisation are queried.
        filteredChildOrg.retainAll(closedInitOrgs);
        list.add(new QFilter("org", "in", filteredChildOrg));
        list.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        list.add(new QFilter("accounttable", "=", qpRpt.getAccountTable()));
        list.add(new QFilter("account.pltype", "!=", "0"));

        // A single-currency filter is added only when neither synchronized nor all currencies are
        // requested.
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            list.add(new QFilter("currency", "=", qpRpt.getCurrency()));
        }

        list.addAll(qpRpt.getComAssistFiltersForBill(key -> key));
        qFilters = list.toArray(new QFilter[0]);
    }

    private void initQueryField() {
        // Each entry is either a plain field or "expression alias"; for example, "account.masterid
        // account" selects the master id under the name account, and "0L period" adds a constant
        // zero period column.
        List<String> sels = new ArrayList<>();
        sels.add("account.masterid account");

        if (qpRpt.isQueryCurrency()) {
            sels.add("currency");
        }

        if (!qpRpt.getComAssistValsList().isEmpty()) {
            qpRpt.getComAssistValsList().stream().forEach(x -> sels.add(x.t1));
        }

        sels.add("org");

        if (qpRpt.isShowAssist()) {
            sels.add("assgrp");
        }

        if (qpRpt.isShowQty()) {
            sels.add("measureunit");
        }

        if (qpRpt.isShowPeriod()) {
            sels.add("0L period");
        }
        //期初字段本位币为多币别报表无差异，这里需要增加为其它币别的本位币字段查询
        sels.addAll(mergeForSelectFields("yearprofitdebit", MCT.YEAR_PROFIT_DEBIT));
        sels.addAll(mergeForSelectFields("yearprofitcredit", MCT.YEAR_PROFIT_CREDIT));
        sels.addAll(mergeForSelectFields("yeardebit", MCT.YEAR_DEBIT));
        sels.addAll(mergeForSelectFields("yearcredit", MCT.YEAR_CREDIT));

        // List.toString joins the entries with ", ", and stripping the brackets leaves the select
        // string.
        selectField = sels.toString().replace("[", "").replace("]", "");

        queryField = new ArrayList<>();
        // queryField keeps the name each column has in the result, which is the alias when one is
        // given, so its order matches the data set columns that the indexes point to.
        for (String sel : sels) {
            String[] split = sel.split(" ");
            if (split.length == 1) {
                queryField.add(split[0]);
                continue;
            }
            queryField.add(split[1]);
        }
    }

    /**
     * Returns the queryField position of each merged column name, or -1 where a name is absent.
     */
    private int[] setIndexes(String flag) {
        List<Integer> list = new ArrayList<>(12);
        for (String field : merge(flag)) {
            list.add(queryField.indexOf(field));
        }
        return list.stream().mapToInt(x -> x).toArray();
    }

    /**
     * 列名合并：逗号分隔的每个前缀依次与各类型后缀拼接
     *
     * @param prefix 逗号分隔的列名前缀
     * @return 拼接后的列名
     */
    private List<String> merge(String prefix) {
        // For example, prefix "yeardebit" with types "local,for" gives yeardebitlocal then
        // yeardebitfor, in the order of types.
        List<String> list = new ArrayList<>();
        for (String pre : prefix.split(",")) {
            for (String suf : types.split(",")) {
                list.add(pre + suf);
            }
        }
        return list;
    }

    /**
     * Works like merge, but the local column comes from MulCurReportUtil, built from the mulcur
     * filter value and the MCT type, while every other suffix is plain prefix plus suffix.
     */
    private List<String> mergeForSelectFields(String prefix, MCT mct) {
        List<String> list = new ArrayList<>();
        final String mulcur = qpRpt.getFilterInfo().getString("mulcur");
        for (String pre : prefix.split(",")) {
            for (String suf : types.split(",")) {
                if (Objects.equals(suf, "local")) {
                    list.add(MulCurReportUtil.getSingleInitBalanceLocalField(mulcur, mct, pre + suf, pre + suf));
                } else {
                    list.add(pre + suf);
                }
            }
        }
        return list;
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
        // A null argument falls back to the filters built in the constructor.
        filters = filters == null ? qFilters : filters;
        Optional<FlexDynamicOrmVO> flexDynamicOrmOp = qpRpt.buildFlexDynamicOrmVO("gl_initbalance");
        if (flexDynamicOrmOp.isPresent()) {
            FlexDynamicOrmVO flexDynamicOrmVO = flexDynamicOrmOp.get();

            List<QFilter> allFilters = new ArrayList<>(Arrays.asList(filters));
            allFilters.addAll(flexDynamicOrmVO.getFilters());

            // Flexible select fields are appended after the standard ones, so the positions in
            // queryField still match the first columns of the result.
            String selectFields = selectField + "," + String.join(",", flexDynamicOrmVO.getSelectFields());

            ORM orm = ORM.create();
            // The ORM is bound to the entity type from the flex VO so that the extra fields and
            // filters can be resolved; no order-by is passed.
            orm.setDataEntityType("gl_initbalance", flexDynamicOrmVO.getMainEntityType());
            return orm.queryDataSet(this.getClass().getName(),
                    "gl_initbalance",
                    selectFields,
                    allFilters.toArray(new QFilter[0]),
                    null,
                    -1);
        }
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_initbalance", selectField, filters, null);
    }

    @Override
    public OutPutFunction getOutPutFunction() {
        return outPutFunction;
    }

    public int[] getGroupIndexes() {
        return groupIndexes;
    }

    public int[] getYearProfitDebitIndexes() {
        return yearProfitDebitIndexes;
    }

    public int[] getYearProfitCreditIndexes() {
        return yearProfitCreditIndexes;
    }

    public int[] getYearDebitIndexes() {
        return yearDebitIndexes;
    }

    public int[] getYearCreditIndexes() {
        return yearCreditIndexes;
    }

    public int getOrgIndex() {
        return orgIndex;
    }

    public int getPeriodIndex() {
        return periodIndex;
    }

    public int getAccountIndex() {
        return accountIndex;
    }
}
