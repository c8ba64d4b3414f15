/*
 * Builds the rows of an account summary report from posted vouchers (bill status B or C) for one
 * organisation, book type and period range. queryVoucher runs first: it stores the filter's
 * currency mode, level settings and base currency in fields, and fetches entry amounts in batches
 * of voucher ids joined to account names. query then either sums per account and currency or, for
 * all currencies, per account, foreign currency and local currency. It rolls child amounts up to
 * parent levels, filters by leaf flag or level, remaps accounts to their latest version and
 * appends per-currency total rows. getColumns reads the currency field, so it depends on query
 * having run first; queryVoucher also puts voucher count, bill number range and attachment count
 * into a per-user distributed cache.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.DataSetHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.interfaces.service.voucher.IVoucherQueryService;
import kd.fi.gl.util.GLUtil;

/**
 * 科目汇总表
 */
public class VoucherSummaryQueryRpt extends AbstractReportListDataPlugin {

    private static final Log LOG = LogFactory.getLog(VoucherSummaryQueryRpt.class);
    /**
     * Filter value "allcurrency", "basecurrency" or a currency id as text; set by queryVoucher and
     * read by query, mergeSameAccount, gainSuperAccountHelper and getColumns to choose columns and
     * grouping keys.
     */
    private String currency;
    /**
     * Base currency id as text, filled only in base or all-currency mode; in the all-currency
     * branch it becomes a literal field expression for curlocal.
     */
    private String baseCurrency;
    /**
     * Deepest level of the account table; gainSuperAccountHelper starts rolling up from this
     * level.
     */
    private int maxAccountLevel;
    /**
     * Deepest level shown when leaf-only display is off, e.g. 2 keeps levels 1 and 2.
     */
    private int accountLevel;
    private boolean isleaf;
    // 统计字段
    private static final String DEBIT = "debit";
    private static final String CREDIT = "credit";
    private static final String DEBIT_FOR = "debitfor";
    private static final String CREDIT_FOR = "creditfor";
    private static final String DEBIT_LOCAL = "debitlocal";
    private static final String CREDIT_LOCAL = "creditlocal";

    /**
     * Foreign currency column name; in single and base mode it carries whichever currency the
     * amounts are in.
     */
    private static final String CURRENCY_FOR = "currencyid";
    private static final String CURRENCY_LOCAL = "curlocal";

    /**
     * All account versions of the chosen account table, loaded in queryVoucher and joined by
     * account id to attach name, number, parent, level and leaf flag.
     */
    private DataSet accountNameDataSet;

    /**
     * These caption builders load localised column titles by resource key; getColumns uses them
     * for the added amount columns.
     */
    private static LocaleString getdebitforAmt() {
        return new LocaleString(ResManager.loadKDString("借方原币", "VoucherSummaryQueryRpt_0",
                "fi-gl-report", new Object[0]));
    }

    private static LocaleString getcreditforAmt() {
        return new LocaleString(ResManager.loadKDString("贷方原币", "VoucherSummaryQueryRpt_1",
                "fi-gl-report", new Object[0]));
    }

    private static LocaleString getdebitlocalAmt() {
        return new LocaleString(ResManager.loadKDString("借方本位币", "VoucherSummaryQueryRpt_2",
                "fi-gl-report", new Object[0]));
    }

    private static LocaleString getcreditlocalAmt() {
        return new LocaleString(ResManager.loadKDString("贷方本位币", "VoucherSummaryQueryRpt_3",
                "fi-gl-report", new Object[0]));
    }

    private static LocaleString getdebitAmt() {
        return new LocaleString(ResManager.loadKDString("借方发生额", "VoucherSummaryQueryRpt_4",
                "fi-gl-report", new Object[0]));
    }

    private static LocaleString getcreditAmt() {
        return new LocaleString(ResManager.loadKDString("贷方发生额", "VoucherSummaryQueryRpt_5",
                "fi-gl-report", new Object[0]));
    }

    @Override
    public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
        // 1、查找出来所有发生额所在结构
        DataSet voucherDataset = queryVoucher(param);
        // 1、单币种，需要做会计科目聚合
        if (!currency.equals("allcurrency")) {

            // Collapses entry rows to one row per account and currency; the group output order
            // (keys, then debit and credit) matches the column order totalDataset produces, so the
            // later union lines up.
            voucherDataset = voucherDataset.select("number,name,accnumber,parentid,level,isleaf,debit,credit,currencyid")
                .groupBy(new String[]{"number", "name", "accnumber", "parentid", "level", "currencyid", "isleaf"}).sum("debit")
                .sum("credit").finish();
            // 2、复制一份用于聚合
            DataSet sumVoucher = voucherDataset.copy();
            // 3、获取合计值，合计要走所有过滤过后的会计科目
            DataSet totalDataset = totalDataset(voucherDataset, DEBIT, CREDIT, CURRENCY_FOR);
            // 4、下级科目发生额向上聚合到上级科目
            sumVoucher = gainSuperAccountHelper(sumVoucher, getAccountSet(param), maxAccountLevel);
            // 5、根据显示末级科目，对结果进行过滤
            if (isleaf) {
                // 按科目编码排序后过滤出末级科目
                sumVoucher = sumVoucher.orderBy(new String[]{"accnumber"});
                // Leaf-only mode drops every rolled-up parent row and keeps accounts flagged as
                // leaves.
                sumVoucher = sumVoucher.filter("isleaf = true");
            } else {
                sumVoucher = sumVoucher.filter("level <= " + accountLevel);
            }
            // Replaces account attributes with their latest version when the period range spans
            // more than one period.
            sumVoucher = mergeSameAccount(sumVoucher, param);
            // 6、merge合计和会计科目所在记录
            DataSet dataset = sumVoucher.addField("0", "rowtype").union(totalDataset.addField("1", "rowtype"));
            return dataset.orderBy(new String[]{"rowtype", "accnumber"});
        } else {
            // 1、计算合计数
            DataSet totalDataset = totalDataset(voucherDataset, DEBIT_LOCAL, CREDIT_LOCAL, CURRENCY_LOCAL);
            // Totals here are summed per local currency only; foreign amounts are zero and
            // currencyid gets a fixed literal so the row has every column the union needs.
            totalDataset = totalDataset.addField("0L", DEBIT_FOR).addField("0L", CREDIT_FOR)
                .addField(99999 + "L", CURRENCY_FOR);

            // 2、按照币种 会计科目求出原币、本位币借贷发生额
            DataSet accAndCurTotal = voucherDataset.select("number,name,accnumber,parentid,level,isleaf,currencyid,debitfor,debitlocal,creditfor,creditlocal,curlocal")
                .groupBy(new String[]{"number", "name", "accnumber", "parentid", "level",
                    "isleaf", CURRENCY_FOR, CURRENCY_LOCAL}).sum(DEBIT_LOCAL).sum(CREDIT_LOCAL).sum(DEBIT_FOR)
                .sum(CREDIT_FOR).finish();
            // 3、复制一份用于聚合
            DataSet accAndCurTotalCopy = accAndCurTotal.copy();
            // 4、下级科目发生额向上聚合到上级科目
            DataSet accAndCurTotalUp = gainSuperAccountHelper(accAndCurTotalCopy, getAccountSet(param), maxAccountLevel);
            // Account remapping happens after the roll-up, on the rolled-up rows.
            accAndCurTotalUp = mergeSameAccount(accAndCurTotalUp, param);
            // 5、按科目汇总本位币发生额，不区分币种
            DataSet accTotalDataset = accAndCurTotalUp.select("number,name,accnumber,parentid,level,isleaf,debitlocal,"
                + "creditlocal").groupBy(new String[]{"number", "name", "accnumber", "parentid",
                "level", "isleaf"}).sum(DEBIT_LOCAL).sum(CREDIT_LOCAL).finish();
            // 6、由于要和原币本位币合并，需要添加默认字段
            accTotalDataset = accTotalDataset.addField("0L", DEBIT_FOR).addField("0L", CREDIT_FOR)
                .addField("0L", CURRENCY_FOR).addField(baseCurrency, CURRENCY_LOCAL);

            // realignColumn puts all three sets into the same twelve-column order, since union
            // pairs columns by position.
            accAndCurTotalUp = realignColumn(accAndCurTotalUp).addField("0", "rowtype")
                .union(realignColumn(accTotalDataset).addField("0", "rowtype"))
                .union(realignColumn(totalDataset).addField("1", "rowtype"));
            // 7、根据显示末级科目，对结果进行过滤
            String filterStr = isleaf ? "isleaf = true" : "level <= " + accountLevel;
            accAndCurTotalUp = accAndCurTotalUp.filter(filterStr);
            return accAndCurTotalUp.orderBy(new String[]{"rowtype", "accnumber", CURRENCY_FOR});
        }
    }

    /**
     * 针对起始期间不相同的情况下，需要将科目名称、科目编码、上级科目等更新为最新值
     *
     * @param mergeDataSet 当前预览数据
     */
    protected DataSet mergeSameAccount(DataSet mergeDataSet, ReportQueryParam param) {
        // Remaps account rows to the account version valid at the end period's end date, then sums
        // rows that now point to the same account.
        FilterInfo filter = param.getFilter();
        // 起始期间相同时不处理
        if (Objects.equals(filter.getLong("startperiod"), filter.getLong("endperiod"))) {
            return mergeDataSet;
        }
        List<String> mergeCols = getMergeNameCols(mergeDataSet);
        List<String> colList = GLUtil.getDataSetCols(mergeDataSet);
        // Organisation parameter chooses full name or short name as the name column; a missing
        // value counts as false.
        Boolean showAccountFullName = (Boolean) Optional.ofNullable(GLUtil.getSystemParam("showfullname",
            filter.getLong("org"))).orElse(false);
        String acctNameField = showAccountFullName ? "fullname" : "name";
        Long accountTableId = filter.getLong("accounttable");
        QFilter accountTableFilter = new QFilter("accounttable", "=", accountTableId);
        // Account versions are looked up as of this end date, taken from the end period object in
        // the filter.
        Date endDate = ((DynamicObject) filter.getValue("endperiod")).getDate("enddate");
        accountTableFilter.and(new QFilter("startdate", "<", endDate));
        accountTableFilter.and(new QFilter("enddate", ">=", endDate));
        IAccountQueryFacadeService accFacadeService = BDGLServiceFactory.getService(IAccountQueryFacadeService.class);
        // Left join on account number keeps rows with no matching version; their m-prefixed
        // columns are null and getMergeNameCols falls back to the original values.
        DataSet lastVersionAccountDataSet = accFacadeService.query(String.format("masterid,id,%s name,number accnumber,parent parentid,level,isleaf,startdate,enddate",
            acctNameField), Collections.singletonList(filter.getLong("org")), filter.getLong("accounttable"), endDate, null);
        // 关联获取最新的科目名称等信息
        mergeDataSet = mergeDataSet.join(lastVersionAccountDataSet, JoinType.LEFT)
            .on("accnumber", "accnumber")
            .select(colList.toArray(new String[0]), new String[]{"id mnumber", "name mname", "accnumber maccnumber", "parentid mparentid", "level mlevel", "isleaf misleaf"}).finish()
            .select(mergeCols.toArray(new String[0]));
        // 不同会计科目名称需要重新聚合
        if (!currency.equals("allcurrency")) {
            // Several old versions can map to one latest id; e.g. two rows for accnumber 1001 with
            // ids 11 and 12 both take id 13 and are summed into one row per currency.
            mergeDataSet = mergeDataSet.groupBy(new String[]{"parentid", CURRENCY_FOR, "accnumber", "name", "level", "isleaf", "number"})
                .sum(DEBIT).sum(CREDIT).finish().select(colList.toArray(new String[0]));
        } else {
            // All-currency grouping also keeps local currency, so foreign and local sums stay
            // separate per currency pair.
            mergeDataSet = mergeDataSet.groupBy(new String[]{"parentid", CURRENCY_FOR, "accnumber", "name", "level", "isleaf", "number",
                    CURRENCY_LOCAL})
                .sum(DEBIT_LOCAL).sum(CREDIT_LOCAL).sum(DEBIT_FOR).sum(CREDIT_FOR).finish().select(colList.toArray(new String[0]));
        }
        return mergeDataSet;
    }

    /**
     * 关联到最新科目的字段取最新值，否则取原查询到的值
     */
    private List<String> getMergeNameCols(DataSet ds) {
        // Builds one select expression per column of the input, keeping the input order so the
        // result can be unioned with other sets.
        RowMeta rowMeta = ds.getRowMeta();
        Field[] fields = rowMeta.getFields();
        List<String> list = new ArrayList<>(fields.length);
        List<String> mlist = Arrays.asList(new String[]{"parentid", "accnumber", "name", "level", "isleaf", "number"});
        for (Field field : fields) {
            String fieldName = field.getName();
            if (mlist.contains(fieldName)) {
                // E.g. for name: "case when mname is null then name else mname end as name", so a
                // matched latest version wins over the original value.
                list.add("case when m" + fieldName + " is null then " + fieldName + " else m" + fieldName + " end as " + fieldName);
            } else {
                list.add(fieldName);
            }
        }
        return list;
    }

    /**
     * Fetches entry-level amounts for the report and also sets the fields that query,
     * mergeSameAccount and getColumns depend on, so it must run before them.
     */
    public DataSet queryVoucher(ReportQueryParam param) {
        long tick = System.currentTimeMillis();
        FilterInfo filterInfo = param.getFilter();
        long orgid = filterInfo.getLong("org");
        // maxlevel of the chosen account table sets the depth of the later roll-up.
        maxAccountLevel = BusinessDataServiceHelper.loadSingle(filterInfo.getLong("accounttable"),
            "bd_accounttable").getInt("maxlevel");
        accountLevel = filterInfo.getInt("accountlevel");
        isleaf = filterInfo.getBoolean("showleafaccount");
        currency = (String) filterInfo.getValue("currency");
        QFilter org = new QFilter("org", "=", orgid);
        QFilter booktype = new QFilter("booktype", "=", ((DynamicObject) filterInfo.getValue("booktype")).get("id"));
        long startPeriodId = (Long) ((DynamicObject) filterInfo.getValue("startperiod")).getPkValue();
        QFilter starttime = new QFilter("period", ">=", startPeriodId);
        long endPeriodId = (Long) ((DynamicObject) filterInfo.getValue("endperiod")).getPkValue();
        QFilter endtime = new QFilter("period", "<=", endPeriodId);
        // Only vouchers with bill status B or C are included.
        QFilter vouchBillstatus = new QFilter("billstatus", "in", new Object[]{'B', 'C'});
        // Base currency of the account book for this organisation and book type is needed in both
        // base and all-currency mode.
        if (currency.equals("basecurrency") || currency.equals("allcurrency")) {
            long bookType = filterInfo.getLong("booktype");
            long baseCurrency = getBaseCurrency(orgid,bookType);
            this.baseCurrency = String.valueOf(baseCurrency);
        }
        // This local shadows the field, hence the explicit this.currency reads below.
        QFilter currency = null;
        // In single-currency mode the filter value is parsed as a currency id, so it must be
        // numeric text.
        if (!this.currency.equals("allcurrency") && !this.currency.equals("basecurrency")) {
            currency = new QFilter("entries.currency", "=", Long.valueOf(this.currency));
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(org);
        filters.add(booktype);
        filters.add(starttime);
        filters.add(endtime);
        filters.add(vouchBillstatus);
        // 添加凭证过滤条件
        QFilter voufilter = filterInfo.getCommFilter("gl_voucher");
        if (voufilter != null) {
            filters.add(voufilter);
        }
        // Default select takes original-currency amounts and the entry currency.
        String select = "entries.account.id number,entries.debitori debit,entries.creditori credit,entries.currency currencyid";
        if (filterInfo.getValue("currency").equals("basecurrency")) {
            // Base mode takes local amounts and labels them with the voucher's local currency.
            select = "entries.account.id number,entries.debitlocal debit,entries.creditlocal credit,localcur currencyid";
        } else if (filterInfo.getValue("currency").equals("allcurrency")) {
            // All-currency mode keeps both original and local amounts plus both currency ids.
            select =
                "entries.account.id number,entries.debitori debitfor,entries.debitlocal debitlocal,entries.creditori creditfor,entries.creditlocal creditlocal,entries.currency currencyid,localcur curlocal";
        } else {
            // 单币种时添加币别条件
            filters.add(currency);
        }
        if (DebugTrace.enable()) {
            LOG.info("report query filter as: " + StringUtils.join(new List[]{filters}));
        }
        DataSetBuilder builder = null;
        // 先取凭证ID，再按批次查询分录数据
        // 获取合计的附件数、凭证数，及流水号范围
        try (DataSet summaryDataSet = VoucherQueryUtils.queryDataSet("id,attachment,billno", filters.toArray(new QFilter[0]),
            "", -1).distinct()) {
            int attachmentCount = 0;
            int voucherIdCount = 0;
            // Collects up to 2000 voucher ids; each full batch is queried and appended to the
            // builder, then cleared.
            Set<Long> voucherIdSet = new HashSet<>(8);
            // An empty min marks that no bill number has been seen yet.
            String min = "";
            String max = "";
            // Entry queries also return id, attachment and bill number ahead of the amount
            // columns.
            select = "id,attachment,billno," + select;
            String finalSelect = select;
            IVoucherQueryService voucherQueryService = GLServiceFactory.getService(IVoucherQueryService.class);
            // Sharding hints restrict the voucher table to this organisation and period range for
            // the batch queries.
            HintCondition orgHint = new HintCondition("forgid", FilterType.eq, orgid);
            HintCondition startPeriodHint = new HintCondition("fperiodid", FilterType.ge, startPeriodId);
            HintCondition endPeriodHint = new HintCondition("fperiodid", FilterType.le, endPeriodId);
            ShardingHintContext shardingHintContext =
                ShardingHintContext.createAndSet("t_gl_voucher",
                    new HintCondition[]{orgHint, startPeriodHint, endPeriodHint});
            for (Row row : summaryDataSet) {
                attachmentCount += row.getInteger("attachment");
                ++voucherIdCount;
                voucherIdSet.add(row.getLong("id"));
                String billno = row.getString("billno");
                if (min.equals("")) {
                    min = billno;
                    max = billno;
                } else if (billno.compareTo(min) < 0) {
                    min = billno;
                } else if (billno.compareTo(max) > 0) {
                    max = billno;
                }
                if (voucherIdSet.size() == 2000) {
                    DataSet tempDataSet =
                        voucherQueryService.queryByIds(voucherIdSet, filters.toArray(new QFilter[0]),
                            finalSelect, "", shardingHintContext);
                    builder = DataSetHelper.appendRowsToBuilder(builder, tempDataSet);
                    voucherIdSet.clear();
                }
            }
            // Queries the ids left over after the last full batch of 2000.
            DataSet tempDataSet =
                voucherQueryService.queryByIds(voucherIdSet, filters.toArray(new QFilter[0]), finalSelect,
                    "", shardingHintContext);
            builder = DataSetHelper.appendRowsToBuilder(builder, tempDataSet);
            // Keys end with the current user id; with no vouchers the range is stored as " ~ ".
            String id = RequestContext.get().getUserId();
            new DistributeCache(CacheModule.report).put(String.format("%s_%s",
                "VoucherSummaryQueryRpt_count", id), String.valueOf(voucherIdCount));
            new DistributeCache(CacheModule.report).put(String.format("%s_%s",
                "VoucherSummaryQueryRpt_showBillno", id), min + " ~ " + max);
            new DistributeCache(CacheModule.report).put(String.format("%s_%s",
                "VoucherSummaryQueryRpt_attachNum", id), String.valueOf(attachmentCount));
        }
        LOG.info("queryVoucherCost:queryDataSet:{}ms", (System.currentTimeMillis() - tick));
        // Same full-name switch as in mergeSameAccount, read from the organisation's parameter.
        Boolean showAccountFullName = (Boolean) Optional.ofNullable(GLUtil.getSystemParam("showfullname",
            orgid)).orElse(false);
        String acctNameField = showAccountFullName ? "fullname" : "name";
        Long accountTableId = filterInfo.getLong("accounttable");
        QFilter accountidFilter = new QFilter("accounttable.id", "=", accountTableId);
        // Loads every account version of the table, without a date limit, for the name join below.
        accountNameDataSet =
            QueryServiceHelper.queryDataSet(this.getClass().getName() + ".account", "bd_accountview",
                String.format("masterid,id,%s name,number accnumber,parent parentid,level,isleaf",
                    acctNameField), new QFilter[]{accountidFilter}, null);
        DataSet dataSet = builder.build();
        // Left join by account id (entry column "number") keeps entries whose account has no
        // match; the copy leaves accountNameDataSet itself unread.
        dataSet =
            dataSet.join(accountNameDataSet.copy(), JoinType.LEFT).on("number", "id")
                .select(ReportUtils.getDataSetCols(dataSet).toArray(new String[0]),
                    new String[]{"name", "accnumber", "parentid", "level", "isleaf"}).finish();
        return dataSet;
    }

    /**
     * Returns the twelve all-currency columns in a fixed order; the input must already have every
     * one of them.
     */
    public DataSet realignColumn(DataSet dataset) {
        List<String> list = new ArrayList<String>();
        list.add("number");
        list.add("name");
        list.add("accnumber");
        list.add("parentid");
        list.add("level");
        list.add("isleaf");
        list.add(CURRENCY_FOR);
        list.add(CURRENCY_LOCAL);
        list.add(DEBIT_FOR);
        list.add(DEBIT_LOCAL);
        list.add(CREDIT_FOR);
        list.add(CREDIT_LOCAL);
        dataset = dataset.select(list.toArray(new String[0]));
        return dataset;
    }

    /*
     * 按币种计算合计值
     */
    public DataSet totalDataset(DataSet dataset, String debit, String credit, String cur) {

        // One total row per currency: debit and credit are summed by the given currency column,
        // then constant account fields are added.
        DataSet set = dataset.select(new String[]{debit, credit, cur}).groupBy(new String[]{cur})
            .sum(debit).sum(credit).finish();
        // Totals get id 0, the localised total caption, accnumber '99999', parent 0, level 1 and
        // leaf true, so level and leaf filters keep them.
        DataSet totalDataset = set.addField("0L", "number")
            .addField(String.format("'%s'", ResManager.loadKDString("合计", "VoucherSummaryQueryRpt_6",
                    "fi-gl-report", new Object[0])), "name")
            .addField("'99999'", "accnumber").addField("0L", "parentid").addField("1", "level")
            .addField("true", "isleaf");
        // Column order matches the grouped account rows in query, since union pairs columns by
        // position.
        List<String> list = new ArrayList<String>();
        list.add("number");
        list.add("name");
        list.add("accnumber");
        list.add("parentid");
        list.add("level");
        list.add(cur);
        list.add("isleaf");
        list.add(debit);
        list.add(credit);
        totalDataset = totalDataset.select((String[])list.toArray(new String[0]));
        return totalDataset;
    }

    /**
     * Reads the base currency from the account book of this organisation and book type; a matching
     * book is needed, as the result is read directly.
     */
    public long getBaseCurrency(long org, long bookType) {
        QFilter orgFilter = new QFilter("org", "=", org);
        QFilter bookTypeFilter = new QFilter("bookstype", "=", bookType);
        DynamicObject baseCurrency =
            QueryServiceHelper
                .queryOne("gl_accountbook", "basecurrency", new QFilter[]{orgFilter, bookTypeFilter});
        return baseCurrency.getLong("basecurrency");
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Columns at index 2 and 3 are taken as the foreign and local currency columns; this
        // relies on currency having been set by an earlier query run.
        ReportColumn currencyColumn = (ReportColumn)columns.get(2);
        ReportColumn currencyLocalColumn = (ReportColumn)columns.get(3);
        // All-currency mode shows the currency column and adds four amount columns: foreign and
        // local debit, then foreign and local credit.
        if (currency.equals("allcurrency")) {
            currencyColumn.setHide(false);
            currencyLocalColumn.setHide(true);
            columns.add(createColumn(getdebitforAmt(), DEBIT_FOR, "amount"));
            columns.add(createColumn(getdebitlocalAmt(), DEBIT_LOCAL, "amount"));
            columns.add(createColumn(getcreditforAmt(), CREDIT_FOR, "amount"));
            columns.add(createColumn(getcreditlocalAmt(), CREDIT_LOCAL, "amount"));
            return super.getColumns(columns);
        } else if (currency.equals("basecurrency")) {
            currencyColumn.setHide(true);
            currencyLocalColumn.setHide(true);
            columns.add(createColumn(getdebitAmt(), DEBIT, "amount"));
            columns.add(createColumn(getcreditAmt(), CREDIT, "amount"));
            return super.getColumns(columns);
        } else {
            currencyColumn.setHide(true);
            currencyLocalColumn.setHide(true);
            columns.add(createColumn(getdebitAmt(), DEBIT, "amount"));
            columns.add(createColumn(getcreditAmt(), CREDIT, "amount"));
            return super.getColumns(columns);
        }
    }

    public ReportColumn createColumn(LocaleString caption, String fieldKey, String fieldType) {
        ReportColumn column = new ReportColumn();
        column.setCaption(caption);
        column.setFieldKey(fieldKey);
        column.setFieldType(fieldType);
        // Only debit, credit and the local amounts are hyperlinked; foreign amounts are not.
        if (DEBIT.equals(fieldKey) || CREDIT.equals(fieldKey) || DEBIT_LOCAL.equals(fieldKey)
            || CREDIT_LOCAL.equals(fieldKey)) {
            column.setHyperlink(true);
        }
        String _amount = "amount";
        if (_amount.equals(fieldType)) {
            // Amount keys ending in "local" are formatted with curlocal, all others with
            // currencyid.
            if (fieldKey.endsWith("local")) {
                column.setCurrencyField(CURRENCY_LOCAL);
            } else {
                column.setCurrencyField(CURRENCY_FOR);
            }
        }
        return column;
    }

    /**
     * 一次上钻计算某级科目的发生额合计
     *
     * @param set           未计算前的合计值集合
     * @param accountLevel  从指定级次为起点，向上计算上级科目的合计值
     */
    private DataSet gainSuperAccountHelper(DataSet set, DataSet account, int accountLevel) {
        // Rolls up one level per call and recurses until level 1. Rows at accountLevel are summed
        // by parent and currency, given the parent's number, name, accnumber, parentid and level
        // by an inner join, and unioned back into set. E.g. with maxlevel 3, level-3 sums become
        // level-2 rows, then level 2 (original plus new) is summed into level 1; the pass at level
        // 1 is not unioned. Groups whose parent is missing from the account set are dropped by the
        // inner join.
        List<String> cols = ReportUtils.getDataSetCols(set);
        Field[] oldFields = set.getRowMeta().getFields();
        DataSet tempSet = null;
        // All-currency mode groups by both currencies and sums all four amounts.
        if (currency.equals("allcurrency")) {// 所有币种查询
            tempSet = set.filter("level = " + accountLevel).select(cols.toArray(new String[0]))
                .groupBy(new String[]{"parentid", CURRENCY_FOR, CURRENCY_LOCAL}).sum(DEBIT_LOCAL)
                .sum(CREDIT_LOCAL).sum(DEBIT_FOR).sum(CREDIT_FOR).finish();
        } else {
            // 当前级的合计值：所有合计值先过滤出当前级次的，然后按照父级科目做sum
            tempSet = set.filter("level = " + accountLevel).select(cols.toArray(new String[0]))
                .groupBy(new String[]{"parentid", CURRENCY_FOR}).sum(DEBIT).sum(CREDIT)
                .finish();
        }
        // Fills the grouped rows back out to the input's fields so later selects and the union see
        // the same columns.
        tempSet = ReportUtils.gainSumSetHelper(tempSet, oldFields);
        List<String> dsCols = ReportUtils.getDataSetCols(tempSet);
        List<String> parentAcc =
            new ArrayList<>(Arrays.asList("number", "name", "accnumber", "parentid", "level"));
        // These five columns are taken from the joined parent account instead of the child group.
        dsCols.removeIf(parentAcc::contains);
        tempSet = tempSet.join(account, JoinType.INNER).on("parentid", "number")
            .select(dsCols.toArray(new String[0]), parentAcc.toArray(new String[0])).finish();
        if (--accountLevel > 0) {
            // Reorders to the input's columns before the union, since union matches by position.
            tempSet = tempSet.select(cols.toArray(new String[0]));
            set = set.union(tempSet);
            set = gainSuperAccountHelper(set, account, accountLevel);
        }
        return set;
    }

    /**
     * Loads accounts of the table, with history, as of the end period; id is aliased number so it
     * can match child rows' parentid.
     */
    private DataSet getAccountSet(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();
        long orgId = filterInfo.getLong("org");
        long accountTableId = filterInfo.getLong("accounttable");
        long endPeriodId = (Long) ((DynamicObject) filterInfo.getValue("endperiod")).getPkValue();
        IAccountQueryFacadeService accountQueryService =
            BDGLServiceFactory.getService(IAccountQueryFacadeService.class);
        return accountQueryService.queryAllSubordinateWithHistory("id number,name,number accnumber,parent parentid,level",
            Collections.singletonList(orgId), accountTableId, endPeriodId, null, null);
    }

}
