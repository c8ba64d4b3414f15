package kd.fi.gl.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Optional;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.bd.util.FlexUtils;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.util.BiTreeNode;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SubsiDiaryHelper;
import kd.fi.gl.vo.OrgVO;
import kd.fi.gl.vo.RateBean;

/**
 * The parsed filter of a ledger report. The filter panel's items are read once when the parameter
 * is built (org, book type, account table, period range, currency choice and the display
 * switches); values that need the base data (local currency, account ids, subordinate orgs) are
 * looked up on first use and kept.
 *
 * Filter items read: org (one org or several), booktype, accounttable, startperiod, endperiod,
 * periodtype, currency ("basecurrency", "allcurrency" or a currency id), mulcur, account, accountlevel,
 * accountbeginlevel, showleafaccount, nodisplayforzero, balancezero, yearbalancezero, hideunused,
 * issubstractpl, issubstractreclass, showqty, showprice, showsumqty, showassist, showcomassist,
 * showcomassistsum, showorg, showorgtree, orgview, showrpt, currencyrpt, showperiod, showdatabydc,
 * onlyshowdetaildata, sumbyyear, showdailysum, showopaccount, binddescassgrp, searchtype,
 * startdate, enddate and comassist1..comassistN (the values chosen for each common assist).
 */
public class QueryParamRpt implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Prefix of the common-assist filter items and balance columns: comassist1, comassist2, ... */
    private static final String COMASSIST = "comassist";

    private final FilterInfo filterInfo;
    private final String entityId;
    private final Map<String, Object> customParam = new HashMap<>();

    private final List<Long> orgs;
    private final long bookType;
    private long accountTable;
    private long startPeriod;
    private long endPeriod;
    private long currency;
    private final CurType curType;
    private boolean showAssist;
    /** Read directly by the package's report plug-ins. */
    boolean showOrg;

    private transient Long curLocal;
    private transient Map<Long, Long> orgCurMap;
    private transient Set<Long> childOrg;
    private transient Set<Long> entityOrgs;
    private transient List<Long> accountList;
    private transient Set<Long> masterIdSet;
    private transient boolean accountsResolved;
    private transient Integer tableMaxLevel;

    public QueryParamRpt(FilterInfo filterInfo) {
        this(filterInfo, null);
    }

    protected QueryParamRpt(FilterInfo filterInfo, String entityId) {
        this.filterInfo = filterInfo;
        this.entityId = entityId;
        this.orgs = readIds(filterInfo.getValue("org"));
        this.bookType = filterInfo.getLong("booktype");
        this.accountTable = filterInfo.getLong("accounttable");
        this.startPeriod = filterInfo.getLong("startperiod");
        this.endPeriod = filterInfo.getLong("endperiod");
        this.showAssist = filterInfo.getBoolean("showassist");
        this.showOrg = filterInfo.getBoolean("showorg");
        String cur = filterInfo.getString("currency");
        if (cur == null || cur.isEmpty() || "basecurrency".equals(cur)) {
            this.curType = CurType.BASE;
        } else if ("allcurrency".equals(cur)) {
            this.curType = CurType.ALL;
        } else {
            this.currency = filterInfo.getLong("currency");
            this.curType = null;
        }
    }

    /** Ids of a filter value: one base-data object, a collection of them, a number or a list. */
    static List<Long> readIds(Object value) {
        List<Long> ids = new ArrayList<>();
        if (value == null) {
            return ids;
        }
        if (value instanceof DynamicObject) {
            ids.add(toLong(((DynamicObject) value).getPkValue()));
        } else if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                ids.addAll(readIds(item));
            }
        } else if (!"".equals(value.toString().trim())) {
            ids.add(toLong(value));
        }
        return ids;
    }

    private static long toLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public FilterInfo getFilterInfo() {
        return filterInfo;
    }

    /** The report form this parameter was built for, or null. */
    public String getEntityId() {
        return entityId;
    }

    public Object getCustomParam(String key) {
        return customParam.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParam.put(key, value);
    }

    // ---- organisations -------------------------------------------------------------------

    /** The organisations chosen in the filter, in their order. */
    public List<Long> getOrgs() {
        return orgs;
    }

    /** The first chosen organisation: the one whose book, account table and settings are used. */
    public long getPorg() {
        return orgs.isEmpty() ? 0L : orgs.get(0);
    }

    /** ENTITY for one organisation without subordinates, SUMMARY otherwise. */
    public OrgType getOrgType() {
        return getChildOrg().size() > 1 ? OrgType.SUMMARY : OrgType.ENTITY;
    }

    /** The chosen organisations with all their subordinate organisations. */
    public Set<Long> getChildOrg() {
        if (childOrg == null) {
            Set<Long> all = new LinkedHashSet<>();
            for (Long org : orgs) {
                addWithSubordinates(org, all);
            }
            childOrg = all;
        }
        return childOrg;
    }

    /** Adds the organisation and, through their parent, all organisations below it. */
    private static void addWithSubordinates(long org, Set<Long> all) {
        if (!all.add(org)) {
            return;
        }
        for (DynamicObject child : QueryServiceHelper.query("bos_org", "id",
                new QFilter[]{new QFilter("parent", "=", org)})) {
            addWithSubordinates(child.getLong("id"), all);
        }
    }

    /** Those of getChildOrg that keep a book of the chosen book type (the accounting entities). */
    public Set<Long> getAllEntityOrgSet() {
        if (entityOrgs == null) {
            entityOrgs = new LinkedHashSet<>(getOrgCurMap().keySet());
        }
        return entityOrgs;
    }

    /** getAllEntityOrgSet as a list in ascending order. */
    public List<Long> getAllEntityOrgs() {
        return new ArrayList<>(new TreeSet<>(getAllEntityOrgSet()));
    }

    /** The accounting entities whose balances the report reads, as a set of the caller's own. */
    public Set<Long> getFilteredChildOrg() {
        return new LinkedHashSet<>(getAllEntityOrgSet());
    }

    /** The org view (structure) the organisation tree is built from. */
    public long getOrgViewId() {
        return filterInfo.getLong("orgview");
    }

    public boolean isShowOrg() {
        return showOrg;
    }

    public void setShowOrg(boolean showOrg) {
        this.showOrg = showOrg;
    }

    /** The organisation display mode; "1" shows the organisations as a tree. */
    public String getShowOrgTree() {
        return filterInfo.getString("showorgtree");
    }

    public boolean isShowOrgTree() {
        return isShowOrg() && "1".equals(getShowOrgTree());
    }

    // ---- book, account table and periods ---------------------------------------------------

    public long getBookType() {
        return bookType;
    }

    /** The filter's account table, or the one of the first organisation's book. */
    public long getAccountTable() {
        if (accountTable == 0L) {
            DynamicObject book = getBook(getPorg());
            if (book != null) {
                accountTable = book.getLong("accounttable");
            }
        }
        return accountTable;
    }

    public long getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(long startPeriod) {
        this.startPeriod = startPeriod;
    }

    public long getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(long endPeriod) {
        this.endPeriod = endPeriod;
    }

    /** The filter's period type, or the type of the start period. */
    public long getPeriodType() {
        long type = filterInfo.getLong("periodtype");
        if (type == 0L && startPeriod != 0L) {
            DynamicObject period = PeriodUtil.getPeriod(startPeriod, "periodtype");
            if (period != null) {
                type = period.getLong("periodtype");
            }
        }
        return type;
    }

    /** The ids of the periods from the start to the end period, in order. */
    public Set<Long> getPeriods() {
        return new LinkedHashSet<>(PeriodUtil.getPeriodIds(startPeriod, endPeriod));
    }

    /**
     * For each accounting entity the start period of its book, or the query's start period when
     * the entity has no book.
     */
    public Map<Long, Long> getOrgStartPeriodMap() {
        Map<Long, Long> map = new LinkedHashMap<>();
        for (Long org : getAllEntityOrgSet()) {
            DynamicObject book = getBook(org);
            map.put(org, book == null ? startPeriod : book.getLong("startperiod"));
        }
        return map;
    }

    /** By date (1) or by period (0). */
    public int getSearchType() {
        return filterInfo.getInt("searchtype");
    }

    /** The filter's start date, or the first day of the start period. */
    public Date getStartDate() {
        Date date = filterInfo.getDate("startdate");
        if (date == null && startPeriod != 0L) {
            date = PeriodUtil.getPeriod(startPeriod, "begindate").getDate("begindate");
        }
        return date;
    }

    /** The filter's end date, or the last day of the end period. */
    public Date getEndDate() {
        Date date = filterInfo.getDate("enddate");
        if (date == null && endPeriod != 0L) {
            date = PeriodUtil.getPeriod(endPeriod, "enddate").getDate("enddate");
        }
        return date;
    }

    // ---- currency -----------------------------------------------------------------------

    public CurType getCurType() {
        if (curType != null) {
            return curType;
        }
        return currency == getCurLocal() ? CurType.NATIVE : CurType.FOREIGN;
    }

    /** Every currency merged into the local currency. */
    public boolean isSynCurrency() {
        return curType == CurType.BASE;
    }

    /** Each currency reported apart. */
    public boolean isAllCurrency() {
        return curType == CurType.ALL;
    }

    /** Original-currency amounts are read: every choice but the merged base currency. */
    public boolean isQueryCurrency() {
        return !isSynCurrency();
    }

    /** The currency column is shown when the report keeps currencies apart. */
    public boolean isShowCurrency() {
        return isAllCurrency();
    }

    /** The single chosen currency; 0 for the merged and all-currency choices unless set. */
    public long getCurrency() {
        return currency;
    }

    public void setCurrency(long currency) {
        this.currency = currency;
    }

    /** The local (base) currency of the first organisation's book. */
    public long getCurLocal() {
        if (curLocal == null) {
            Long cur = getOrgCurMap().get(getPorg());
            if (cur == null) {
                DynamicObject book = getBook(getPorg());
                cur = book == null ? 0L : book.getLong("basecurrency");
            }
            curLocal = cur;
        }
        return curLocal;
    }

    /** The local currency of each accounting entity among the chosen organisations. */
    public Map<Long, Long> getOrgCurMap() {
        if (orgCurMap == null) {
            Map<Long, Long> map = new LinkedHashMap<>();
            Set<Long> all = getChildOrg();
            if (!all.isEmpty()) {
                for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "org, basecurrency",
                        new QFilter[]{new QFilter("org", "in", all), new QFilter("bookstype", "=", bookType)})) {
                    map.put(book.getLong("org"), book.getLong("basecurrency"));
                }
            }
            Map<Long, Long> ordered = new LinkedHashMap<>();
            for (Long org : all) {
                if (map.containsKey(org)) {
                    ordered.put(org, map.get(org));
                }
            }
            orgCurMap = ordered;
        }
        return orgCurMap;
    }

    /** The multi-local-currency choice of the filter (mulcur), or null. */
    public String getLocaleCurType() {
        return filterInfo.getString("mulcur");
    }

    public String getMulCur() {
        return getLocaleCurType();
    }

    public boolean isShowRpt() {
        return filterInfo.getBoolean("showrpt");
    }

    /** The report currency. */
    public long getCurRpt() {
        return filterInfo.getLong("currencyrpt");
    }

    /**
     * The rate from each local currency of the chosen organisations into the report currency, at
     * the latest rate (bd_exrate) effective by the end date; a currency is its own rate 1. Empty
     * when the report currency is not shown; a currency without rate has no entry.
     */
    public Map<Long, RateBean> getRateMap() {
        Map<Long, RateBean> rates = new HashMap<>();
        if (!isShowRpt()) {
            return rates;
        }
        long target = getCurRpt();
        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "amtprecision",
                new QFilter[]{new QFilter("id", "=", target)});
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        Set<Long> locals = new LinkedHashSet<>(getOrgCurMap().values());
        locals.add(getCurLocal());
        for (Long local : locals) {
            if (local == target) {
                rates.put(local, new RateBean(BigDecimal.ONE, true, precision));
                continue;
            }
            DynamicObjectCollection found = QueryServiceHelper.query("bd_exrate", "rate",
                    new QFilter[]{new QFilter("sourcecurrency", "=", local), new QFilter("targetcurrency", "=", target),
                            new QFilter("effectdate", "<=", getEndDate())}, "effectdate desc");
            if (!found.isEmpty()) {
                rates.put(local, new RateBean(found.get(0).getBigDecimal("rate"), true, precision));
            }
        }
        return rates;
    }

    /** The rate of each accounting entity's local currency into the report currency (getRateMap). */
    public Map<Long, RateBean> getOrgRateMap() {
        Map<Long, RateBean> rates = getRateMap();
        Map<Long, RateBean> orgRates = new HashMap<>();
        getOrgCurMap().forEach((org, cur) -> {
            if (rates.containsKey(cur)) {
                orgRates.put(org, rates.get(cur));
            }
        });
        return orgRates;
    }

    /**
     * The chosen organisations with their subordinates as a tree under the first chosen one
     * (bos_org parents); a chosen organisation outside it hangs under the first one.
     */
    public BiTreeNode<Long, OrgVO> getSumUpView() {
        Map<Long, BiTreeNode<Long, OrgVO>> nodes = new LinkedHashMap<>();
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id, number, name, parent",
                new QFilter[]{new QFilter("id", "in", getChildOrg())}, "number")) {
            long id = org.getLong("id");
            nodes.put(id, new BiTreeNode<>(id, new OrgVO(id, org.getString("number"), org.getString("name"))));
            parents.put(id, org.getLong("parent"));
        }
        BiTreeNode<Long, OrgVO> root = nodes.get(getPorg());
        nodes.forEach((id, node) -> {
            if (node != root) {
                BiTreeNode<Long, OrgVO> parent = nodes.get(parents.get(id));
                (parent == null ? root : parent).addChild(node);
            }
        });
        return root;
    }

    /**
     * Adds currencylocalid, the local currency of each row's organisation (read from orgField);
     * rows of an organisation without a book, and data sets without that field, get the first
     * organisation's local currency.
     */
    public DataSet addCurLocal(String orgField, DataSet ds) {
        Map<Long, Long> curs = getOrgCurMap();
        boolean hasOrg = ds.getRowMeta().getFieldIndex(orgField, false) >= 0;
        if (!hasOrg || curs.values().stream().distinct().count() <= 1) {
            return ds.addField(getCurLocal() + "L", "currencylocalid");
        }
        StringBuilder expr = new StringBuilder("case");
        for (Map.Entry<Long, Long> entry : curs.entrySet()) {
            expr.append(" when ").append(orgField).append(" = ").append(entry.getKey()).append("L then ")
                    .append(entry.getValue()).append('L');
        }
        expr.append(" else ").append(getCurLocal()).append("L end");
        return ds.addField(expr.toString(), "currencylocalid");
    }

    /** Adds the chosen currency as the currency column of every row. */
    public DataSet addCurOri(DataSet ds) {
        return ds.addField(getCurrency() + "L", "currency");
    }

    // ---- accounts -----------------------------------------------------------------------

    /**
     * The ids of the chosen accounts and all their subordinate accounts (the versions valid at
     * the end period), or null when no account is chosen.
     */
    public List<Long> getAccountList() {
        resolveAccounts();
        return accountList;
    }

    /** The master ids of the same accounts as getAccountList, or null when none is chosen. */
    public Set<Long> getMasterIdSet() {
        resolveAccounts();
        return masterIdSet;
    }

    private void resolveAccounts() {
        if (accountsResolved) {
            return;
        }
        accountsResolved = true;
        Object value = filterInfo.getValue("account");
        if (value == null || (value instanceof Collection && ((Collection<?>) value).isEmpty())) {
            return;
        }
        Set<String> numbers = new LinkedHashSet<>();
        if (value instanceof DynamicObject) {
            numbers.add(((DynamicObject) value).getString("number"));
        } else if (value instanceof DynamicObjectCollection) {
            for (DynamicObject account : (DynamicObjectCollection) value) {
                numbers.add(account.getString("number"));
            }
        }
        List<Long> ids = new ArrayList<>();
        Set<Long> mids = new LinkedHashSet<>();
        try (DataSet accounts = AccountUtils.getAllLeafAcct(numbers, endPeriod, getPorg(), getAccountTable())) {
            for (Row row : accounts) {
                ids.add(row.getLong("id"));
                mids.add(row.getLong("masterid"));
            }
        }
        accountList = ids;
        masterIdSet = mids;
    }

    /**
     * The highest account level shown: the filter's, else the deepest level of the table (read
     * once: the collectors ask for every row).
     */
    public int getAccountLevel() {
        int level = filterInfo.getInt("accountlevel");
        if (level <= 0) {
            if (tableMaxLevel == null) {
                int max = Integer.MIN_VALUE;
                for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "level",
                        new QFilter[]{new QFilter("accounttable", "=", getAccountTable())})) {
                    max = Math.max(max, account.getInt("level"));
                }
                tableMaxLevel = max;
            }
            level = Math.max(level, tableMaxLevel);
        }
        return level;
    }

    /** The lowest account level shown (1 when not set). */
    public int getAccountBeginLevel() {
        int level = filterInfo.getInt("accountbeginlevel");
        return level <= 0 ? 1 : level;
    }

    public boolean isShowLeafAccount() {
        return filterInfo.getBoolean("showleafaccount");
    }

    /** Account names are shown in full when the first organisation's parameter showfullname is on. */
    public boolean isShowAccountFullName() {
        return Boolean.TRUE.equals(GLUtil.getSystemParam("showfullname", getPorg()));
    }

    // ---- display switches -----------------------------------------------------------------

    public boolean isNoZeroAmount() {
        return filterInfo.getBoolean("nodisplayforzero");
    }

    public boolean isNoZeroBalance() {
        return filterInfo.getBoolean("balancezero");
    }

    public boolean isNoZeroYearBal() {
        return filterInfo.getBoolean("yearbalancezero");
    }

    public boolean isHideUnused() {
        return filterInfo.getBoolean("hideunused");
    }

    public boolean isSubstractPL() {
        return filterInfo.getBoolean("issubstractpl");
    }

    public boolean isSubstractReClass() {
        return filterInfo.getBoolean("issubstractreclass");
    }

    public boolean isShowQty() {
        return filterInfo.getBoolean("showqty");
    }

    /** Prices are shown only with quantities. */
    public boolean isShowPrice() {
        return isShowQty() && filterInfo.getBoolean("showprice");
    }

    public boolean isShowSumQty() {
        return filterInfo.getBoolean("showsumqty");
    }

    public boolean isShowAssist() {
        return showAssist;
    }

    public void setShowAssist(boolean showAssist) {
        this.showAssist = showAssist;
    }

    public boolean isShowPeriod() {
        return filterInfo.getBoolean("showperiod");
    }

    public boolean isShowDataByDC() {
        return filterInfo.getBoolean("showdatabydc");
    }

    public boolean isOnlyShowDetailData() {
        return filterInfo.getBoolean("onlyshowdetaildata");
    }

    public boolean isSumbyyear() {
        return filterInfo.getBoolean("sumbyyear");
    }

    public boolean isShowDailySum() {
        return filterInfo.getBoolean("showdailysum");
    }

    public boolean isShowOpAccount() {
        return filterInfo.getBoolean("showopaccount");
    }

    public boolean isBindDescassgrp() {
        return filterInfo.getBoolean("binddescassgrp");
    }

    public boolean isExportAll() {
        return SubsiDiaryHelper.isExportAll(filterInfo);
    }

    // ---- common assists -------------------------------------------------------------------

    public boolean isShowComassist() {
        return filterInfo.getBoolean("showcomassist");
    }

    public boolean isShowComAssistSum() {
        return filterInfo.getBoolean("showcomassistsum");
    }

    /**
     * The common assists the filter names (items comassist1, comassist2, ...) with the ids chosen
     * for each; an empty set means the assist is grouped on but not narrowed.
     */
    public List<Tuple2<String, Set<Long>>> getComAssistValsList() {
        List<Tuple2<String, Set<Long>>> list = new ArrayList<>();
        for (String key : getCommonAssistKeys()) {
            list.add(new Tuple2<>(key, new LinkedHashSet<>(readIds(filterInfo.getValue(key)))));
        }
        return list;
    }

    /** The field keys of the common assists the filter names, in their order. */
    public List<String> getCommonAssistKeys() {
        List<String> keys = new ArrayList<>();
        for (FilterItemInfo item : filterInfo.getFilterItems()) {
            String name = item.getPropName();
            if (name != null && name.toLowerCase().matches(COMASSIST + "\\d+")) {
                keys.add(name.toLowerCase());
            }
        }
        keys.sort((a, b) -> Integer.compare(Integer.parseInt(a.substring(COMASSIST.length())),
                Integer.parseInt(b.substring(COMASSIST.length()))));
        return keys;
    }

    /**
     * The common assists of the first organisation's book that the filter names, in the book's
     * order.
     */
    public List<CommonAssist> getCommonAssists() {
        List<String> keys = getCommonAssistKeys();
        List<CommonAssist> assists = new ArrayList<>();
        for (CommonAssist assist : ComAssistTable.load(getPorg(), bookType).getCommonAssists()) {
            if (keys.contains(assist.getKey())) {
                assists.add(assist);
            }
        }
        return assists;
    }

    /** The keys of getCommonAssists, the columns the rows are grouped by. */
    public List<String> getCommonAssistsForGroup() {
        List<String> keys = new ArrayList<>();
        getCommonAssists().forEach(assist -> keys.add(assist.getKey()));
        return keys;
    }

    /** The common-assist columns of the balance tables. */
    public List<String> getCOMASSIST_BAL_LIST() {
        return getCommonAssistKeys();
    }

    /** The common-assist columns of the voucher entries. */
    public List<String> getCOMASSIST_VOUCHER_LIST() {
        List<String> list = new ArrayList<>();
        for (String key : getCommonAssistKeys()) {
            list.add("entries." + key);
        }
        return list;
    }

    /** One "in" filter per common assist with chosen values, on the balance columns. */
    public List<QFilter> getComAssistFiltersForBal() {
        return getComAssistFiltersForBill(key -> key);
    }

    /** One "in" filter per common assist with chosen values, on the property that keyMapper names. */
    public List<QFilter> getComAssistFiltersForBill(Function<String, String> keyMapper) {
        List<QFilter> filters = new ArrayList<>();
        for (Tuple2<String, Set<Long>> vals : getComAssistValsList()) {
            if (!vals.t2.isEmpty()) {
                filters.add(new QFilter(keyMapper.apply(vals.t1), "in", vals.t2));
            }
        }
        return filters;
    }

    // ---- assist dimensions ----------------------------------------------------------------

    /**
     * The entity type, select items (aliased by flex field) and filters with which the entity is
     * queried by the assist dimensions the filter asks values for; empty when it asks for none.
     * Rows without a value of every such dimension drop out.
     */
    public Optional<FlexDynamicOrmVO> buildFlexDynamicOrmVO(String entityName) {
        List<AssistFilterEntry> entries = FlexUtils.buildAssistFilterInfo(filterInfo, null);
        entries.removeIf(entry -> entry.getValues().isEmpty());
        if (entries.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(FlexDynamicOrmBuildHelper.build(entityName, entries, OrmJoinType.FORCE_INNER, true));
    }

    // ---- helpers --------------------------------------------------------------------------

    /** The book of the organisation for the chosen book type, or null. */
    protected DynamicObject getBook(long org) {
        return QueryServiceHelper.queryOne("gl_accountbook", "id, org, basecurrency, accounttable, startperiod, curperiod",
                new QFilter[]{new QFilter("org", "=", org), new QFilter("bookstype", "=", bookType)});
    }

    /**
     * Splits the filters for parallel queries: the "in" filter on splitField is cut into at most
     * parallelism parts of equal size (RptUtil.splitQFilterByFixedSize), each part with all other
     * filters. Without such a filter the filters come back as the only part.
     */
    public static List<QFilter[]> splitQFilter(QFilter[] filters, String splitField, int parallelism) {
        int at = RptUtil.indexOfSplitFilter(filters, splitField);
        int count = at < 0 ? 0 : ((Collection<?>) filters[at].getValue()).size();
        int parts = Math.min(parallelism, Math.max(1, count));
        return RptUtil.splitQFilterByFixedSize(filters, splitField,
                parallelism <= 1 ? 0 : Math.max(1, (count + parts - 1) / parts));
    }

    /** Sums the sumBy fields per group of the groupBy fields. */
    public static DataSet gainSumSet(DataSet ds, String[] groupBy, String[] sumBy) {
        kd.bos.algo.GroupbyDataSet grouped = ds.groupBy(groupBy);
        for (String sum : sumBy) {
            grouped = grouped.sum(sum);
        }
        return grouped.finish();
    }
}
