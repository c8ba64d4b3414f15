/*
 * Builds and runs the balance query behind an account balance report. The constructor fixes the
 * select list, the filters, and the column position of every group key, amount, count and period
 * field. It then passes itself to an AccBalBalFunction, which reads rows through those positions.
 * getDataSet runs the select list against gl_balance, adding flexible-dimension fields and filters
 * when they are available, or against gl_acctbalance when a bill parameter enables it and assists
 * are not shown. Row layout follows the order of queryField exactly, so the select list and the
 * index arrays must always be built together.
 */
package kd.fi.gl.report.accbalance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.util.Tuple2;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MulCurReportUtil;

/**
 * 科目余额表取数
 */
public class AccBalBalSelector implements ISelector {

    /* 输入数值字段，分别为：期初、借方发生额、贷方发生额、本年借方发生额、本年贷方发生额、期末 */
    private static String INPUT_AMOUNT_FIELD = "begin#,debit#,credit#,yeardebit#,yearcredit#,end#";
    /* 计数字段 */
    private static String INPUT_COUNT_FIELD = "count";

    private MulOrgQPRpt qpRpt;
    private AccBalReportQuery accBalQuery;
    /* 返回字段 */
    private List<String> queryField;
    private String selectField;
    /* 过滤条件 */
    private QFilter[] qFilters;


    private OutPutFunction outPutFunction;
    private int accountIndex;
    private int orgIndex;
    private int periodIndex;
    private int endPeriodIndex;
    private int countIndex;

    /* 分组字段及各金额字段的索引 */
    private int[] groupIndexes;
    private int[] beginIndexes;
    private int[] debitIndexes;
    private int[] creditIndexes;
    private int[] yearDebitIndexes;
    private int[] yearCreditIndexes;
    private int[] endIndexes;


    /**
     * The order is required: initQueryField must run before both index initialisers, because they
     * look names up in queryField, and the output function is created last so it sees finished
     * indexes.
     */
    public AccBalBalSelector(AccBalReportQuery accBalQuery) {
        this.accBalQuery = accBalQuery;
        this.qpRpt = accBalQuery.getQueryParam();
        initQueryField();
        initQFilters();
        initGroupIndexes();
        initIndexes();
        this.outPutFunction = new AccBalBalFunction(this);
    }

    private void initIndexes() {
        beginIndexes = setIndexes("begin");
        debitIndexes = setIndexes("debit");
        creditIndexes = setIndexes("credit");
        yearDebitIndexes = setIndexes("yeardebit");
        yearCreditIndexes = setIndexes("yearcredit");
        endIndexes = setIndexes("end");
        accountIndex = queryField.indexOf("account");
        orgIndex = queryField.indexOf("org");
        periodIndex = queryField.indexOf("period");
        endPeriodIndex = queryField.indexOf("endperiod");
        countIndex = queryField.indexOf(INPUT_COUNT_FIELD);
    }


    /**
     * Returns the position of each merged field name, in merge order; a name missing from
     * queryField yields -1, so callers must not assume every slot is a real column.
     */
    private int[] setIndexes(String flag) {
        List<Integer> list = new ArrayList<>(18);
        for (String field : merge(flag)) {
            list.add(queryField.indexOf(field));
        }
        return list.stream().mapToInt(x -> x).toArray();
    }

    /**
     * Prefix-major cross product of the comma-separated prefixes with the output index types; for
     * example, types "x,y" and prefix "begin" give beginx, beginy.
     */
    private String[] merge(String prefix) {
        List<String> list = new ArrayList<>();
        for (String pre : prefix.split(",")) {
            for (String suf : accBalQuery.getOutPutIndex().getTypes().split(",")) {
                list.add(pre + suf);
            }
        }
        return list.toArray(new String[0]);
    }

    private void initQFilters() {
        List<QFilter> list = new ArrayList<>();
        // Limits rows to the filtered child organisations of the query parameter; the same org
        // array also drives the end-period lookup below.
        list.add(new QFilter("org", "in", qpRpt.getFilteredChildOrg()));
        // 核算簿类型
        list.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        // 科目表
        list.add(new QFilter("accounttable", "=", qpRpt.getAccountTable()));

        // 过账期间晚于起始期间
        list.add(new QFilter("endperiod",
                "in",
                PeriodUtil.getAvailableEndPeriodIds(
                        ">",
                        qpRpt.getStartPeriod(),
                        qpRpt.getFilteredChildOrg().toArray(new Long[0]))));

        // Together with the next filter, this bounds period between a rounded-down value and the
        // end period.
        list.add(new QFilter("period", "<=", qpRpt.getEndPeriod()));
        // Integer division followed by multiplication rounds the end period down to a multiple of
        // GLUtil.TYPE_PERIOD_L; with a divisor of 1000, 2024007 would become 2024000.
        list.add(new QFilter("period", ">=", qpRpt.getEndPeriod() / GLUtil.TYPE_PERIOD_L * GLUtil.TYPE_PERIOD_L));

        // Only when a master id set exists is the account restricted. The master ids from both
        // maps are unioned into a set, so duplicates collapse, and then turned into account ids
        // through the flex filter.
        if (qpRpt.getMasterIdSet() != null) {
            Set<Object> mids = accBalQuery.getMasterIdMap().keySet().stream().collect(Collectors.toSet());
            if (!accBalQuery.getAllMasterIdMap().isEmpty()) {
                accBalQuery.getAllMasterIdMap().keySet().stream().forEach(x -> mids.add(x));
            }
            list.add(new QFilter("account", "in", accBalQuery.getAccountFilterByFlex("masterid", mids)));
        }

        // A single currency filter applies only when the report neither synchronises currencies
        // nor asks for all of them.
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            list.add(new QFilter("currency", "=", qpRpt.getCurrency()));
        }
        list.addAll(qpRpt.getComAssistFiltersForBal());


        qFilters = list.toArray(new QFilter[0]);
    }

    /**
     * Builds one "in" filter per assist field, named prefix plus field key; entries with empty
     * value sets are dropped rather than producing an always-false filter.
     */
    private static List<QFilter> buildComAssistQFilters(String prefix, List<Tuple2<String, Set<Long>>> comAssistVals) {
        List<QFilter> comAssistQfilters = new ArrayList<>(8);
        for (Tuple2<String, Set<Long>> tuple2 : comAssistVals) {
            String fieldKey = tuple2.t1;
            Set<Long> vals = tuple2.t2;
            if (!vals.isEmpty()) {
                comAssistQfilters.add(new QFilter(prefix + fieldKey, "in", vals));
            }
        }
        return comAssistQfilters;
    }

    /**
     * Group keys are looked up by their raw names in queryField; any name not found gives -1.
     */
    private void initGroupIndexes() {
        List<Integer> list = new ArrayList<>(5);
        for (String groupByField : accBalQuery.getGroupByFields()) {
            list.add(queryField.indexOf(groupByField));
        }
        groupIndexes = list.stream().mapToInt(x -> x).toArray();
    }

    /**
     * The order of selList is the column order of the returned rows, so every index array depends
     * on it.
     */
    private void initQueryField() {
        List<String> selList = new ArrayList<>();
        Collections.addAll(selList, accBalQuery.getGroupByFields());
        // Org is appended only when it is not already a group field, which keeps it from appearing
        // twice in the select.
        if (!selList.contains("org")) {
            selList.add("org");
        }
        selList.add(INPUT_COUNT_FIELD);
        String mulcur = qpRpt.getFilterInfo().getString("mulcur");
        // The balance amount fields for the chosen mulcur option are added by MulCurReportUtil
        // before the optional foreign-currency and quantity groups.
        MulCurReportUtil.addBalanceAmountFields(selList, INPUT_AMOUNT_FIELD, mulcur);
        if (qpRpt.isQueryCurrency()) {
            // Replacing # turns each template into a real column name, for example "begin#" into
            // "beginfor", giving six foreign-currency fields.
            Collections.addAll(selList, INPUT_AMOUNT_FIELD.replace("#", "for").split(","));//增加原币金额字段
        }
        if (qpRpt.isShowQty()) {//增加数量字段
            Collections.addAll(selList, INPUT_AMOUNT_FIELD.replace("#", "qty").split(","));
        }
        if (!qpRpt.isShowPeriod()) {
            selList.add("period");
        }

        selList.add("endperiod");
        // List.toString yields "[a, b]", so stripping the brackets leaves a comma-and-space
        // separated select string.
        selectField = selList.toString().replace("[", "").replace("]", "");

        queryField = new ArrayList<>();
        for (String sel : selList) {
            // An entry such as "expr alias" contributes only its alias to queryField, because rows
            // are addressed by returned names.
            String[] split = sel.split(" ");
            if (split.length == 1) {
                queryField.add(split[0]);
            } else {
                // 带空格的查询字段取第二段作为返回字段名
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
        // A null argument falls back to the filters built in the constructor.
        filters = (filters == null) ? qFilters : filters;
        // When flexible dimensions apply, the query goes through an ORM bound to the flex main
        // entity type, so the extra flex fields and filters resolve.
        Optional<FlexDynamicOrmVO> flexDynamicOrmOp = qpRpt.buildFlexDynamicOrmVO("gl_balance");
        if (flexDynamicOrmOp.isPresent()) {
            FlexDynamicOrmVO flexDynamicOrmVO = flexDynamicOrmOp.get();
            List<QFilter> allFilters = new ArrayList<>(Arrays.asList(filters));
            allFilters.addAll(flexDynamicOrmVO.getFilters());
            // The flex fields are appended after selectField, so the existing indexes stay valid
            // and the flex columns come last.
            String selectFields = selectField + ',' + String.join(",", flexDynamicOrmVO.getSelectFields());
            ORM orm = ORM.create();
            orm.setDataEntityType("gl_balance", flexDynamicOrmVO.getMainEntityType());
            DataSet dataSet = orm.queryDataSet(getClass().getName(), "gl_balance", selectFields, allFilters.toArray(new QFilter[0]), null, -1);
            if (DebugTrace.enable()) {
                DataSetHelper.logDataSet(getClass().getName(), dataSet);
            }
            return dataSet;
        }

        // The gl_acctbalance entity is used only when assists are hidden and the bill parameter is
        // true; the parameter defaults to false.
        boolean enableAcctBalQuery = !qpRpt.isShowAssist() && BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.balance.enableacctbalquery", false);
        String entity = enableAcctBalQuery ? "gl_acctbalance" : "gl_balance";
        // Rows are not ordered here; any grouping or sorting is left to the output function.
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), entity, selectField, filters, null);
        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet(getClass().getName(), dataSet);
        }
        return dataSet;
    }

    @Override
    public OutPutFunction getOutPutFunction() {
        return this.outPutFunction;
    }

    /**
     * Each index getter returns a position in queryField, or -1 if the field was never selected,
     * as can happen with period when isShowPeriod is true.
     */
    public int getAccountIndex() {
        return accountIndex;
    }

    public int getPeriodIndex() {
        return periodIndex;
    }

    public int getEndPeriodIndex() {
        return endPeriodIndex;
    }

    public int[] getGroupIndexes() {
        return groupIndexes;
    }

    public int[] getBeginIndexes() {
        return beginIndexes;
    }

    public int[] getDebitIndexes() {
        return debitIndexes;
    }

    public int[] getCreditIndexes() {
        return creditIndexes;
    }

    public int[] getYearDebitIndexes() {
        return yearDebitIndexes;
    }

    public int[] getYearCreditIndexes() {
        return yearCreditIndexes;
    }

    public int[] getEndIndexes() {
        return endIndexes;
    }

    public int getCountIndex() {
        return countIndex;
    }

    public int getOrgIndex() {
        return orgIndex;
    }
}
