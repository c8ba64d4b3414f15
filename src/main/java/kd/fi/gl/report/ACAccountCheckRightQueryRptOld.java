/*
 * Builds the right-hand detail dataset of an account check report for one selected account and one
 * combination of assist values: an opening balance row, voucher detail rows, per-period total rows
 * and year-to-date rows for each currency. query() is the entry point and hands off to
 * querySubsiDiaryRight. That method first calls preInit, which fills the shared state (the cloned
 * filterInfo, currLocal, queryPeriod, assTypeSel) that every later helper reads, so it must run
 * first. It then gathers balances, reclassification vouchers, carry-over vouchers, vouchers inside
 * the date range and vouchers booked just before it. setGroupData merges them and computes running
 * balances with PreRowValue. The rowtype values used throughout are 0 for the year-begin row
 * (dropped), 1 opening, 2 voucher, 3 period total and 4 year-to-date.
 */
package kd.fi.gl.report;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.model.Context;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.bd.util.FlexUtils;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.util.TimerFactory;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.PeriodService;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.model.schema.VoucherTypeSchema;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.reciprocal.vo.AcccuSegParam;
import kd.fi.gl.reciprocal.vo.ReciprocalAccountVo;
import kd.fi.gl.report.subsidiary.AssistBalanceQuery;
import kd.fi.gl.util.BusinessLimitService;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SubsiDiaryHelper;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;
import kd.fi.gl.voucher.util.VoucherUtils;

public class ACAccountCheckRightQueryRptOld {
    /**
     * Filter keys shared by many helpers; startperiod and endperiod hold period ids that are read
     * with getLong and bound the voucher and balance queries.
     */
    private static final String startPeriod = "startperiod"; // 开始期间

    private static final String endPeriod = "endperiod"; // 结束期间

    /**
     * Set by preInit from the book's base currency, then written as a literal into select
     * expressions (for example "5L currencycolumn" when the id is 5) so that base-currency queries
     * report one fixed currency.
     */
    private long currLocal = 0; // 币别-本位币，账簿组织本位币id

    private static final String account = "account";// 科目

    private static final String billStatus = "billstatus";// 单据状态

    private static final String assistDb = "gl_assist_bd"; // 辅助资料定义表

    /**
     * Account entity used to translate between account ids and master ids (acctMasterIDToID) and
     * to add number, name and direction to voucher rows (addAccountFields).
     */
    private static final String acctKey = "bd_accountview";

    private static final String startDate = "daterange_startdate";

    private static final String endDate = "daterange_enddate";

    private static final String bookeddate = "bookeddate";

    private static final String booktype = "booktype";

    /**
     * Set in preInit from the cloned filter and only read through isExport().
     */
    private boolean isExport = false; // 是否导出
    /**
     * Property names of the filter's flex (assist) items, appended in preInit and never cleared.
     * addAssType prepends them to select lists, and they also serve as group and join keys, so
     * every dataset that meets another must carry these columns.
     */
    private List<String> assTypeSel = new ArrayList<>(); // 辅助组字段

    /**
     * Filled as a side effect of filterVoucher when unverified vouchers are hidden; it accumulates
     * across calls because it is an instance field.
     */
    private Set<Object> currencyid = new HashSet<>(); // 币别id

    private ReportQueryParam param;

    /**
     * Row object whose properties, named after the assist types, supply the assist values the
     * report is restricted to; when it is null, query returns an empty dataset.
     */
    private Object obj;

    private Context context;

    // 科目名称字段
    private String accountNameField = "name";

    /**
     * Clone of the request filter built by preInit; getPrePeriodReClassVch, addAccountFields,
     * queryBalanceAndAssist and query(...) read this field, so they are valid only after preInit
     * has run.
     */
    private FilterInfo filterInfo = null;

    /**
     * Periods from start to end with enddate and periodyear, loaded once in preInit;
     * addPeriodField joins against a copy so the dataset can be reused.
     */
    private DataSet queryPeriod;

    /**
     * 明细凭证显示行数上限
     */
    public final int voucherDisplayLimit = BillParamUtil.getIntegerValue(
            "83bfebc8000017ac", "fi.gl.report.acaccountcheck.voucherlimit", 100000);

    /**
     * Row count measured in queryVoucher before truncation, so it can exceed voucherDisplayLimit
     * by one and callers can tell that rows were cut.
     */
    private int detailSize; // 查询的明细凭证行数

    /**
     * Created lazily on the first querySubsiDiaryRight call; filterVoucher, getPrePeriodReClassVch
     * and query(...) use it for common assist filters, so it must exist before those run.
     */
    private MulOrgQPRpt qpRpt;

    /**
     * Only stores the inputs; all querying is deferred to query().
     */
    public ACAccountCheckRightQueryRptOld(ReportQueryParam param, Object obj, Context context) {
        this.param = param;
        this.obj = obj;
        this.context = context;
    }

    private static final Log logger = LogFactory.getLog(ACAccountCheckRightQueryRptOld.class);

    /**
     * Returns the report dataset. A null obj yields a voucher query on id = 0, which gives an
     * empty dataset with an id column. Any exception is logged and rethrown as a KDBizException
     * with the printed error text.
     */
    public DataSet query() {
        try {
            if (obj == null) {
                QFilter filter = new QFilter("id", "=", 0L);

                return BusinessLimitService.voucherQueryWithTimeOut(() -> QueryServiceHelper.queryDataSet(this.getClass() + ".query", "gl_voucher",
                        "id", new QFilter[]{filter}, null));
            }

            DataSet result = querySubsiDiaryRight(param, obj);
            return result;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDBizException(GLUtil.printError(e));
        }
    }

    private DataSet querySubsiDiaryRight(ReportQueryParam param, Object obj) {
        // Lazily built so repeated queries on the same instance reuse one MulOrgQPRpt bound to the
        // first request's filter.
        if (this.qpRpt == null) {
            this.qpRpt = new MulOrgQPRpt(param.getFilter(), "gl_rpt_acaccountcheck");
        }

        PerformanceWatch watch = new PerformanceWatch(ACAccountCheckRightQueryRptOld.class, "ACAccountCheckRightQueryRpt_querySubsiDiaryRight", false);
        watch.start("preInit");

        // This local is the original request filter, not the clone that preInit stores in the
        // field; queryVoucher, queryCarryOverVch, getBalance and filterVoucher calls in this
        // method receive this one.
        FilterInfo filterInfo = param.getFilter();
        // Must run before any helper that reads this.filterInfo, currLocal, assTypeSel or
        // queryPeriod.
        preInit(param, obj);

        // Assist filter entries combine the flex filter items with obj's values; they drive the
        // dynamic ORM builds for both the balance and the voucher entities, so both sides are
        // restricted to the same assist combination.
        Collection<AssistFilterEntry> assistFilterEntries = FlexUtils.buildAssistFilterInfo(filterInfo, obj);

        // FORCE_INNER makes balance rows without the requested assist values drop out of the join.
        FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance", assistFilterEntries, OrmJoinType.FORCE_INNER, true);
        Tuple2<DataSet, DataSet> balanceAndAsistDS = queryBalanceAndAssist(flexDynamicOrmVO);
        DataSet balanceData = balanceAndAsistDS.t1;

        // Reclassification vouchers are reshaped into balance columns and unioned in, so their
        // negated amounts offset the raw balances; copy() leaves reClassVchDs readable again for
        // the year-begin union below.
        DataSet reClassVchDs = getPrePeriodReClassVch(assistFilterEntries);
        balanceData = balanceData.union(reClassVchDs.copy().select(DataSetHelper.getDataSetCols(balanceData).toArray(new String[0])));

        DataSet assTypeData = balanceAndAsistDS.t2;
        watch.stop();

        //collect hg
        List<Long> assIds = collectHgIdSet(balanceData);

        // Null means there is nothing to carry over; otherwise its entry ids are collected so
        // queryVoucher leaves those entries out, and the carry-over rows are added to voucherData
        // separately instead, which avoids counting them twice.
        DataSet carryOverVch = queryCarryOverVch(filterInfo, assistFilterEntries);

        Set<Long> excludeVchEntryIds = new HashSet<>(8);
        if (carryOverVch != null) {
            carryOverVch.copy().forEach(x -> excludeVchEntryIds.add(x.getLong("id")));
        }

        watch.start("queryVoucher_data");

        // Built separately from the balance ORM because vouchers need gl_voucher's entity type and
        // entry-level assist fields.
        FlexDynamicOrmVO vchFlexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_voucher", assistFilterEntries, OrmJoinType.FORCE_INNER, true);
        DataSet queryVoucher = BusinessLimitService.voucherQueryWithTimeOut(() -> queryVoucher(filterInfo, vchFlexDynamicOrmVO, excludeVchEntryIds));

        watch.stop();

        // Shortcut for the empty case: with no vouchers and no carry-over, the report is empty
        // unless the opening balances sum to nonzero. For example, beginlocal rows of 100 and -100
        // sum to 0 and return an empty dataset.
        if (queryVoucher.isEmpty() && carryOverVch == null) {
            BigDecimal beginlocal = BigDecimal.ZERO;
            Iterator<Row> iterator = balanceData.copy().iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                beginlocal = beginlocal.add(next.getBigDecimal("beginlocal"));
            }

            if (beginlocal.compareTo(BigDecimal.ZERO) == 0) {
                return DataSetHelper.createEmptyDataSet();
            }
        }

        // The previous period supplies the year tag for the year-begin row and the lower date
        // bound for pre-start vouchers; preYear stays 0 when no previous period exists.
        DynamicObject prePeriod = GLUtil.getPreviousPeriod(filterInfo.getLong(startPeriod));
        int preYear = 0;
        if (prePeriod != null) {
            preYear = prePeriod.getInt("periodyear");
        }
        watch.start("queryBalanceAndAssist");

        // Year-to-date and current-period amounts of the start period are read here so that the
        // year totals before the start period can be derived by subtraction below.
        String beginYearBalSel = "account.number accountnumber,account.dc dc,currency currencycolumn,measureunit,yeardebitfor yeardebitfor, " +
                "yearcreditfor yearcreditfor, yeardebitlocal, yearcreditlocal, yeardebitqty, " +
                "yearcreditqty, debitfor,debitlocal,debitqty,creditfor,creditlocal,creditqty, assgrp assgrpid";
        // assIds restricts this balance read to the assist group ids found in balanceData.
        DataSet beginYearBal = SubsiDiaryHelper.getBalance(filterInfo, beginYearBalSel, assIds, filterInfo.getLong(startPeriod), filterInfo.getLong(startPeriod));
        beginYearBal = beginYearBal.union(reClassVchDs.select(DataSetHelper.getDataSetCols(beginYearBal).toArray(new String[0])));
        // Yields the year totals accumulated before the start period, for example yeardebitlocal
        // 500 minus the start period's debitlocal 120 gives 380.
        beginYearBal = beginYearBal.select("accountnumber,dc,currencycolumn,measureunit,yeardebitfor-debitfor yeardebitfor, yearcreditfor-creditfor yearcreditfor, yeardebitlocal-debitlocal yeardebitlocal," +
                "yearcreditlocal-creditlocal yearcreditlocal, yeardebitqty-debitqty yeardebitqty, yearcreditqty-creditqty yearcreditqty, assgrpid");
        // 科目本位币调整
        List<String> beginYearBalCols = GLUtil.getDataSetCols(beginYearBal);
        // The currency column is replaced by isBaseCur's expression so that a base-currency or
        // single-currency query reports the same currency id as the other datasets; it is removed
        // first so the name is not selected twice.
        beginYearBalCols.remove("currencycolumn");
        beginYearBalCols.add(isBaseCur(currLocal, "currencycolumn", filterInfo));
        beginYearBal = beginYearBal.select(beginYearBalCols.toArray(new String[0]));

        watch.stop();

        // Pre-start vouchers: booked before the query start date and, when a previous period
        // exists, on or after its end date; filterVoucher still adds the start-to-end period
        // filter on top.
        Date startD = filterInfo.getDate(startDate);
        Date endD = null;
        if(prePeriod != null ) {
            endD = prePeriod.getDate("enddate");
        }

        QFilter fperiod = new QFilter(bookeddate, "<", startD);

        if(endD != null) {
            fperiod.and(new QFilter(bookeddate, ">=", endD));
        }

        watch.start("voucherData");
        // Reuses all report filters (org, book type, status, account, currency, units, common
        // filters) and only swaps in this date window.
        List<QFilter> filterVoucher = filterVoucher(filterInfo, fperiod);
        String select = "entries.debitori debitfor,entries.creditori creditfor,entries.debitlocal debitlocal," +
                "entries.creditlocal creditlocal, entries.assgrp assgrpid, entries.currency currency, " + String.join(",", vchFlexDynamicOrmVO.getSelectFields());

        // The flex ORM filters restrict these vouchers to the same assist combination as the
        // detail query.
        filterVoucher.addAll(vchFlexDynamicOrmVO.getFilters());

        ORM voucherOrm = ORM.create();
        voucherOrm.setDataEntityType("gl_voucher", vchFlexDynamicOrmVO.getMainEntityType());
        // Copied into a final local because the lambda below cannot capture the reassigned select
        // variable.
        String finalSelect = select;
        DataSet voucherData = BusinessLimitService.voucherQueryWithTimeOut(() -> voucherOrm.queryDataSet(ACAccountCheckRightQueryRptOld.class.getName(), "gl_voucher", finalSelect, filterVoucher.toArray(new QFilter[0]), null, -1));

        // The currency is overridden the same way as in the other datasets, and the assist columns
        // are kept as join keys for createBeginBalance.
        select = "debitfor, creditfor, debitlocal, creditlocal, assgrpid, "
                + isBaseCur(currLocal, "currency", filterInfo) + " , " + String.join(",", assTypeSel);

        voucherData = voucherData.select(select);

        // Carry-over rows name their group column assgrp, so it is aliased to assgrpid for the
        // union to line up.
        if (carryOverVch != null) {
            select = "debitfor, creditfor, debitlocal, creditlocal, assgrp assgrpid, " +
                    isBaseCur(currLocal, "currency", filterInfo) + " , " + String.join(",", assTypeSel);
            voucherData = voucherData.union(carryOverVch.select(select));
        }

        // Groups by currency plus assist fields, the same key createBeginBalance later joins on.
        List<String> orderBy = new ArrayList<>(6);
        orderBy.add("currency");
        assTypeSel.forEach(s -> orderBy.add(s));

        // All sums are taken per key so each key gets one net movement row.
        voucherData = voucherData.groupBy(orderBy.toArray(new String[0]))
                .sum("debitlocal").sum("creditlocal")
                .sum("debitfor").sum("creditfor").finish();
        // Net movement per key, for example debitlocal 300 and creditlocal 50 give vchendlocal
        // 250, which is later added to the opening balance.
        String voucherDataSel = "debitlocal - creditlocal vchendlocal, debitfor - creditfor vchendfor, currency, " + String.join(",", assTypeSel);
        voucherData = voucherData.select(voucherDataSel);

        // periodyear is the previous period's year, not the start period's; setGroupData carries
        // this row into the year-to-date sums only when the years match, so the carry stops at a
        // year boundary.
        beginYearBal = beginYearBal.addField(preYear + "", "periodyear");
        watch.stop();

        // 复选框区功能
        List<DataSet> listDataSet = checkBoxFilter(filterInfo, queryVoucher, balanceData,
                beginYearBal);
        // The list order returned by checkBoxFilter is fixed: vouchers, then balances, then
        // year-begin balances.
        queryVoucher = listDataSet.get(0);
        balanceData = listDataSet.get(1);
        beginYearBal = listDataSet.get(2);

        // 科目本位币调整
        String balanceSelect = isBaseCur(currLocal, "currencycolumn", filterInfo)
                + ", accountnumber, measureunit, debitfor, creditfor, debitlocal, creditlocal, endfor" +
                ", beginlocal endlocal, endqty, assgrpid, "
                + String.join(",", assTypeSel);
        // beginlocal is renamed to endlocal here, so from now on the balance rows' endlocal
        // carries the opening amount that createBeginBalance sums.
        balanceData = balanceData.select(balanceSelect);

        // Periods from start to end, used by setGroupData to create a total row for every period
        // even when it has no vouchers.
        DataSet periods = queryPeriod(filterInfo);

        watch.start("joinassTypeFields");

        // hg is only the join key, so it is dropped from the projected assist columns.
        List<String> assTypeFields = ReportUtils.getSetField(assTypeData);
        assTypeFields.remove("hg");
        // The right join keeps every year-begin row and attaches the assist column values by
        // matching hg against assgrpid; unmatched rows get null assist columns.
        beginYearBal = assTypeData.copy().join(beginYearBal, JoinType.RIGHT).on("hg", "assgrpid")
                .select(assTypeFields.toArray(new String[0]), ReportUtils.getSetField(beginYearBal).toArray(new String[0])).finish();

        watch.stop();

        watch.start("createBeginBalance");
        // 生成期初余额行
        DataSet begin = createBeginBalance(balanceData, queryVoucher, voucherData, assTypeFields);
        watch.stop();

        // Null means neither balances nor vouchers had rows, so the already projected balance data
        // is returned as is.
        if (begin == null) {
            return balanceData;
        }
        watch.start("setGroupData");
        // flexorgid is added as a constant column holding the filter's org id.
        DataSet result = setGroupData(queryVoucher, currLocal, begin, beginYearBal, periods);
        result = result.addField(String.valueOf(filterInfo.getLong("org")), "flexorgid");

        watch.stop();
        // The timings are logged for every query, not only on failure.
        String show = watch.show();
        logger.info("=====ACAccountCheckRightQueryRpt_querySubsiDiaryRight_show:{}=====", show);
        return result;
    }


    /**
     * Loads the voucher detail rows (rowtype 2) inside the date range and caps how many are shown;
     * it also sets detailSize and, when the cap is hit, registers the serialized filters in the
     * context.
     */
    private DataSet queryVoucher(FilterInfo filterInfo, FlexDynamicOrmVO flexDynamicOrmVO, Set<Long> excludeVchEntryIds) {
        Date startD = filterInfo.getDate(startDate);
        Date endD = filterInfo.getDate(endDate);
        // Both date bounds are inclusive.
        QFilter fperiod = new QFilter(bookeddate, ">=", startD).and(new QFilter(bookeddate, "<=", endD));
        List<QFilter> acctFilters = filterVoucher(filterInfo, fperiod);

        // Skipped when empty, because an empty collection would be passed to the not in filter.
        if (!excludeVchEntryIds.isEmpty()) {
            acctFilters.add(new QFilter("entries.id", "not in", excludeVchEntryIds));
        }

        // Base-currency mode changes the ordering to entry org then entry period, since all rows
        // share one currency.
        boolean isBasecurrency = false;
        if (filterInfo.getString("currency") != null) {
            String currencyVal = filterInfo.getString("currency");
            if ("basecurrency".equals(currencyVal)) {
                isBasecurrency = true;
            }
        }
        String orderBys = isBasecurrency ? "entries.eorg, entries.eperiod" : "entries.currency,period";
        // The amount and quantity columns come from the entry level, so each voucher yields one
        // row per matching entry.
        String voucherSel = "id voucherid,entries.id fentryid,bookeddate datefield,period,entries.currency currencycolumn," +
                "entries.localrate localrate,entries.measureunit measureunit,entries.entrydc entrydc,bizdate, vouchertype, billno," +
                "entries.edescription desc,entries.debitori debitfor,entries.creditori creditfor,entries.debitlocal debitlocal," +
                "entries.creditlocal creditlocal,entries.quantity quantity, entries.assgrp assgrpid, entries.account accountid ," +
                "entries.id entryid ,entries.comassist1 comassist1id, entries.comassist2 comassist2id";
        voucherSel = voucherSel + " , " + String.join(",", flexDynamicOrmVO.getSelectFields());
        acctFilters.addAll(flexDynamicOrmVO.getFilters());

        ORM orm = ORM.create();
        orm.setDataEntityType("gl_voucher", flexDynamicOrmVO.getMainEntityType());
        // One row more than the limit is fetched so that overflow can be detected without a second
        // count query.
        DataSet queryVoucher = orm.queryDataSet(ACAccountCheckRightQueryRptOld.class.getName(), "gl_voucher", voucherSel, acctFilters.toArray(new QFilter[0]), orderBys, voucherDisplayLimit + 1);
        // The enrichment order matters: vouchertype, period and accountid must still be present
        // when each join runs, and the final select below needs typename, enddate, periodyear,
        // accountnumber and dc.
        queryVoucher = addVchTypeField(queryVoucher);
        queryVoucher = addPeriodField(queryVoucher);
        queryVoucher = addAccountFields(queryVoucher);

        // 明细查询行数限制
        int voucherCount = queryVoucher.copy().count("voucherid", false);
        // The count is taken before truncation, so detailSize can be voucherDisplayLimit + 1.
        setDetailSize(voucherCount);
        // With the default limit of 100000, a result of 100001 rows triggers this branch; the
        // filters are stored so the full set can be rebuilt elsewhere, and the shown rows are cut
        // to 100000.
        if (voucherCount > voucherDisplayLimit) {
            context.registerContext("voucherfilter", SerializationUtils.serializeToBase64(acctFilters));
            context.registerContext("isbasecurrency", isBasecurrency);
            queryVoucher = queryVoucher.limit(0, voucherDisplayLimit);
        }

        // The assist columns are taken from the flex items of the filter passed in, in their
        // listed order.
        List<String> assTypeFields = filterInfo.getFlexFilterItems().stream().map(v -> v.getPropName()).collect(Collectors.toList());

        // Quantities are split by which local side is nonzero, for example debitlocal 0 and
        // creditlocal 80 with quantity 3 give debitqty 0 and creditqty 3. The end columns are zero
        // here and are computed later by running sums in setGroupData.
        String vchSelect = isBaseCur(currLocal, "currencycolumn", filterInfo) + " ,measureunit ,"
                + currLocal + " basecurrency, enddate, periodyear ,dc ,voucherid ,accountnumber ,period,"
                + " datefield, bizdate, typename+' '+billno vouchernumber, desc,"
                + "debitfor, creditfor, 0.0 endfor, debitlocal, creditlocal, 0.0 endlocal, case when debitlocal!=0 then quantity else 0.0 end as debitqty, "
                + "case when creditlocal!=0 then quantity else 0.0 end as creditqty, 0.0 endqty, assgrpid, entryid, comassist1id, comassist2id, "
                + String.join(",", assTypeFields);

        // rowtype 2 marks voucher rows, and checkstatus starts null so the columns match the other
        // row types in later unions.
        queryVoucher = queryVoucher.select(vchSelect).addField("2", "rowtype");
        queryVoucher = queryVoucher.addNullField("checkstatus");

        return queryVoucher;
    }

    //如果有期初余额计算（本期借方- 本期贷方+期初余额）
    private DataSet createBeginBalance(DataSet balanceData, DataSet queryVoucher, DataSet voucherData, List<String> assTypeFields) {
        // Builds one opening row (rowtype 1) per assist and currency key, then adds the pre-start
        // voucher movement to it; it returns null when there are neither balance nor voucher rows.
        DataSet begin = null;
        // Shape used to project voucher rows: every amount except endlocal is zero, so vouchers
        // add keys but no opening amounts.
        String[] fileds = new String[]{"currencycolumn", currLocal + " basecurrency", "null enddate",
                "null periodyear", "'0' dc", "0L voucherid", "null period", "null datefield",
                "null bizdate", "null vouchernumber",
                String.format(ResManager.loadKDString("'期初余额'%s", "ACAccountCheckRightQueryRpt_0", "fi-gl-report", new Object[0]), "desc"), "0.0 debitfor", "0.0 creditfor", "0.0 endfor", "0.0 debitlocal", "0.0 creditlocal",
                "endlocal", "0.0 debitqty", "0.0 creditqty", "0.0 endqty"};
        String[] resulSel = addAssType(fileds);
        // Shape used to project balance rows and grouped results; dc is derived from the sign of
        // endlocal, '1' for positive, '-1' for negative and '0' for zero.
        String[] unionFiled = new String[]{"currencycolumn", currLocal + " basecurrency", "null enddate", "null periodyear",
                "case when endlocal>0 then '1' when endlocal<0 then '-1' else '0' end as dc", "0L voucherid",
                "null period", "null datefield", "null bizdate", "null vouchernumber",
                String.format(ResManager.loadKDString("'期初余额'%s", "ACAccountCheckRightQueryRpt_0", "fi-gl-report", new Object[0]), "desc"), "0.0 debitfor", "0.0 creditfor", "endfor", "0.0 debitlocal", "0.0 creditlocal", "endlocal", "0.0 debitqty", "0.0 creditqty", "endqty"};
        String[] unionSel = addAssType(unionFiled);
        // Three cases: balances and vouchers, balances only, or vouchers only; the count on a copy
        // avoids consuming the original dataset.
        if (balanceData.copy().count("accountnumber", false) > 0) {
            if (queryVoucher.copy().count("accountnumber", false) > 0) {
                // 凭证行与余额行合并后按币别汇总
                begin = queryVoucher.copy().select(resulSel);
                // The union ensures that a currency present only in vouchers still gets an opening
                // row of zero.
                begin = begin.union(balanceData.copy().select(unionSel));
                // Grouping by assist plus currency sums the opening amounts; for example balance
                // rows with endlocal 600 and 400 in one currency yield a single opening row of
                // 1000 with dc '1'.
                begin = begin.groupBy(addAssType(new String[]{"currencycolumn"})).sum("endfor").sum("endlocal").sum("endqty").finish().select(unionSel).addField("1", "rowtype");
            } else {
                // Without vouchers, the balances are grouped the same way.
                begin = balanceData.copy().groupBy(addAssType(new String[]{"currencycolumn"})).sum("endfor").sum("endlocal").sum("endqty").finish().select(unionSel).addField("1", "rowtype");
            }
        } else if (queryVoucher.copy().count("accountnumber", false) > 0) {
            // Only vouchers: one opening row per assist and currency key, with the zero amounts of
            // resulSel.
            begin = queryVoucher.copy().groupBy(addAssType(new String[]{"currencycolumn"})).finish().select(resulSel).addField("1", "rowtype");
        }

        // 期初余额加上查询开始日期之前的凭证发生额
        if (voucherData.hasNext() && begin != null) {
            // The pre-start movement is added to the opening amount, for example endlocal 1000
            // plus vchendlocal 250 gives 1250, and the row is then tagged dc '1'.
            unionFiled = new String[]{"currencycolumn", currLocal + " basecurrency", "null enddate",
                    "null periodyear", "0L voucherid", "null period", "null datefield", "null bizdate", "null vouchernumber",
                    String.format(ResManager.loadKDString("'期初余额'%s", "ACAccountCheckRightQueryRpt_0", "fi-gl-report", new Object[0]), "desc"), "0.0 debitfor", "0.0 creditfor", "endfor + vchendfor endfor", "0.0 debitlocal", "0.0 creditlocal",
                    "endlocal + vchendlocal as end", "endlocal + vchendlocal as endlocal", "0.0 debitqty", "0.0 creditqty", "endqty"};
            unionSel = addAssType(unionFiled);
            // The left join keeps every opening row; the assist columns and currency are the join
            // keys, matching the groupBy key used for voucherData.
            JoinDataSet joinDataSet = begin.join(voucherData, JoinType.LEFT);
            for (String assType : assTypeFields) {
                joinDataSet = joinDataSet.on(assType, assType);
            }
            joinDataSet.on("currencycolumn", "currency");
            // dc is recomputed after the addition because the sign may have changed.
            begin = joinDataSet.select(unionSel).finish().addField("1", "rowtype").addField("case when endlocal>0 then '1' when endlocal<0 then '-1' else '0' end ", "dc");
        }

        // 补充凭证行中的entryid字段，以便联合所有行
        if (begin != null) {
            // Voucher rows carry entryid, so the opening rows get a null entryid to keep union
            // column lists aligned.
            begin = begin.addNullField("entryid");
        }
        return begin;
    }

    /**
     * Selects periods whose id lies between the start and end period ids and whose period type
     * matches the filter, sorted by enddate; the id range assumes period ids grow with time.
     */
    private DataSet queryPeriod(FilterInfo filterInfo) {
        QFilter filter1 = new QFilter("id", ">=", filterInfo.getLong(startPeriod));
        QFilter filter2 = new QFilter("id", "<=", filterInfo.getLong(endPeriod));
        QFilter filter3 = new QFilter("periodtype", "=", filterInfo.getLong("periodtype"));
        DataSet periods = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bd_period", "id period, enddate, periodyear", new QFilter[]{filter1, filter2, filter3}, "enddate");
        return periods;
    }

    /**
     * Applies the report's checkbox options to the voucher, balance and year-begin datasets and
     * returns them in that fixed order.
     */
    private List<DataSet> checkBoxFilter(FilterInfo filterInfo, DataSet queryVoucher, DataSet balanceData, DataSet beginYearBal) {
        // 1.显示数量
        if (!filterInfo.getBoolean("showqty")) {
            // With quantities hidden, measureunit is forced to 0 in all three datasets so that
            // rows differing only by unit fall into the same group.
            String vchSelect = "currencycolumn, 0L measureunit, basecurrency, enddate, periodyear, dc, voucherid, accountnumber, period,"
                    + " datefield, bizdate, vouchernumber, desc, debitfor, creditfor, endfor, debitlocal, creditlocal, endlocal, "
                    + "debitqty, creditqty, endqty, rowtype, assgrpid, entryid, checkstatus, "
                    + String.join(",", assTypeSel) + " , comassist1id ,comassist2id";
            String beginYearSel = "accountnumber, dc, currencycolumn, 0L measureunit, periodyear, yeardebitfor, yearcreditfor, " +
                    "yeardebitlocal, yearcreditlocal, yeardebitqty, yearcreditqty, assgrpid";
            String balanceDataSel = "accountnumber, currencycolumn, 0L measureunit, debitfor, creditfor, debitlocal, creditlocal, endfor, beginlocal, endlocal, "
                    + "endqty,assgrpid," + String.join(",", assTypeSel);
            queryVoucher = queryVoucher.select(vchSelect);
            beginYearBal = beginYearBal.select(beginYearSel);
            balanceData = balanceData.select(balanceDataSel);
        }
        // 2.本期无发生额不显示
        if (filterInfo.getBoolean("noochide")) {
            List<String> groupFields = Arrays.asList("accountnumber", "currencycolumn", "measureunit");
            DataSet ochideSet = queryVoucher.copy().groupBy(groupFields.toArray(new String[0])).finish();
            List<String> fields = ReportUtils.getSetField(balanceData);
            balanceData = ochideSet.join(balanceData, JoinType.INNER).on("accountnumber", "accountnumber")
                    .on("currencycolumn", "currencycolumn").on("measureunit", "measureunit").select(fields.toArray(new String[0]))
                    .finish();
        }
        // 3.余额为零不显示
        if (filterInfo.getBoolean("balancezerohide")) {
            // With quantities hidden, balances are first summed per account, currency, the zeroed
            // unit and assist value so that the zero test applies to the combined balance.
            if (!filterInfo.getBoolean("showqty")) {
                balanceData = balanceData.groupBy(addAssType(new String[]{"accountnumber", "currencycolumn", "measureunit", "assgrpid"})).sum("debitfor")
                        .sum("creditfor").sum("debitlocal").sum("creditlocal").sum("endfor").sum("beginlocal").sum("endlocal").sum("endqty").finish();
            }
            // Only rows with a nonzero local end balance survive.
            balanceData = balanceData.filter("endlocal!=0");
            // Vouchers are kept only when they join to a surviving balance on account, currency
            // and unit, and the voucher columns are reselected so the shape does not change.
            List<String> fields = ReportUtils.getSetField(queryVoucher);
            queryVoucher = queryVoucher.join(balanceData.copy(), JoinType.INNER).on("accountnumber", "accountnumber").on("currencycolumn", "currencycolumn").on("measureunit", "measureunit")
                    .select(fields.toArray(new String[0])).finish();
        }
        List<DataSet> listDataSet = new ArrayList<>();
        listDataSet.add(queryVoucher);
        listDataSet.add(balanceData);
        listDataSet.add(beginYearBal);
        return listDataSet;
    }

    /**
     * 判断是否按本位币查询，如果是的话补充币种信息在原结果中
     */
    private String isBaseCur(long curLocId, String curKey, FilterInfo filterInfo) {
        // Returns a select expression for the currency column: in base-currency mode the book
        // currency literal (for example "5L currencycolumn"), for a single currency id "7" the
        // literal "7L currencycolumn", and for all currencies the plain column name.
        if ("basecurrency".equals(filterInfo.getString("currency"))) {
            return curLocId + "L " + curKey;
        }
        if (!"allcurrency".equals(filterInfo.getString("currency"))) {
            return filterInfo.getString("currency") + "L " + curKey;
        }
        return curKey;
    }

    /**
     * Merges voucher rows with the opening rows, builds period total and year-to-date rows, and
     * fills the running end balances; it relies on sort order and PreRowValue, so the order-by
     * lists are part of the calculation.
     */
    public DataSet setGroupData(DataSet queryData, long currLocal, DataSet begin, DataSet beginYearBal, DataSet queryPeriods) {
        // Both inputs are projected to the same column lists with the assist fields first, so the
        // union below lines up column by column.
        queryData = queryData.addField("2", "rowtype")
                .select(addAssType(getGroupField("uinitv")));
        // The opening rows lack checkstatus and the common assist ids, so null columns are added
        // to match uinitv.
        begin = begin.addField("1", "rowtype")
                .select(addAssType(getGroupField("uinit"))).addNullField(new String[]{"checkstatus", "comassist1id", "comassist2id"});
        DataSet union = queryData.copy().union(begin);
        // A projected copy is kept for the running-balance pass, because union itself is consumed
        // by the grouping below.
        DataSet unionCopy = union.copy().select(addAssType(getGroupField("uinitv")));
        // 生成本期合计行
        String[] groupField = getGroupField("gfield");
        // The cross join yields one row per period for each distinct assist and currency key, so
        // periods without vouchers still get a total row.
        DataSet periodSet = queryPeriods.join(union.copy().groupBy(addAssType(groupField)).finish(), JoinType.CROSS)
                .select(new String[]{"period", "enddate", "periodyear"}, addAssType(groupField)).finish();
        // Sums movements per assist, currency and period; the opening row has a null period and is
        // filtered out, so it does not add to any period total.
        DataSet periodAcct = union.groupBy(addAssType(new String[]{"currencycolumn", "period"})).sum("debitfor")
                .sum("creditfor").sum("debitlocal").sum("creditlocal").sum("debitqty").sum("creditqty")
                .finish().filter("period!=null").orderBy(new String[]{"period"});
        // 连接
        JoinDataSet joinPeriodSet = periodSet.join(periodAcct, JoinType.LEFT).on("currencycolumn", "currencycolumn").on("period", "period");
        // The assist columns are added as further join keys on the same join object.
        for (String assType : assTypeSel) {
            joinPeriodSet.on(assType, assType);
        }
        // 补充字段
        periodSet = joinPeriodSet.select(addAssType(new String[]{"period", "enddate datefield", "periodyear", "currencycolumn"}),
                        new String[]{currLocal + " basecurrency", "null voucherid", "null entryid",
                                "null bizdate", "null vouchernumber",
                                String.format(ResManager.loadKDString("'本期合计'%s", "ACAccountCheckRightQueryRpt_1", "fi-gl-report", new Object[0]), "desc"),
                                "debitfor", "creditfor", "0.0  endfor",
                                "debitlocal", "creditlocal", "0.0 endlocal", "debitqty",
                                "creditqty", "0.0 endqty"})
                .finish().addField("3", "rowtype");
        // The final period-total shape, with checkstatus fixed at '0' and null common assist ids
        // to match the voucher rows.
        periodSet = periodSet.select(addAssType(new String[]{"currencycolumn", "basecurrency", "periodyear", "voucherid", "entryid",
                "period", "datefield", "bizdate", "vouchernumber",
                String.format(ResManager.loadKDString("'本期合计'%s", "ACAccountCheckRightQueryRpt_1", "fi-gl-report", new Object[0]), "desc"),
                "debitfor", "creditfor", "endfor",
                "debitlocal", "creditlocal", "endlocal", "debitqty", "creditqty", "endqty", "rowtype"})).addField("'0'","checkstatus")
                .addNullField(new String[]{"comassist1id", "comassist2id"});
        // Year-to-date rows start as copies of the period totals, with rowtype 4 and a different
        // description.
        DataSet yearSet = periodSet.copy().removeFields(new String[]{"rowtype", "desc"}).addField("4", "rowtype")
                .addField(String.format(ResManager.loadKDString("'本年累计'", "ACAccountCheckRightQueryRpt_3", "fi-gl-report", new Object[0])), "desc");
        // Year-begin rows get rowtype 0 so that they sort ahead of the year-to-date rows of the
        // same key.
        beginYearBal = beginYearBal.addField("0", "rowtype");
        // 本年余额
        beginYearBal = beginYearBal.select(
                addAssType(new String[]{"currencycolumn", "null basecurrency", "periodyear", "null voucherid", "null entryid", "null period",
                        "null datefield", "null bizdate", "null vouchernumber", "null desc", "yeardebitfor debitfor",
                        "yearcreditfor creditfor", "0.0 endfor", "yeardebitlocal debitlocal", "yearcreditlocal creditlocal", "0.0 endlocal",
                        "yeardebitqty debitqty", "yearcreditqty creditqty", "0.0 endqty", "rowtype"}));
        // Both sides are reduced to one column list so they can be unioned.
        yearSet = yearSet.select(addAssType(
                new String[]{"currencycolumn", "basecurrency", "periodyear", "voucherid",
                        "entryid", "period", "datefield", "bizdate", "vouchernumber",
                        "desc", "debitfor", "creditfor", "endfor", "debitlocal", "creditlocal",
                        "endlocal", "debitqty", "creditqty", "endqty", "rowtype"}));
        // After sorting, each key's rowtype 0 row comes first, followed by its rowtype 4 rows in
        // period order, which the running sum below needs.
        yearSet = yearSet.union(beginYearBal).orderBy(addAssType(new String[]{"currencycolumn", "rowtype", "period"}));
        // Condition shared by all running sums: the previous row has the same currency and the
        // same assist values.
        String caseWhen =
                addAssTypeCase("case when cast(PreRowValue(currencycolumn) as long)==currencycolumn ");
        // Also requires the same periodyear, so the accumulation restarts when the year changes.
        String preRowSel = caseWhen +
                "and cast(PreRowValue(periodyear) as integer)==periodyear then cast(PreRowValue() as decimal)";
        // Running year totals: with a year-begin debitlocal of 380 and period totals of 100 and
        // 200, the year rows show 480 and 680; the rowtype 0 row only seeds the sum and is then
        // filtered out.
        yearSet = yearSet.select(addAssType(new String[]{"currencycolumn", "basecurrency", "periodyear", "voucherid", "entryid",
                "period", "datefield", "bizdate", "vouchernumber",
                String.format(ResManager.loadKDString("'本年累计'%s", "ACAccountCheckRightQueryRpt_2", "fi-gl-report", new Object[0]), "desc"),
                preRowSel + "+debitfor else debitfor end as debitfor", preRowSel + "+creditfor else creditfor end as creditfor", "endfor",
                preRowSel + "+debitlocal else debitlocal end as debitlocal", preRowSel + "+creditlocal else creditlocal end as creditlocal", "endlocal",
                preRowSel + "+debitqty else debitqty end as debitqty", preRowSel + "+creditqty else creditqty end as creditqty", "endqty", "rowtype"}))
                .filter("rowtype!=0");
        // Column parity with the voucher and period rows before the final union.
        yearSet = yearSet.addField("'0'","checkstatus").addNullField(new String[]{"comassist1id", "comassist2id"});
        // Sorted per key with the opening row (1) ahead of the vouchers (2), and the vouchers
        // ordered by period, date and number.
        union = unionCopy.orderBy(addAssType(new String[]{"currencycolumn", "rowtype", "period", "datefield", "vouchernumber"}));
        // Carries the previous row's end value while the key is unchanged; the first row of each
        // key keeps its own value.
        String group = caseWhen + "then cast(PreRowValue() as decimal) ";
        // 本期期初 本期期末
        union = union.select(
                addAssType(new String[]{"currencycolumn", "basecurrency", "periodyear", "voucherid",
                        "entryid", "period", "datefield", "bizdate", "vouchernumber",
                        "desc", "debitfor", "creditfor", group + "+debitfor-creditfor else endfor end as endfor",
                        "debitlocal", "creditlocal", group + "+debitlocal-creditlocal else endlocal end as endlocal",
                        "debitqty", "creditqty", group + "+debitqty-creditqty else endqty end as endqty",
                        "rowtype", "checkstatus", "comassist1id", "comassist2id"}));
        // The period totals and year rows are added after the running balances were computed, so
        // they do not disturb those sums.
        union = union.union(periodSet).union(yearSet);
        // Sorted so that each period's vouchers are followed by its total row (3) and then its
        // year row (4).
        union = union.orderBy(addAssType(new String[]{"currencycolumn", "period", "rowtype", "datefield", "vouchernumber"}));
        // Type 3 and 4 rows take the previous row's end balance; for example if the last voucher
        // of a period ends at 1320, the period total and the year row both show 1320, while
        // opening and voucher rows keep their own values.
        String preCon =
                caseWhen + "and rowtype!=1 and rowtype!=2 then cast(PreRowValue() as decimal) ";
        // 补充期初期末
        union = union.select(addAssType(new String[]{"currencycolumn", currLocal + " basecurrency", "periodyear", "voucherid", "entryid",
                        "period", "datefield", "bizdate", "vouchernumber", "desc", "debitfor", "creditfor",
                        preCon + "else endfor end as endfor", "debitlocal", "creditlocal",
                        preCon + "else endlocal end as endlocal", "debitqty", "creditqty",
                        preCon + "else endqty end as endqty", "rowtype", "checkstatus", "comassist1id", "comassist2id"}));

        return union;
    }

    // 生成辅助组条件 assgrp asseval1 assval2
    private String addAssTypeCase(String sel) {
        // Appends one equality test per assist field, for example an assist field f1 adds "and
        // cast(PreRowValue(f1) as long)==f1 "; each piece ends with a space so the next "and"
        // joins cleanly.
        StringBuilder selBuilder = new StringBuilder(sel);
        for (String ass : assTypeSel) {
            selBuilder.append("and cast(PreRowValue(").append(ass).append(") as long)==").append(ass).append(" ");
        }
        sel = selBuilder.toString();
        return sel;
    }

    /**
     * Buckets voucher rows by a key made of the assist values and the currency, each followed by
     * "_", and then by period id.
     */
    private Table<String, Long, List<Row>> getVoucherTable(DataSet queryVoucher, DataSet periods, String[] selectField) {
        Table<String, Long, List<Row>> dataTable = HashBasedTable.create();
        queryVoucher = queryVoucher.select(selectField);
        while (queryVoucher.hasNext()) {
            Row row = queryVoucher.next();
            Long periodId = row.getLong("period");
            // For assist values a and b and currency c, the key is "a_b_c".
            StringBuilder sb = new StringBuilder(6);
            assTypeSel.forEach(assType -> {
                sb.append(row.getString(assType));
                sb.append("_");
            });
            sb.append(row.getString("currencycolumn"));
            String dataKey = sb.toString();

            // On the first sight of a key, an empty list is created for every period in periods,
            // so the table has the full period grid for that key.
            if (!dataTable.containsRow(dataKey)) { // 记录不存在
                for (Row periodRow : periods.copy()) {
                    Long period = periodRow.getLong("period");
                    dataTable.put(dataKey, period, new LinkedList<>());
                }
            }

            // A row whose period is not in periods finds no list and is skipped.
            List<Row> rows = dataTable.get(dataKey, periodId);
            if (null != rows) {
                // persist() keeps a copy of the row that can be stored after the iteration moves
                // on.
                AbstractRow persist = ((AbstractRow) row).persist();
                rows.add(persist);
            }
        }
        return dataTable;
    }

    /**
     * 添加辅助核算类型
     *
     * @param sel
     * @return
     */
    private String[] addAssType(String[] sel) {
        // Puts the assist fields in front of the given columns, for example assist fields [f1] and
        // columns [x, y] give [f1, x, y].
        List<String> list = Arrays.asList(sel);
        List<String> assTypeList = new ArrayList<>();
        assTypeList.addAll(assTypeSel);
        assTypeList.addAll(list);
        String[] resultSel = assTypeList.toArray(new String[0]);
        return resultSel;
    }

    // 辅助组字段
    private static final String[] uinitField = new String[]{"currencycolumn", "basecurrency", "enddate",
            "periodyear", "dc", "voucherid", "entryid", "period", "datefield", "bizdate",
            "vouchernumber", "desc", "debitfor", "creditfor", "endfor", "debitlocal",
            "creditlocal", "endlocal", "debitqty", "creditqty", "endqty", "rowtype"};
    // 含核对状态字段
    private static final String[] uinitvField = new String[]{"currencycolumn", "basecurrency", "enddate",
            "periodyear", "dc", "voucherid", "entryid", "period", "datefield", "bizdate",
            "vouchernumber", "desc", "debitfor", "creditfor", "endfor", "debitlocal",
            "creditlocal", "endlocal", "debitqty", "creditqty", "endqty", "rowtype", "checkstatus", "comassist1id", "comassist2id"};

    /**
     * Column lists selected by key in getGroupField; the report's projections and unions assume
     * these exact orders.
     */
    private static final String[] uinit_gperiodField = new String[]{"currencycolumn", "basecurrency", "enddate", "periodyear", "dc", "voucherid",
            "period", "datefield", "bizdate", "vouchernumber",
            "desc", "debitfor", "creditfor", "endfor", "debitlocal", "creditlocal",
            "endlocal", "debitqty", "creditqty", "endqty", "rowtype"};
    // 币别
    private static final String[] gfieldField = new String[]{"currencycolumn"};
    /**
     * Period-level grouping columns used with the period grid.
     */
    private static final String[] gperiodField = new String[]{"period", "enddate", "periodyear", "currencycolumn"};
    /**
     * Year-begin balance columns per currency.
     */
    private static final String[] byearbalField = new String[]{"currencycolumn", "yeardebitfor", "yearcreditfor",
            "yeardebitlocal", "yearcreditlocal", "yeardebitqty", "yearcreditqty"};

    /**
     * Maps a key to one of the static column arrays; an unknown key returns null.
     */
    private String[] getGroupField(String groupSel) {
        String[] group = null;
        switch (groupSel) {
            case "uinit":
                group = uinitField;
                break;
            case "uinitv":
                group = uinitvField;
                break;
            case "uinit_gperiod":
                group = uinit_gperiodField;
                break;
            case "gfield":
                group = gfieldField;
                break;
            case "gperiod":
                group = gperiodField;
                break;
            case "byearbal":
                group = byearbalField;
                break;
            // Unknown keys fall through and leave the result null.
            default:
        }
        return group;
    }

    /**
     * 根据查询参数和日期过滤条件生成凭证过滤条件
     *
     * @param filter
     * @param dateFilter
     * @return
     */
    private List<QFilter> filterVoucher(FilterInfo filter, QFilter dateFilter) {
        // Builds the common voucher filters: selected periods, the given date filter, status,
        // source, org, book type, entry org and entry period, plus optional account,
        // unverified-voucher, currency, measure unit, common and assist filters.
        List<QFilter> filters = new ArrayList<>();
        // 会计期间
        long startPeriodId = filter.getLong(startPeriod);
        long endPeriodId = filter.getLong(endPeriod);
        // The period list is filtered at both header and entry level.
        List<Long> periodIds = PeriodUtil.getPeriodIds(startPeriodId, endPeriodId);
        QFilter fperid = new QFilter("period", "in", periodIds);
        filters.add(fperid);
        // 日期范围
        filters.add(dateFilter);
        // 审核
        String[] fBillStatus = "B,C".split(",");
        // Only vouchers whose billstatus is B or C are included.
        QFilter billFilter = new QFilter("billstatus", "in", fBillStatus);
        filters.add(billFilter);
        // 来源
        QFilter fsource = new QFilter("sourcetype", "!=", "e");
        // Vouchers whose sourcetype is e are excluded.
        filters.add(fsource);
        // 核算组织
        long orgId = filter.getLong("org");
        QFilter forg = new QFilter("org", "=", orgId);
        filters.add(forg);
        // 账簿类型
        long bookTypeId = filter.getLong("booktype");
        QFilter fbooktype = new QFilter("booktype", "=", bookTypeId);
        filters.add(fbooktype);
        // 分录组织
        QFilter feorg =
                new QFilter("entries.eorg", "=", filter.getLong("org"));
        filters.add(feorg);
        // Entries must belong to the filter's org and to the selected periods as well.
        QFilter feperid = new QFilter("entries.eperiod", "in", periodIds);
        filters.add(feperid);

        // 科目
        if (filter.getDynamicObjectCollection(account) != null) {
            // The selected accounts' ids are first mapped to their masters and then to every
            // account id sharing those masters, so vouchers booked against any version of an
            // account match.
            HashSet<Long> masterIds = new HashSet<>();
            for (DynamicObject accDynamic : filter.getDynamicObjectCollection(account)) {
                masterIds.add(accDynamic.getLong("id"));
            }
            HashSet<Long> acctIds = acctMasterIDToID(masterIds);
            HashSet<Long> ids = new HashSet<>();
            // Leaf ids are gathered both through getLeafIds and through getLeafAcct, and the set
            // merges them without duplicates.
            SubsiDiaryHelper.getLeafIds(acctIds, ids);
            ids.addAll(SubsiDiaryHelper.getLeafAcct(acctIds));
            QFilter faccount = new QFilter("entries.account", "in", ids.toArray());
            filters.add(faccount);
        }
        //未对账不显示
        if (filter.getBoolean("noverificationvch")) {
            // Hiding unverified vouchers works by finding entries in gl_acccurrent whose status is
            // not "2" for the selected periods, org, book type, account and assist values, and
            // then allowing only those entry ids.
            List<QFilter> noverQFilters = new ArrayList<>(8);
            noverQFilters.add(new QFilter("period", ">=", startPeriodId));
            noverQFilters.add(new QFilter("period", "<=", endPeriodId));
            noverQFilters.add(new QFilter("org", "=", orgId));
            noverQFilters.add(new QFilter("booktype", "=", filter.getLong("booktype")));
            // Status "2" rows are excluded from the allowed entry set.
            noverQFilters.add(new QFilter("status", "!=", "2"));

            // For a single-currency query, the reconciliation rows are narrowed to that currency
            // as well.
            String currencyVal = filter.getString("currency");
            if (!"basecurrency".equals(currencyVal) && !"allcurrency".equals(currencyVal)) {
                noverQFilters.add(new QFilter("currency", "=", filter.getLong("currency")));
            }

            // Reads this.filterInfo and obj, not the filter argument, to build the assist
            // restriction for gl_acccurrent.
            Collection<AssistFilterEntry> assistFilterEntries = FlexUtils.buildAssistFilterInfo(filterInfo, obj);
            FlexDynamicOrmVO flexDynamicOrmVO =
                    FlexDynamicOrmBuildHelper.build("gl_acccurrent", assistFilterEntries, OrmJoinType.FORCE_INNER, true);

            ORM orm = ORM.create();
            orm.setDataEntityType("gl_acccurrent", flexDynamicOrmVO.getMainEntityType());
            List<QFilter> middle = flexDynamicOrmVO.getFilters();
            noverQFilters.addAll(middle);

            // The masterid value is cast to Long, so it must be stored as a Long.
            Long acctMasterId = (Long) filter.getDynamicObject("account1").get("masterid");
            long accountTableId = filter.getLong("accounttable");

            // The reciprocal service returns segment parameters for the account; the first element
            // supplies the account masters and the period and date bounds of the segment.
            IReciprocalService reciprocalService = (IReciprocalService) GLServiceFactory.getService(IReciprocalService.class);
            List<AcccuSegParam> acccuQueryParams = reciprocalService.getAcccuQueryParams(orgId, accountTableId,
                    Collections.singleton(acctMasterId), endPeriodId);
            AcccuSegParam acccuSegParam = acccuQueryParams.get(0);

            Set<Long> acctMasterIds = acccuSegParam.getAcctMasterIds();
            noverQFilters.add(new QFilter("account", "in", acctMasterIds));
            Long segStartPeriodId = acccuSegParam.getStartPeriodId();
            Date startPeriodstartDate = acccuSegParam.getStartDate();
            Long segEndPeriodId = acccuSegParam.getEndPeriodId();
            Date endPeriodstartDate = acccuSegParam.getEndDate();

            // Four cases depending on which segment period ids are nonzero; each adds matching
            // period bounds and sets a sharding hint on org and booked date so the query reaches
            // only the relevant shards.
            DataSet acccurrentDataSet = null;
            if (segStartPeriodId != 0L && segEndPeriodId != 0L) {
                noverQFilters.add(new QFilter("period", ">=", segStartPeriodId));
                noverQFilters.add(new QFilter("period", "<=", segEndPeriodId));

                try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent", new HintCondition[]{
                        new HintCondition("forgid", "=", orgId),
                        new HintCondition("fbookeddate", ">=", startPeriodstartDate),
                        new HintCondition("fbookeddate", "<=", endPeriodstartDate)})) {
                    acccurrentDataSet = orm.queryDataSet(this.getClass().getName(), "gl_acccurrent",
                            "voucherentry,currency", noverQFilters.toArray(new QFilter[0]));
                }
            } else if (segStartPeriodId != 0L) {
                noverQFilters.add(new QFilter("period", ">=", segStartPeriodId));

                try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent", new HintCondition[]{
                        new HintCondition("forgid", "=", orgId),
                        new HintCondition("fbookeddate", ">=", startPeriodstartDate)}).prepareShardingIndex()) {
                    acccurrentDataSet = orm.queryDataSet(this.getClass().getName(), "gl_acccurrent",
                            "voucherentry,currency", noverQFilters.toArray(new QFilter[0]));
                }
            } else if (segEndPeriodId != 0L) {
                noverQFilters.add(new QFilter("period", "<=", segEndPeriodId));

                try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent", new HintCondition[]{
                        new HintCondition("forgid", "=", orgId),
                        new HintCondition("fbookeddate", "<=", endPeriodstartDate)}).prepareShardingIndex()) {
                    acccurrentDataSet = orm.queryDataSet(this.getClass().getName(), "gl_acccurrent",
                            "voucherentry,currency", noverQFilters.toArray(new QFilter[0]));
                }
            } else {
                // Without segment bounds, the hint uses the start date of the start period (item1)
                // and the end date of the end period (item2).
                Map<Long, Tuple<Date, Date>> periodDates = PeriodService.getPeriodDates(Arrays.asList(startPeriodId, endPeriodId));
                try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent", new HintCondition[]{
                        new HintCondition("forgid", "=", filter.getLong("org")),
                        new HintCondition("fbookeddate", ">=", periodDates.get(filter.getLong(startPeriod)).item1),
                        new HintCondition("fbookeddate", "<=", periodDates.get(filter.getLong(endPeriod)).item2)})) {

                    acccurrentDataSet = orm.queryDataSet(this.getClass().getName(), "gl_acccurrent",
                            "voucherentry,currency", noverQFilters.toArray(new QFilter[0]));
                }
            }
            // Currencies are gathered into the shared currencyid field along with the entry ids.
            Set<Object> vchentryIdList = new HashSet<>(16);
            for (Row voucherentryId : acccurrentDataSet) {
                vchentryIdList.add(voucherentryId.get("voucherentry"));
                currencyid.add(voucherentryId.get("currency"));
            }
            // When no entries qualify, the filter "1 = -1" is added, which matches nothing, so the
            // report shows no vouchers instead of every voucher.
            if (!vchentryIdList.isEmpty()) {
                QFilter faccco = new QFilter("entries.id", "in", vchentryIdList);
                filters.add(faccco);
            } else {
                // Any currency found among the allowed entries restricts the voucher entries as
                // well.
                QFilter faccco = new QFilter("1", "=", -1);
                filters.add(faccco);
            }
            if (!currencyid.isEmpty()) {
                QFilter faccco = new QFilter("entries.currency", "in", currencyid);
                filters.add(faccco);
            }
        }
        //币别
        if (filter.getString("currency") != null) {
            // A single-currency value must parse as a long; basecurrency and allcurrency add no
            // filter here.
            String currencyVal = filter.getString("currency");
            if (!"basecurrency".equals(currencyVal) && !"allcurrency".equals(currencyVal)) {
                QFilter fcurrency =
                        new QFilter("entries.currency", "=", Long.parseLong(filter.getString("currency")));
                filters.add(fcurrency);
            }
        }

        // 计量单位
        if (filter.getDynamicObjectCollection("measureunits") != null) {
            // Entries are restricted to the chosen measure unit ids.
            DynamicObjectCollection unitsDynColl = filter.getDynamicObjectCollection("measureunits");
            List<Long> ids = new ArrayList<>();
            for (DynamicObject dyn : unitsDynColl) {
                ids.add(dyn.getLong("id"));
            }
            QFilter funits =
                    new QFilter("entries.measureunit", "in", ids.toArray());
            filters.add(funits);
        }
        // 凭证的公共过滤条件
        Map<String, List<QFilter>> deFilterMap = filter.getCommFilters();
        // Common filters registered for gl_voucher are appended unchanged.
        if (deFilterMap.get("gl_voucher") != null) {
            filters.addAll(deFilterMap.get("gl_voucher"));
        }

        // Common assist filters are applied at entry level by prefixing each key with "entries.".
        filters.addAll(this.qpRpt.getComAssistFiltersForBill(key -> "entries." + key));
        return filters;
    }

    /**
     * Expands account ids to every account id sharing their master ids; a null or empty input
     * returns an empty set.
     */
    private HashSet<Long> acctMasterIDToID(HashSet<Long> ids) {
        HashSet<Long> masterIds = new HashSet<>();
        // Two queries: ids to master ids, then master ids back to all ids.
        if (ids != null && !ids.isEmpty()) {
            QFilter filter = new QFilter("id", "in", ids);
            DataSet masterSet =
                    QueryServiceHelper.queryDataSet(this.getClass().getName(), acctKey, "masterid", new QFilter[]{filter}, null);
            for (Row row : masterSet) {
                long masterId = row.getLong("masterid");
                masterIds.add(masterId);
            }
            // The result includes the input ids themselves, since they share their own masters.
            HashSet<Long> acctIds = new HashSet<>();
            QFilter mFilter =
                    new QFilter("masterid", "in", masterIds);
            DataSet accSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), acctKey, "id",
                    new QFilter[]{mFilter}, null);
            for (Row row : accSet) {
                long accId = row.getLong("id");
                acctIds.add(accId);
            }
            return acctIds;
        }
        // Here masterIds is still the empty set created above.
        return masterIds;
    }

    /**
     * 获取科目余额，及辅助核算维度的组合id
     * @param flexDynamicOrmVO
     * @return
     */
    private Tuple2<DataSet, DataSet> queryBalanceAndAssist(FlexDynamicOrmVO flexDynamicOrmVO) {
        // beginfor and beginqty are aliased endfor and endqty, so in the balance dataset those
        // columns hold opening amounts, not closing ones.
        String balanceSel = "account.number accountnumber, currency currencycolumn,measureunit, debitfor debitfor, " +
                "creditfor creditfor, debitlocal, creditlocal, beginfor endfor, beginlocal, endlocal, beginqty endqty, " +
                "assgrp assgrpid, comassist1 comassist1id, comassist2 comassist2id";
        TimerFactory.Timer timer = TimerFactory.getTimer(this.getClass());
        // Uses the custom-flex alias option so the assist value columns come back under the assist
        // field names used in assTypeSel.
        DataSet balanceDS = this.query(getParam(filterInfo), balanceSel, flexDynamicOrmVO,
                AssistBalanceQuery.CustomFlexProperty.ofNoneDetailAlia("assval"));
        timer.time("=====balance query");
        // Builds the grouping list "assgrpid" followed by the assist fields.
        StringBuilder builder = new StringBuilder("assgrpid");
        assTypeSel.forEach(asstype -> builder.append(",").append(asstype));
        String[] groupBy = builder.toString().split(",");
        // The distinct assist combinations per group id; the balance dataset is copied so it stays
        // available to the caller.
        DataSet assistDS = balanceDS.copy().groupBy(groupBy).finish();
        // The first entry is aliased to hg, for example ["assgrpid","f1"] becomes ["assgrpid
        // hg","f1"], which the join in querySubsiDiaryRight matches against assgrpid.
        groupBy[0] = "assgrpid hg";
        assistDS = assistDS.select(groupBy);
        return new Tuple2<>(balanceDS, assistDS);
    }

    /**
     * Loads reclassification vouchers relevant to the start period for all historical versions of
     * the selected account and converts them into negated balance adjustments.
     */
    private DataSet getPrePeriodReClassVch(Collection<AssistFilterEntry> assistFilterEntries) {
        String selector = "period, entries.account.number accountnumber, entries.account.dc dc, entries.currency currencycolumn, entries.measureunit measureunit," +
                " entries.debitori debitfor, entries.creditori creditfor, entries.debitlocal debitlocal, " +
                "entries.creditlocal creditlocal, entries.quantity qty, entries.assgrp assgrpid, entries.comassist1 comassist1id, entries.comassist2 comassist2id";
        // Reads the cloned field filterInfo, which preInit sets.
        long orgId = filterInfo.getLong("org");
        long bookTypeId = filterInfo.getLong("booktype");
        long accountMasterId = filterInfo.getDynamicObject("account1").getLong("masterid");
        long periodId = filterInfo.getLong(startPeriod);

        List<QFilter> filters = new ArrayList<>(8);
        // A specific currency is applied as an entry filter; the two mode values add none.
        String currencyVal = filterInfo.getString("currency");
        if (!"basecurrency".equals(currencyVal) && !"allcurrency".equals(currencyVal)) {
            filters.add(new QFilter("entries.currency", "=", Long.parseLong(currencyVal)));
        }
        // The same common assist filters as the detail query, so both sides match the same assist
        // values.
        filters.addAll(this.qpRpt.getComAssistFiltersForBill(key -> "entries." + key));
        FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_voucher", assistFilterEntries, OrmJoinType.FORCE_INNER, true);

        // The start period's end date is the upper bound for the account-version lookup.
        DynamicObject period = PeriodUtil.getPeriod(periodId, "enddate");
        Date date = period.getDate("enddate");
        Set<Long> accountIdSet = new HashSet<>(8);
        // Account versions from epoch time 0 up to that end date are collected by master id;
        // try-with-resources closes the dataset.
        try (DataSet dataSet = ((IAccountQueryService) BDGLServiceFactory.getService(IAccountQueryService.class)).queryHistoryAccount("id", Collections.singleton(orgId),
                filterInfo.getLong("accounttable"), new Date(0L), date, Collections.singletonList(new QFilter("masterid", "=", accountMasterId)))) {
            while (dataSet.hasNext()) {
                accountIdSet.add(dataSet.next().getLong("id"));
            }
        }

        // The final true argument is passed through to the voucher utility.
        DataSet reClassVchDs = VoucherUtils.getPrePeriodReClassVchByOrm(orgId, bookTypeId, accountIdSet,
                periodId, selector, filters, flexDynamicOrmVO, true);

        // Turns the raw voucher amounts into begin, end, current and year columns so the rows can
        // be unioned into the balance dataset.
        reClassVchDs = dealBeginAndEndAmount(reClassVchDs, periodId);

        return reClassVchDs;
    }

    /**
     * Negates reclassification amounts so they offset balances. A row in the start period gets
     * begin 0 and negated current amounts; a row in any other period gets negated net movement as
     * its begin amount and zero current amounts.
     */
    private DataSet dealBeginAndEndAmount(DataSet reClassVchDs, long periodId) {
        // curYear is compared against a value derived from each row's period id.
        long curYear = PeriodUtil.getYear(periodId);
        // endlocal is added before the debit and credit fields are updated, so it uses the
        // original amounts: debitlocal 100 and creditlocal 40 give endlocal -60 in either case,
        // and begin -60 for a row outside the start period. The year test computes (period/10000)
        // mod 10000 in integer arithmetic, for example 123456789 gives 12345 - 10000 = 2345. The
        // year quantities split by account direction dc.
        return reClassVchDs.addField("case when period == " + periodId + " then 0 else 0-(debitfor-creditfor) end", "beginfor")
                .addField("case when period == " + periodId + " then 0 else 0-(debitlocal-creditlocal) end", "beginlocal")
                .addField("case when period == " + periodId + " then 0 else 0-qty end", "beginqty")
                .addField("beginfor", "endfor").addField("0-(debitlocal-creditlocal)", "endlocal").addField("0-qty", "endqty")
                .addField("case when period/10000-period/100000000*10000 == " + curYear + " then 0-debitfor else 0 end", "yeardebitfor")
                .addField("case when period/10000-period/100000000*10000 == " + curYear + " then 0-creditfor else 0 end", "yearcreditfor")
                .addField("case when period/10000-period/100000000*10000 == " + curYear + " then 0-debitlocal else 0 end", "yeardebitlocal")
                .addField("case when period/10000-period/100000000*10000 == " + curYear + " then 0-creditlocal else 0 end", "yearcreditlocal")
                .addField("case when period/10000-period/100000000*10000 == " + curYear + " and dc == '1' then 0-qty else 0 end", "yeardebitqty")
                .addField("case when period/10000-period/100000000*10000 == " + curYear + " and dc == '-1' then 0-qty else 0 end", "yearcreditqty")
                .addField("case when dc == '1' then 0-qty else 0 end", "debitqty").addField("case when dc == '-1' then 0-qty else 0 end", "creditqty")
                .updateField("debitfor", "case when period == " + periodId + " then 0-debitfor else 0 end")
                .updateField("creditfor", "case when period == " + periodId + " then 0-creditfor else 0 end")
                .updateField("debitlocal", "case when period == " + periodId + " then 0-debitlocal else 0 end")
                .updateField("creditlocal", "case when period == " + periodId + " then 0-creditlocal else 0 end");
    }

    /**
     * 获取查询余额的参数
     *
     * @return
     */
    private static QueryParam getParam(FilterInfo filterInfo) {
        // Translates the filter's display flags into balance query options.
        QueryParam param = new QueryParam();
        param.setZeroAmtNoDisplay(filterInfo.getBoolean("nodisplayforzero"));
        param.setZeroBalNoDisplay(filterInfo.getBoolean("balancezero"));
        param.setSubstractPL(filterInfo.getBoolean("issubstractpl"));
        // The account version is taken at the end period.
        param.setAccountVersionPeriodId(filterInfo.getLong("endperiod"));

        // 科目过滤
        param.setAccountFilter(new QFilter("id", "in", filterInfo.getDynamicObject("account1").getLong("id")));
        // Only leaf account balances are returned, matching the leaf accounts used for vouchers.
        param.setOnlyLeafAcctBal(true);
        // A specific currency restricts the balances to that id; base-currency mode instead turns
        // off the amount filter.
        String currencyVal = filterInfo.getString("currency");
        if (!"basecurrency".equals(currencyVal) && !"allcurrency".equals(currencyVal)) {
            param.setCurrencyIds(new Long[]{Long.parseLong(filterInfo.getString("currency"))});
        } else if ("basecurrency".equals(currencyVal)) {
            param.setAddAmountFilter(false);
        }
        return param;
    }

    private void preInit(ReportQueryParam param, Object obj) {
        //提前把辅助项值放好
        //复刻一个FilterInfo，避免修改原FilterInfo
        FilterInfo customFilterInfo = param.getFilter().clone();
        // The flex items are cloned one by one, skipping nulls, so setting their values below does
        // not change the caller's filter.
        List<FilterItemInfo> clonedFilterItems = param.getFilter().getFlexFilterItems().stream()
                .filter(Objects::nonNull)
                .map(FilterItemInfo::clone).collect(Collectors.toList());
        customFilterInfo.setFlexFilterItems(clonedFilterItems);

        // Unless exporting everything, each assist item's value is set to the single id taken from
        // obj's property of the same name.
        if (!SubsiDiaryHelper.isExportAll(customFilterInfo)) {
            // toMap throws an IllegalStateException if two items share a property name.
            Map<String, FilterItemInfo> collect = clonedFilterItems
                    .stream().collect(Collectors.toMap(FilterItemInfo::getPropName, filterItemInfo -> filterItemInfo));
            for (FilterItemInfo itemInfo : param.getFilter().getFlexFilterItems()) {
                String assType = itemInfo.getPropName();
                // Assist types absent from obj keep their original filter value.
                if (((DynamicObject) obj).containsProperty(assType)) {
                    DynamicObject valueDyn = ((DynamicObject) obj).getDynamicObject(assType);
                    Set<Object> assistValue = new HashSet<>(1);
                    assistValue.add(valueDyn.get("id"));
                    collect.get(assType).setValue(assistValue);
                }
            }
        }
        // The remaining filter parts are shared by reference with the original filter, not cloned.
        customFilterInfo.setCommFilter(param.getFilter().getCommFilter());
        customFilterInfo.setFastFilter(param.getFilter().getFastFilter());
        customFilterInfo.setQFilters(param.getFilter().getQFilters());
        customFilterInfo.setOtherEntryFilter(param.getFilter().getOtherEntryFilter());
        customFilterInfo.setTableHeadFilterItems(param.getFilter().getTableHeadFilterItems());
        // From here on this.filterInfo is the clone; helpers that read the field see the fixed
        // assist values.
        this.filterInfo = customFilterInfo;

        // The book's base currency feeds every isBaseCur expression.
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(filterInfo.getLong("org"), filterInfo.getLong("booktype"));
        currLocal = book.getBaseCurrencyId();
        // The account name column depends on an org-level system parameter and is used by
        // addAccountFields.
        this.accountNameField = GLUtil.getAcctNameBySysParam(filterInfo.getLong("org"));
        // Loaded once and reused by addPeriodField through copies.
        queryPeriod = queryPeriod(filterInfo);
        isExport = SubsiDiaryHelper.isExport(filterInfo);

        //collect assType
        for (FilterItemInfo itemInfo : filterInfo.getFlexFilterItems()) {
            // Appended in flex item order, which fixes the column order added by addAssType.
            String key = itemInfo.getPropName();
            assTypeSel.add(key);
        }
    }

    /**
     * Reads every assgrpid from a copy of the balances, keeping duplicates, so the caller's
     * dataset remains usable.
     */
    private List<Long> collectHgIdSet(DataSet balanceDS) {
        List<Long> hgLists = new ArrayList<>(16);

        balanceDS.copy().forEachRemaining(row -> {
            hgLists.add(row.getLong("assgrpid"));
        });
        return hgLists;
    }

    private DataSet addAccountFields(DataSet queryVoucher) {
        // All versions of the selected account (same master) are looked up, so entries on any
        // version get a number, name and direction.
        Long acctMasterid = (Long) this.filterInfo.getDynamicObject("account1").get("masterid");
        QFilter[] filters = {new QFilter("masterid", "=", acctMasterid)};
        // accountNameField chooses which account column is returned as accountname.
        DataSet acctNameNumberDs = QueryServiceHelper.queryDataSet(this.getClass() + ".acctQueryWithPeriodF", acctKey, "id, number, dc," + accountNameField, filters, null);
        // Joins accountid to the account id and adds number as accountnumber, the name as
        // accountname, and dc.
        return queryVoucher.join(acctNameNumberDs).on("accountid", "id")
                .select(GLUtil.getDataSetCols(queryVoucher).toArray(new String[0]),
                        new String[]{"number accountnumber", accountNameField + " accountname", "dc"}).finish();
    }

    private DataSet addVchTypeField(DataSet vchDS) {
        // Loads every voucher type with the always-true filter "1=1" so vouchers can be matched by
        // type id.
        DataSet vchTypeDS = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#vchTypeName",
                VoucherTypeSchema.INSTANCE.entity, "id, name, number", new QFilter[]{QFilter.of("1=1")}, null);
        // The left join keeps vouchers whose type is missing; they get null typename and
        // typenumber.
        return vchDS.leftJoin(vchTypeDS).on("vouchertype", "id")
                .select(GLUtil.getDataSetCols(vchDS).toArray(new String[0]), new String[]{"name typename", "number typenumber"}).finish();
    }

    private DataSet addPeriodField(DataSet vchDs) {
        // The left join adds enddate and periodyear by period id; copy() keeps queryPeriod usable
        // for later calls.
        return vchDs.leftJoin(queryPeriod.copy()).on("period", "period")
                .select(GLUtil.getDataSetCols(vchDs).toArray(new String[0]), new String[]{"enddate", "periodyear"}).finish();
    }

    /**
     *
     * @param queryParam QueryParam参数
     * @param balanceSelect 余额查询字段
     * @param flexDynamicOrmVO 动态orm返回的查询集合
     * @param assistBDSelect 辅助核算查询字段
     * @return
     */
    public DataSet query(QueryParam queryParam, String balanceSelect, FlexDynamicOrmVO flexDynamicOrmVO, String... assistBDSelect) {
        // Balances are read for the filter org and its child orgs.
        long orgId = filterInfo.getLong("org");
        // The child org set is extended in place with the org itself.
        Set<Long> childOrgId = SubsiDiaryHelper.getChildOrgId(filterInfo);
        childOrgId.add(orgId);

        long bookTypeId = filterInfo.getLong("booktype");
        // A zero book type falls back to the default book's type for the org; if there is no
        // default book it stays 0.
        if (bookTypeId == 0L) {
            // 获取该业务组织的账簿默认账簿类型
            AccountBookInfo defaultBook = AccSysUtil.getDefaultBookFromAccSys((Long) filterInfo.getDynamicObject("org").getPkValue());
            if (defaultBook != null) {
                bookTypeId = defaultBook.getBookTypeId();
            }
        }
        // The balance entity type comes from the flex ORM so the assist joins resolve.
        queryParam.setBalEntityType(flexDynamicOrmVO.getMainEntityType());
        // Existing custom filters are kept, and the flex and common assist filters are appended.
        List<QFilter> customF = queryParam.getCustomFilter();
        if (customF == null) {
            customF = new ArrayList<>(4);
        }
        customF.addAll(flexDynamicOrmVO.getFilters());
        customF.addAll(this.qpRpt.getComAssistFiltersForBal());
        queryParam.setCustomFilter(customF);
        // Flex select fields are appended only when assistBDSelect is given.
        if (assistBDSelect.length > 0) {
            balanceSelect = balanceSelect + "," + String.join(",", flexDynamicOrmVO.getSelectFields());
        }
        // The period range runs from the start period to the end period of the cloned filter.
        return BalanceQueryExecutor.getInstance().getBalance(balanceSelect,
                childOrgId.toArray(new Long[0]), bookTypeId, filterInfo.getLong("accounttable"),
                filterInfo.getLong(startPeriod), filterInfo.getLong(endPeriod), queryParam);
    }

    /**
     * 查询结转凭证内容
     */
    private DataSet queryCarryOverVch(FilterInfo filterInfo, Collection<AssistFilterEntry> assistFilterEntries) {
        // Returns carry-over voucher entries for the selected account, or null when there is
        // nothing to carry over.
        long orgId = filterInfo.getLong("org");
        long bookTypeId = filterInfo.getLong("booktype");
        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        long accountTableId = filterInfo.getLong("accounttable");
        long endPeriodId = filterInfo.getLong(endPeriod);
        // account + "1" is the "account1" key, the single selected account.
        DynamicObject selectAccount = filterInfo.getDynamicObject(account + "1");
        long accountId = selectAccount.getLong("id");
        // Loaded from cache with its validity dates and check item entries, which drive the
        // version comparison and the flex field lookup below.
        DynamicObject accountDyn = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview",
                "masterid," + "accheck," + "startdate," + "enddate," + "isleaf" + ","
                        + "checkitementry.asstactitem," + "checkitementry.asstactitem.flexfield,"
                        + "checkitementry.isdetail," + "checkitementry.enaccheck");
        long accountMId = accountDyn.getLong("masterid");
        Date startDate = accountDyn.getDate("startdate");
        Date endDate = accountDyn.getDate("enddate");
        // 科目生效日期为1900-01-01时不查询结转凭证
        if ("1900-01-01".equals(DateUtils.formatString(startDate, "yyyy-MM-dd"))) {
            // An account whose start date equals the fixed sentinel checked here has no earlier
            // version, so nothing is carried over.
            return null;
        }
        IReciprocalService reciprocalService = (IReciprocalService) GLServiceFactory.getService(IReciprocalService.class);
        // Segment parameters for the account master up to the end period.
        List<AcccuSegParam> acccuQueryParams = reciprocalService.getAcccuQueryParams(orgId, accountTableId, Collections.singleton(accountMId), endPeriodId);
        // Only init-state records marked isendinit = "1" for this org, book type and account table
        // count.
        List<QFilter> customFilters = new ArrayList<>(8);
        customFilters.add(new QFilter("org", "=", orgId));
        customFilters.add(new QFilter("booktype", "=", bookTypeId));
        customFilters.add(new QFilter("accounttable", "=", accountTableId));
        customFilters.add(new QFilter("isendinit", "=", "1"));
        try (DataSet endInitStateDt = reciprocalService.queryReciInitState(this.getClass().getName(), acccuQueryParams,
                customFilters, "endinitperiod", null)) {
            // Without an end-init record there is no carry-over.
            if (!endInitStateDt.hasNext()) {
                return null;
            }
            // Only the first record's endinitperiod is used.
            long endInitPeriodId = endInitStateDt.next().getLong("endinitperiod");
            Set<Long> newAddAssistIds = new HashSet<>(8);


            // 比较当前版本科目与上一版本科目，取新增的辅助核算
            Collection<ReciprocalAccountVo> reciprocalAccountVos = reciprocalService.queryAccountVersionInfos(orgId, accountTableId,
                    0L, Collections.singleton(accountMId));
            // Keeps the versions that belong to this master.
            Set<ReciprocalAccountVo> accountVos = reciprocalAccountVos.stream().filter(x -> x.getMasterId().equals(accountMId)).collect(Collectors.toSet());

            // The current version is the one whose date interval equals the account's start and
            // end dates.
            Optional<ReciprocalAccountVo> currentAccount = accountVos.stream().filter(x -> ((Date) x.getDateInterval().item1).compareTo(startDate) == 0 && ((Date) x.getDateInterval().item2).compareTo(endDate) == 0).findFirst();

            // The previous version is the one whose interval ends exactly at the current start
            // date; it is searched across all returned versions.
            Optional<ReciprocalAccountVo> preAccount = reciprocalAccountVos.stream().filter(x -> ((Date) x.getDateInterval().item2).compareTo(startDate) == 0).findFirst();

            // The assists added in the current version are those not in the previous one;
            // removeAll changes the current version's assist set in place.
            if (currentAccount.isPresent() && preAccount.isPresent()) {
                currentAccount.get().getAssists().removeAll(preAccount.get().getAssists());
                if (!currentAccount.get().getAssists().isEmpty()) {
                    newAddAssistIds = currentAccount.get().getAssists();
                }
            }
            // Check-item flex fields of the account, mapped to entry ids and then narrowed to the
            // current flex fields.
            Set<String> flexfields = new HashSet<>(8);
            flexfields.addAll(BalanceCarryOverUtils.getAccheckFlexFields(Collections.singleton(accountDyn)));
            Map<String, String> flexfield2entryId = BalanceCarryOverUtils.flexFieldToEntryId(flexfields);
            Set<String> currFlexfields = BalanceCarryOverUtils.getAccheckFlexFields(Collections.singleton(accountDyn));
            // Each current flex field maps to its entry id, or to null if it had none.
            Map<String, String> currFlexfield2entryId = new HashMap<>(8);
            for (String currFlexfield : currFlexfields) {
                currFlexfield2entryId.put(currFlexfield, flexfield2entryId.get(currFlexfield));
            }
            // Tree-type assists among the account's check items also call for carry-over.
            List<String> treeAssists = BalanceCarryOverUtils.getTreeAssists(currFlexfield2entryId);
            // 没有结转数据
            if (treeAssists.isEmpty() && newAddAssistIds.isEmpty()) {
                // With neither tree assists nor newly added assists there is no carry-over data.
                return null;
            }
            // The assist filter entries limit the carry-over to the same assist combination as the
            // rest of the report.
            DataSet vchEntryDataSet = ReciprocalInitUtils.queryCarryOverVch(accountBookInfo, accountDyn, new ArrayList<>(assistFilterEntries), endInitPeriodId, null, flexfield2entryId, treeAssists);
            // The full dataset is printed to the log only when debug tracing is enabled.
            if (DebugTrace.enable()) {
                logger.info("======ACAccountCheckRightQueryRptOld_CarryOver_vchEntryDataSet:{}", DataSetHelper.printDataSet(vchEntryDataSet));
            }
            return vchEntryDataSet;
        }
    }

    /**
     * 是否是导出操作
     */
    public boolean isExport() {
        // Reflects the value preInit set; false before the first query.
        return isExport;
    }

    /**
     * The row count from the last queryVoucher call, measured before truncation.
     */
    public int getDetailSize() {
        return detailSize;
    }

    /**
     * Called by queryVoucher on every query.
     */
    public void setDetailSize(int detailSize) {
        this.detailSize = detailSize;
    }
}
