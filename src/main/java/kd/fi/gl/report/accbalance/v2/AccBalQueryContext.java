/*
 * Holds the state shared by one batch of an account balance report query: the report parameters,
 * the current batch row, the row limit, the row id generator and the totals service. Most lookups
 * are loaded lazily on first use and then cached in plain fields or maps. These include accounts
 * of the parent org keyed by master id and long number, account long numbers across all entity
 * orgs, profit carryover accounts, org levels and local currencies. open() binds a new context to
 * the calling thread so that getCurrent() can reach it from deeper code. close() removes that
 * binding, which suits try-with-resources. None of the caches use locking.
 */
package kd.fi.gl.report.accbalance.v2;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheLoader;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.model.schema.basedata.AccountSchema;
import kd.fi.bd.model.schema.property.Prop;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.business.vo.account.AccountDataFactory;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.collect.CollectUtils;
import kd.fi.gl.report.accbalance.v2.collect.OrgTreeInfo;
import kd.fi.gl.report.accbalance.v2.collect.TotalCollectService;
import kd.fi.gl.report.accbalance.v2.collect.TreeNodeUtil;
import kd.fi.gl.report.accbalance.v2.model.AccBalBatchRow;
import kd.fi.gl.report.accbalance.v2.model.BalDetailGroup;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.report.accbalance.v2.model.StateChart;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.vo.RateBean;

/**
 * 科目余额表查询上下文
 */
public class AccBalQueryContext implements AutoCloseable {

    /**
     * 当前执行线程的查询上下文
     */
    private static final ThreadLocal<AccBalQueryContext> CURRENT = new ThreadLocal<>();

    /**
     * 报表查询参数
     */
    private final MulOrgQPRpt qpRpt;

    /**
     * 当前的查询的批次
     */
    private final AccBalBatchRow batchRow;

    /**
     * 查询上下文的行数限制
     */
    private final RowLimitManager rowLimit;

    /**
     * 报表的行号生成器
     */
    private final RowIdGenerator rowIdGenerator;

    /**
     * 合计汇总服务
     */
    private final TotalCollectService totalCollectService;

    /**
     * 单计量单位id
     */
    private long singleMeasureUnitId = 0;

    /**
     * 单计量单位精度
     */
    private int singleMeasureUnitPrecision = -1;

    /**
     * 计量单位Id转换为名称
     */
    private Map<Long, String> measureUnitIdToName;

    /**
     * Creates a context and binds it to the current thread, replacing any context already bound
     * there without closing it. It returns the instance just stored.
     */
    public static AccBalQueryContext open(MulOrgQPRpt qpRpt, AccBalBatchRow batchRow, RowLimitManager rowLimit,
        RowIdGenerator rowIdGenerator, TotalCollectService totalCollector) {
        CURRENT.set(new AccBalQueryContext(qpRpt, batchRow, rowLimit, rowIdGenerator, totalCollector));
        return CURRENT.get();
    }

    /**
     * Building a context this way does not bind it to the thread; setCurrent does that separately.
     */
    public AccBalQueryContext(MulOrgQPRpt qpRpt, AccBalBatchRow batchRow, RowLimitManager rowLimit,
        RowIdGenerator rowIdGenerator, TotalCollectService totalCollector) {
        this.qpRpt = qpRpt;
        this.batchRow = batchRow;
        this.rowLimit = rowLimit;
        this.rowIdGenerator = rowIdGenerator;
        this.totalCollectService = totalCollector;
        // Gathers the long numbers of accounts picked in the report filter into selectAcctNums,
        // which needShowAcctNum uses. An empty set means no account filter, so every account is
        // shown.
        DynamicObjectCollection acctDyos = qpRpt.getFilterInfo().getDynamicObjectCollection("account");
        this.selectAcctNums = new HashSet<>();
        if (CollectionUtils.isNotEmpty(acctDyos)) {
            acctDyos.forEach(acct -> selectAcctNums.add(acct.getString("longnumber")));
        }
    }

    /**
     * Falls back to qpRpt.getFilteredChildOrg() when the batch has no org ids, whether the list is
     * null or empty. Otherwise it returns a new set built from the batch list.
     */
    public Set<Long> getEntityOrgIdSet() {
        final List<Long> orgIds = batchRow.getOrgIds();
        return CollectionUtils.isEmpty(orgIds) ? qpRpt.getFilteredChildOrg() : new HashSet<>(orgIds);
    }

    /**
     * Unlike getEntityOrgIdSet, the fallback here is getAllEntityOrgs(). The batch list is
     * returned as it is, without a copy.
     */
    public List<Long> getEntityOrgIds() {
        final List<Long> orgIds = batchRow.getOrgIds();
        return CollectionUtils.isEmpty(orgIds) ? qpRpt.getAllEntityOrgs() : orgIds;
    }

    // 当前批次的科目
    public List<Long> getAcctMids() {
        return batchRow.getAcctMids();
    }

    private List<Long> plInitOrgIds = null;

    /**
     * 获取启用年度为查询开始年度且已结束初始化的组织
     */
    public List<Long> getPLInitOrgs() {
        // The query runs once per context; later calls return the cached list.
        if (plInitOrgIds == null) {
            QFilter bookFilter = new QFilter("org", "in", getEntityOrgIdSet()).and(new QFilter("bookstype", "=", qpRpt.getBookType()));
            // The year is taken by dividing the start period by GLUtil.YEAR_PERIOD_L and keeping
            // the last four digits of the quotient.
            long periodYear = qpRpt.getStartPeriod() / GLUtil.YEAR_PERIOD_L % 10000L;
            QFilter periodFilter = new QFilter("startperiod.periodyear", "=", periodYear);
            QFilter endFilter = new QFilter("isendinit", "=", true);
            DynamicObjectCollection books =
                QueryServiceHelper.query("gl_accountbook", "org", new QFilter[] {bookFilter, periodFilter, endFilter});
            // distinct() keeps each org once even when several books of that org match the
            // filters.
            plInitOrgIds = books.stream().mapToLong(x -> x.getLong("org")).distinct().boxed().collect(Collectors.toList());
        }
        return plInitOrgIds;
    }

    /**
     * acctMid2Data.get returns null for a mid outside the loaded accounts, so the mid must come
     * from this batch's parent org account range.
     */
    public boolean isLeafAcct(Long mid) {
        if (acctMid2Data == null) {
            initPOrgAccountInfo();
        }
        return acctMid2Data.get(mid).isLeaf();
    }

    /**
     * Builds a new map on every call. With the leaf option on, only leaf accounts are kept;
     * otherwise accounts whose '_'-separated long number level is within the configured account
     * level are kept. TreeMap orders keys as strings, so a long number sorts before every key that
     * extends it.
     */
    public TreeMap<String, Long> getLongNum2MidTreeMap() {
        final MulOrgQPRpt param = getQueryParam();
        final TreeMap<String, Long> treeMap = new TreeMap<>();
        getLongNum2AcctMid().forEach((longNum, midAndIsAssist) -> {
            if (param.isShowLeafAccount()) {
                if (isLeafAcct(midAndIsAssist.item1)) {
                    treeMap.put(longNum, midAndIsAssist.item1);
                }
            } else {
                if (TreeNodeUtil.getLongNumLevel(longNum, '_') <= param.getAccountLevel()) {
                    treeMap.put(longNum, midAndIsAssist.item1);
                }
            }
        });
        return treeMap;
    }

    /**
     * 按科目mid缓存的科目信息
     */
    private Map<Long, AccountDataFactory.AccountData> acctMid2Data;

    /**
     * item1 is the account master id. item2 is filled from the account's isleaf column (see
     * initPOrgAccountInfo), and needShowAssist returns it.
     */
    private Map<String, Tuple<Long, Boolean>> longNum2AcctMidAndIsAssist;

    /**
     * 根据mid获取科目信息
     */
    public AccountDataFactory.AccountData getAccountData(final Long acctMid) {
        if (acctMid2Data == null) {
            initPOrgAccountInfo();
        }
        return acctMid2Data.get(acctMid);
    }

    /**
     * 根据mid获取科目id
     */
    public Long getAcctIdByMid(final Long acctMid) {
        if (acctMid2Data == null) {
            initPOrgAccountInfo();
        }
        return acctMid2Data.get(acctMid).getId();
    }

    /**
     * 根据mid获取科目余额方向
     */
    public String getAcctDcByMid(final Long acctMid) {
        if (acctMid2Data == null) {
            initPOrgAccountInfo();
        }
        return acctMid2Data.get(acctMid).getDc();
    }

    /**
     * 根据mid获取科目编码
     */
    public String getAcctNumByMid(final Long acctMid) {
        if (acctMid2Data == null) {
            initPOrgAccountInfo();
        }
        return acctMid2Data.get(acctMid).getNum();
    }

    /**
     * 科目长编码到科目mid的映射
     */
    private Map<String, Tuple<Long, Boolean>> getLongNum2AcctMid() {
        if (longNum2AcctMidAndIsAssist == null) {
            initPOrgAccountInfo();
        }
        return longNum2AcctMidAndIsAssist;
    }

    public String getLongNumByMid(final Long midOnPOrg) {
        if (acctMid2Data == null) {
            initPOrgAccountInfo();
        }
        return acctMid2Data.get(midOnPOrg).getLongNum();
    }

    private QFilter loadExtAccountFilter() {
        return RptUtil.filterAccbalAccount(qpRpt.getFilterInfo());
    }

    /**
     * Loads the accounts of the single parent org from the account table as of the end period. The
     * load is limited to the batch's account long numbers when those are given (null means no
     * limit) and narrowed by the report's extra account filter. Both maps are filled together, so
     * whichever getter finds its map null triggers the full load, and calling this again would
     * rebuild both maps.
     */
    private void initPOrgAccountInfo() {
        acctMid2Data = new HashMap<>(64);
        longNum2AcctMidAndIsAssist = new HashMap<>(128);
        AccountSchema account = new AccountSchema();
        AccountDataFactory accountDataFactory =
            new AccountDataFactory(new String[] {"id", "number", "longnumber", "isleaf", "isqty", "isassist", "dc",});
        Set<String> acctLongNumRange = batchRow.getAcctNums() == null ? null : new HashSet<>(batchRow.getAcctNums());
        final QFilter extFilter = loadExtAccountFilter();
        final DataSet acctDs = RptAccountServiceHelper.queryAccountData(
            Lists.newArrayList(qpRpt.getPorg()),
            qpRpt.getAccountTable(),
            qpRpt.getEndPeriod(),
            Prop.toSelectFieldStr(account.id, account.masterID, account.number, account.longNum, account.isAssist, account.dc, account.isLeaf, account.level,
                account.isQty),
            acctLongNumRange, extFilter);
        try {
            acctDs.forEach(row -> {
                Long mid = account.masterID.longOf(row);
                // The flag stored as item2 is read from the isLeaf column.
                final Boolean showAssist = account.isLeaf.booleanOf(row);
                longNum2AcctMidAndIsAssist.put(account.longNum.stringOf(row), new Tuple<>(mid, showAssist));
                acctMid2Data.put(mid, accountDataFactory.createFromDataRow(row));
            });
        } finally {
            acctDs.close();
        }
    }

    /**
     * Returns null when the long number is not in the parent org's account set;
     * getShowAcctMidAndLongNum relies on this to walk up the account tree.
     */
    public Long getAcctMidByLongNum(String longNum) {
        return Optional.ofNullable(getLongNum2AcctMid().get(longNum)).map(r -> r.item1).orElse(null);
    }

    public MulOrgQPRpt getQueryParam() {
        return qpRpt;
    }

    public StateChart getStateChart() {
        // A new StateChart is built on every call.
        return new StateChart(getQueryParam());
    }

    public long getSingleMeasureUnitId() {
        return singleMeasureUnitId;
    }

    public void setSingleMeasureUnitId(long singleMeasureUnitId) {
        this.singleMeasureUnitId = singleMeasureUnitId;
    }

    public int getSingleMeasureUnitPrecision() {
        return singleMeasureUnitPrecision;
    }

    public void setSingleMeasureUnitPrecision(int singleMeasureUnitPrecision) {
        this.singleMeasureUnitPrecision = singleMeasureUnitPrecision;
    }

    public Map<Long, String> getMeasureUnitIdToName() {
        return measureUnitIdToName;
    }

    public void setMeasureUnitIdToName(Map<Long, String> measureUnitIdToName) {
        this.measureUnitIdToName = measureUnitIdToName;
    }

    /**
     * Never returns null: a non-positive id, an unset map or an unknown id all give an empty
     * string.
     */
    public String getMeasureUnitName(long measureUnitId) {
        if (measureUnitId <= 0 || measureUnitIdToName == null) {
            return "";
        }
        final String unitName = measureUnitIdToName.get(measureUnitId);
        return unitName != null ? unitName : "";
    }

    private List<String> comAssistKyes;

    public List<String> getCommonAssistKeys() {
        // Computed once; the list is empty when showing common assist items is turned off.
        if (comAssistKyes == null) {
            final MulOrgQPRpt param = getQueryParam();
            comAssistKyes = param.isShowComassist() ? param.getCommonAssistKeys() : new ArrayList<>();
        }
        return comAssistKyes;
    }

    public String getEntityOrgLongNum(Long orgId) {
        // A null org id gives null, while an org missing from the map gives an empty string. The
        // map is built once from the org view and the entity org set.
        if (orgId == null) {
            return null;
        }
        if (orgId2LongNum == null) {
            this.orgId2LongNum = TreeNodeUtil.getOrgLongNums(getQueryParam().getOrgViewId(), this.getEntityOrgIdSet());
        }
        return orgId2LongNum.getOrDefault(orgId, "");
    }

    private Map<Long, String> orgId2LongNum;

    public Long getOrgIdByLongNum(String longNum) {
        // Returns null until setOrgLongNum2IdMap has been called.
        return orgLongNum2Id == null ? null : orgLongNum2Id.get(longNum);
    }

    public void setOrgLongNum2IdMap(Map<String, Long> orgLongNumber2Id) {
        // HashBiMap.create copies the map and rejects two long numbers that map to the same org id
        // with an IllegalArgumentException, since ids must be unique for the inverse lookup.
        this.orgLongNum2Id = HashBiMap.create(orgLongNumber2Id);
    }

    private BiMap<String, Long> orgLongNum2Id;

    private final Map<Long, Integer> orgId2Level = new HashMap<>(128);

    public Integer getOrgLevelById(Long org) {
        // The level is the '!'-separated long number level minus one, cached per org. An org
        // looked up before the map is set gets 0, and that 0 stays cached.
        return orgId2Level.computeIfAbsent(org, id -> {
            if (this.orgLongNum2Id != null) {
                final String longNum = this.orgLongNum2Id.inverse().get(org);
                return TreeNodeUtil.getLongNumLevel(longNum, '!') - 1;
            } else {
                return 0;
            }
        });
    }

    private long queryYear = -1;

    public long getQueryYear() {
        // -1 marks "not yet computed"; the year comes from the end period.
        if (this.queryYear == -1) {
            this.queryYear = GLUtil.getYear(getQueryParam().getEndPeriod());
        }
        return queryYear;
    }

    private Boolean queryInitYearAmount;

    public Boolean isQueryInitYearAmount() {
        if (this.queryInitYearAmount == null) {
            // True when the start and end periods fall in the same year.
            this.queryInitYearAmount = GLUtil.getYear(getQueryParam().getStartPeriod()) == getQueryYear();
        }
        return this.queryInitYearAmount;
    }

    /**
     * 生成下一个报表行号
     */
    public int nextRowId() {
        return rowIdGenerator.next();
    }

    public static AccBalQueryContext getCurrent() {
        final AccBalQueryContext context = CURRENT.get();
        // The check runs only when Java assertions are enabled; otherwise this can return null
        // when nothing is bound.
        assert context != null;
        return context;
    }

    /**
     * Binds the given context to the current thread and returns it.
     */
    public static AccBalQueryContext setCurrent(AccBalQueryContext context) {
        CURRENT.set(context);
        return getCurrent();
    }

    private String queryId;

    public String getQueryId() {
        return queryId;
    }

    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    @Override
    public void close() {
        // Only clears this thread's binding; cached data in the instance is kept. Calling this on
        // a thread other than the one that bound the context leaves the original binding in place.
        CURRENT.remove();
    }

    private RateBean rate;

    public RateBean getRptRate() {
        if (rate == null) {
            // The rate is looked up by the local currency. If the rate map has no entry, the field
            // stays null and the lookup repeats on the next call.
            rate = qpRpt.getRateMap().get(qpRpt.getCurLocal());
        }
        return rate;
    }

    private int minParentLevel = 0;

    public int getMinParentLevel() {
        return minParentLevel;
    }

    public void setMinParentLevel(int minParentLevel) {
        this.minParentLevel = minParentLevel;
    }

    public TotalCollectService getTotalCollectService() {
        return totalCollectService;
    }

    public RowLimitManager getRowLimit() {
        return rowLimit;
    }

    private final Map<Object, Object> objectCache = new HashMap<>(128);

    /**
     * A loader that returns null is not cached, so it runs again on every call for that key. The
     * unchecked cast means a key stored with one type and read as another fails with
     * ClassCastException at the caller.
     */
    public <T> T getFromCache(Object key, CacheLoader<T> loader) {
        @SuppressWarnings("unchecked")
        T value = (T)objectCache.get(key);
        if (value == null) {
            value = loader.load();
            if (value != null) {
                objectCache.put(key, value);
            }
        }
        return value;
    }

    /**
     * Field initializers run before the constructor body, so createGrp receives this context
     * before qpRpt, batchRow and the other constructor-assigned fields are set.
     */
    private final BalDetailGroup zeroGrp = BalDetailGroup.createGrp(this, 0L, 0L, new long[0]);

    public BalDetailGroup getZeroDetailGrp() {
        return zeroGrp;
    }

    private Map<Long, String> acctMid2LongNum;

    public String getAcctLongNumByEntityOrgMid(Long acctMid) {
        if (acctMid2LongNum == null) {
            initAllEntityAccount();
        }
        return acctMid2LongNum.get(acctMid);
    }

    /**
     * Unlike initPOrgAccountInfo, this loads accounts of all entity orgs but keeps only mid to
     * long number. When one mid appears in several rows, the last row wins.
     */
    private void initAllEntityAccount() {
        acctMid2LongNum = new HashMap<>(128);
        final Set<String> acctNumRange = batchRow.getAcctNums() == null ? null : new HashSet<>(batchRow.getAcctNums());
        AccountSchema account = new AccountSchema();
        final QFilter extFilter = loadExtAccountFilter();
        final DataSet acctDs = RptAccountServiceHelper.queryAccountData(
            qpRpt.getAllEntityOrgs(),
            qpRpt.getAccountTable(),
            qpRpt.getEndPeriod(),
            Prop.toSelectFieldStr(account.id, account.masterID, account.longNum),
            acctNumRange, extFilter);
        try {
            for (Row acctRow : acctDs) {
                Long mid = account.masterID.longOf(acctRow);
                acctMid2LongNum.put(mid, account.longNum.stringOf(acctRow));
            }
        } finally {
            acctDs.close();
        }
    }

    private final Map<Long, Tuple<Long, String>> mid2ShowLevelAcct = new HashMap<>();

    public Tuple<Long, String> getShowAcctMidAndLongNum(Long leafAcctMid) {
        // Starts from the leaf account's long number and drops one '_' level at a time until the
        // parent org account set contains it, stopping once the level passes -1. It then cuts the
        // result to the display level, which is unlimited when leaf accounts are shown. For
        // example, if 1001_01_02 is missing but 1001_01 is present, the loop stops at 1001_01.
        // With a display level of one segment, the result becomes 1001. The mid in the result is
        // null when no ancestor matched, and results are cached per leaf mid.
        return mid2ShowLevelAcct.computeIfAbsent(leafAcctMid, mid -> {
            String leafLongNum = getAcctLongNumByEntityOrgMid(mid);
            int longNumLevel = TreeNodeUtil.getLongNumLevel(leafLongNum, '_');
            while (this.getAcctMidByLongNum(leafLongNum) == null && longNumLevel > -1) {
                longNumLevel--;
                leafLongNum = TreeNodeUtil.getSubLongNumByLevel(leafLongNum, longNumLevel, '_');
            }
            final MulOrgQPRpt param = this.getQueryParam();
            final int showLevel = param.isShowLeafAccount() ? Integer.MAX_VALUE : param.getAccountLevel();
            if (longNumLevel > showLevel) {
                leafLongNum = TreeNodeUtil.getSubLongNumByLevel(leafLongNum, showLevel, '_');
            }
            mid = getAcctMidByLongNum(leafLongNum);
            return new Tuple<>(mid, leafLongNum);
        });
    }

    /**
     * Caches needShowAcctNum answers by long number.
     */
    private final Map<String, Boolean> res = new HashMap<>();

    private final Set<String> selectAcctNums;

    public boolean needShowAcctNum(String showLongNum) {
        if (selectAcctNums.size() > 0) {
            // Matches when the long number equals a selected one or starts with it followed by
            // the '_' separator.
            return res.computeIfAbsent(showLongNum,
                longNum -> selectAcctNums.contains(longNum) || selectAcctNums.stream().anyMatch(s -> longNum.startsWith(s + "_"))).booleanValue();
        }
        return true;
    }

    public boolean needShowAssist(String longNum) {
        // The long number must be in the parent org account map; a missing key gives a null tuple
        // here.
        return this.getLongNum2AcctMid().get(longNum).item2;
    }

    public List<Long> getEOrgAcctMidsByLongNum(String parentLongNum) {
        if (acctMid2LongNum == null) {
            this.initAllEntityAccount();
        }
        List<Long> res = new ArrayList<>(16);
        // Scans every entity-org account on each call and returns a new list whose order follows
        // the HashMap.
        acctMid2LongNum.forEach((mid, longNum) -> {
            if (longNum.startsWith(parentLongNum)) {
                res.add(mid);
            }
        });
        return res;
    }

    /**
     * 组织对应的损益结转科目
     */
    private Map<Long, Long> org2ProfitAcct;

    public boolean isQueryProfitAcct() {
        if (org2ProfitAcct == null) {
            // Loaded once; true when any batch org has a carryover program whose year profit
            // account is one of the batch's accounts.
            org2ProfitAcct = getOrgProfitAccMap();
        }
        return !org2ProfitAcct.isEmpty();
    }

    public boolean hasProfitAcct(Long org) {
        if (org2ProfitAcct == null) {
            org2ProfitAcct = getOrgProfitAccMap();
        }
        return org2ProfitAcct.containsKey(org);
    }

    public Long getProfitAcct(Long org) {
        if (org2ProfitAcct == null) {
            org2ProfitAcct = getOrgProfitAccMap();
        }
        return org2ProfitAcct.get(org);
    }

    private Map<Long, Long> getOrgProfitAccMap() {
        Map<Long, Long> result = new HashMap<>();
        QFilter masterIdQF = new QFilter("yearprofitacct.masterid", "in", this.getAcctMids());
        // Queries the carryover programs in org batches through BatchProcessUtil, filtered by org
        // and by the batch's account master ids, and ordered by billno.
        BatchProcessUtil.batchQueryDataSet(this.getEntityOrgIdSet(), (batchOrgs) -> {
            QFilter orgQF = new QFilter("org", "in", batchOrgs);
            return QueryServiceHelper
                .queryDataSet(this.getClass().getName(), "gl_transplprogram", "org,yearprofitacct.masterid masterid", new QFilter[] {masterIdQF, orgQF}, "billno");
        }).forEach(d -> {
            // putIfAbsent keeps, for each org, the first program returned in billno order.
            Long l = result.putIfAbsent(d.getLong("org"), d.getLong("masterid"));
        });
        return result;
    }

    private OrgTreeInfo orgTreeInfo;

    public OrgTreeInfo getOrgTreeInfo() {
        return orgTreeInfo;
    }

    public void setOrgTreeInfo(OrgTreeInfo orgTreeInfo) {
        this.orgTreeInfo = orgTreeInfo;
    }

    private List<Function<BalanceRow, BigDecimal>> amtGetters;

    public List<Function<BalanceRow, BigDecimal>> getCheckAmtGetters() {
        if (amtGetters == null) {
            // Built once from the query parameters by CollectUtils.
            amtGetters = CollectUtils.getCheckAmtGetters(getQueryParam());
        }
        return amtGetters;
    }

    private Map<Long, Long> org2LocalCurr;

    public Long getLocalCurr(Long org) {
        if (org2LocalCurr == null) {
            org2LocalCurr = getQueryParam().getOrgCurMap();
        }
        // Orgs missing from the parameter's currency map give 0L. The map is read once and kept.
        return org2LocalCurr.getOrDefault(org, 0L);
    }

}
