/*
 * Holds the state of one subsidiary ledger query for the current thread. open() builds it from a
 * batch row and the report query parameters and stores it in a ThreadLocal, so deeper code reaches
 * it through getCurrent() without passing it along. close() empties that slot, which suits
 * try-with-resources. Account lookups and voucher type numbers are loaded lazily on first access
 * and then reused for the rest of the query. Sort settings are parsed from "sort" filter items on
 * the first call to getSortExtVoucherFields, and getSortType and getSortExtFieldAlias return null
 * until that call has run.
 */
package kd.fi.gl.report.subsidiary.v2.core;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.enums.SubsiDiarySortFieldEnum;
import kd.fi.gl.report.QueryParamFactory;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.subsidiary.v2.batch.SubsiBatchRow;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.SubsiDiaryHelper;

public class SubsidiaryQueryContext implements AutoCloseable {
    /**
     * One context per thread. A second open() replaces the earlier one, and close() sets the slot
     * to null rather than restoring a previous context.
     */
    private static final ThreadLocal<SubsidiaryQueryContext> current = new ThreadLocal<>();
    private final SubsiBatchRow batchRow;
    private final FilterInfo filter;
    private final ReportQueryParam reportQueryParam;
    private final QueryParamRpt queryParam;

    private final List<FlexUtils.AssistFilterEntry> assistFilterEntries;

    /**
     * Read from configuration once per context; setDetailLimit can override it for this query
     * only.
     */
    private int detailLimit = ReportConfiguration.SUBSIDIARY_DISPLAY_LIMIT.getInt();
    /**
     * key:acctId, value:acctMasterId
     */
    private Map<Long, Long> id2MidCache;
    /**
     * key:acctMasterId, value:(acctNumber, accountDC, acctId)
     */
    private Map<Long, ThreeTuple<String, String, Long>> mid2IdNumDcCache;
    /**
     * key:vchTypeId, value: number
     */
    private Map<Long, String> vchTypeCache;
    /**
     * sortExtFieldAlias, sortExtVoucherFields and sortType are parallel lists. They are filled
     * together, one element per sort column, so the same index refers to the same column in all
     * three.
     */
    private List<String> sortExtFieldAlias;
    private List<String> sortExtVoucherFields;
    private List<String> sortType;
    /**
     * Prefix for sort column aliases, so that a sort on billno is read as s_billno, apart from the
     * plain billno column that is selected anyway.
     */
    private static final String MASK = "s_";

    private SubsidiaryQueryContext(SubsiBatchRow batchRow, ReportQueryParam reportQueryParam) {
        this.batchRow = batchRow;
        this.filter = reportQueryParam.getFilter();
        // Taken from a per-thread cache keyed by the filter and the ledger entity name, so
        // repeated builds on the same thread can share one parameter object.
        this.queryParam = QueryParamFactory.createOrGetWithThreadCache(filter, "gl_rpt_subsidiaryledger");
        this.reportQueryParam = reportQueryParam;
        // Copied into a new list, so the entries this context exposes are its own list and not the
        // batch row's.
        this.assistFilterEntries = new ArrayList<>(batchRow.getAssistEntryValues());
    }

    public static SubsidiaryQueryContext open(SubsiBatchRow batchRow, ReportQueryParam reportQueryParam) {
        current.set(new SubsidiaryQueryContext(batchRow, reportQueryParam));
        return current.get();
    }

    public boolean isExportAll() {
        return SubsiDiaryHelper.isExportAll(getQueryParam().getFilterInfo());
    }

    public long getOrgId() {
        // Only the first selected organisation is used.
        return queryParam.getOrgs().get(0);
    }

    /**
     * 根据批行或查询参数，获取科目masterId的限定范围
     *
     * @return 科目masterId
     */
    public Set<Long> getAcctMids() {
        // A single-row batch or a total batch covers every account master id allowed by the query.
        // Any other batch row stands for exactly one account, its own master id.
        return batchRow.isSingleBatchRow() || batchRow.isTotalBatch()
                ? SubsiDiaryHelper.getAcctMasterIdsNew(getQueryParam())
                : Collections.singleton(batchRow.getAcctMid());
    }

    /**
     * 根据批行或查询参数，获取科目限定范围（含历史替代科目）
     *
     * @return 科目id
     */
    public Object[] getHistoryAccountIds() {
        // Stays null for single-row and total batches, which leaves the history lookup
        // unrestricted by account. Otherwise it holds the batch row's one master id.
        Set<Long> mIds = null;
        if (!batchRow.isSingleBatchRow() && !batchRow.isTotalBatch()) {
            mIds = Sets.newHashSet(batchRow.getAcctMid());
        }
        return RptAccountServiceHelper.queryHistoryAcctIdsByEOrgAndAssistItems(queryParam, mIds).toArray();
    }

    /**
     * @return 启用核算项目的集合
     */
    public List<FlexUtils.AssistFilterEntry> getAssistEntries() {
        return assistFilterEntries;
    }

    /**
     * Returns the live key set of the cache. Every master id with no account found is stored under
     * key 0, so such masters all share that one key and the last one wins.
     */
    public Set<Long> getAcctIdsOnEndPeriod() {
        if (id2MidCache == null) {
            initAccountCache();
        }
        return id2MidCache.keySet();
    }

    private void initAccountCache() {
        mid2IdNumDcCache = new HashMap<>(128);
        id2MidCache = new HashMap<>(128);
        // The maps are created before this check. A missing end period therefore leaves them empty
        // but non-null, and the lookups return their defaults instead of trying to load again.
        DynamicObject periodDyo = BusinessDataServiceHelper.loadSingleFromCache(
                getQueryParam().getEndPeriod(), "bd_period", "begindate, enddate");
        if (periodDyo == null) {
            return;
        }
        Set<Long> acctMidRange = getAcctMids();
        QFilter midF = new QFilter("masterid", "in", acctMidRange);
        // When several account rows share a master id, the row read last overwrites the earlier
        // ones in mid2IdNumDcCache.
        RptAccountServiceHelper.queryAccountDataByEOrg(queryParam, "id, masterid, number, dc", midF).forEach(acct -> {
            long mid = acct.getLong("masterid"), id = acct.getLong("id");
            String number = acct.getString("number");
            mid2IdNumDcCache.put(mid, new ThreeTuple<>(
                    number,
                    acct.getString("dc"),
                    id));
        });
        // Walks the requested range, not the query result. This fills the reverse map for every
        // requested master, using id 0 when no account was found.
        for (Long mid : acctMidRange) {
            ThreeTuple<String, String, Long> tuple = mid2IdNumDcCache.get(mid);
            long id = tuple == null ? 0L : tuple.item3;
            id2MidCache.put(id, mid);
        }
    }

    public Long getAccountMidFromCache(Long acctIdOnEndPeriod) {
        if (id2MidCache == null) {
            initAccountCache();
        }
        return id2MidCache.getOrDefault(acctIdOnEndPeriod, 0L);
    }

    public Long getAccountIdFromCache(Long acctMasterId) {
        if (mid2IdNumDcCache == null) {
            initAccountCache();
        }
        return Optional.ofNullable(mid2IdNumDcCache.get(acctMasterId)).map(t -> t.item3).orElse(0L);
    }

    public String getAccountDcFromCache(Long acctMasterID) {
        if (mid2IdNumDcCache == null) {
            initAccountCache();
        }
        // Defaults to "1", the same value the voucher rows compare against to put quantities on
        // the debit side.
        return Optional.ofNullable(mid2IdNumDcCache.get(acctMasterID)).map(t -> t.item2).orElse("1");
    }

    public String getAccountNumberFromCache(Long acctMasterID) {
        if (mid2IdNumDcCache == null) {
            initAccountCache();
        }
        return Optional.ofNullable(mid2IdNumDcCache.get(acctMasterID)).map(t -> t.item1).orElse("");
    }

    /**
     * Every voucher type is loaded once per context. An unknown id gives "".
     */
    public String getVchTypeFromCache(Long pk) {
        if (vchTypeCache == null) {
            vchTypeCache = new HashMap<>();
            BusinessDataServiceHelper.loadFromCache("gl_vouchertype", "number", new QFilter[0])
                    .forEach((id, vchType) -> {
                        String s = vchTypeCache.put((Long) id, vchType.getString("number"));
                    });
        }
        return vchTypeCache.getOrDefault(pk, "");
    }

    public List<String> getSortType() {
        return sortType;
    }

    /**
     * @return key:結果集中的字段名, alias
     * eg:[s_flexfield_field8, s_billno]
     */
    public List<String> getSortExtFieldAlias() {
        return sortExtFieldAlias;
    }

    /**
     * @return 额外用于排序的会计分录字段，eg:[entries.exrate s_exrate]
     */
    public List<String> getSortExtVoucherFields() {
        // Only sortExtVoucherFields is checked for null, so all three lists are built in this one
        // pass.
        if (sortExtVoucherFields == null) {
            this.sortExtFieldAlias = new ArrayList<>(4);
            this.sortExtVoucherFields = new ArrayList<>(4);
            this.sortType = new ArrayList<>(4);
            List<FilterItemInfo> itemInfoList = queryParam.getFilterInfo().getFilterItems();
            for (FilterItemInfo filterItemInfo : itemInfoList) {
                String propName = filterItemInfo.getPropName();
                if (!propName.startsWith("sort")) {
                    continue;
                }
                // Removes the "sort" prefix, for example "sortentries.exrate" becomes
                // "entries.exrate".
                String sortFieldName = propName.substring(4);
                // 默认排序字段映射为凭证字段
                if (PRESET_SORT_FIELDS.containsKey(sortFieldName) || "entries.entrydc".equals(sortFieldName)) {
                    // Preset keys are selected through the voucher field mapped in
                    // PRESET_SORT_FIELDS, for example the BILLNO key becomes "billno s_<key>".
                    sortExtFieldAlias.add(MASK + sortFieldName);
                    sortExtVoucherFields.add(PRESET_SORT_FIELDS.getOrDefault(sortFieldName, sortFieldName) + " " + MASK + sortFieldName);
                } else {
                    if (sortFieldName.startsWith("entries")) {
                        // Entry fields keep their full path in the select but drop "entries." in
                        // the alias: "entries.exrate" becomes "entries.exrate s_exrate".
                        String fieldName = sortFieldName.substring("entries.".length());
                        sortExtFieldAlias.add(MASK + fieldName);
                        sortExtVoucherFields.add(sortFieldName + " " + MASK + fieldName);
                    } else {
                        sortExtFieldAlias.add(MASK + sortFieldName);
                        sortExtVoucherFields.add(sortFieldName + " " + MASK + sortFieldName);
                    }
                }
                // The filter value gives the direction of this column and keeps sortType aligned
                // with the other two lists.
                sortType.add(filterItemInfo.getValue().toString());
                // A sort on voucher number also adds an ascending sort on the entry sequence, so
                // entries of one voucher stay in their own order.
                if (Objects.equals(sortFieldName, SubsiDiarySortFieldEnum.BILLNO.getNumber())) {
                    sortExtFieldAlias.add(MASK + "seq");
                    sortExtVoucherFields.add("entries.seq " + MASK + "seq");
                    sortType.add("asc");
                }
            }
        }
        return sortExtVoucherFields;
    }

    private static final Map<String, String> PRESET_SORT_FIELDS = new HashMap<String, String>() {
        private static final long serialVersionUID = -7941447971478101630L;

        {
            put(SubsiDiarySortFieldEnum.BILLNO.getNumber(), "billno");
            put(SubsiDiarySortFieldEnum.TYPENUMBER.getNumber(), "vouchertype.number");
            put(SubsiDiarySortFieldEnum.BIZDATE.getNumber(), "bizdate");
            put(SubsiDiarySortFieldEnum.BOOKDATE.getNumber(), "bookeddate");
        }
    };

    public void cache(String key, String value) {
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);
        // The key is the batch's cache id, then "#", then the caller's key, so values are scoped
        // to one batch. get() builds the same form.
        String cacheKey = getReportQueryParam().byBatchInfo().getBatchBy().getCacheId() + "#" + key;
        cache.put(cacheKey, value);
    }

    public String get(String key) {
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);
        String cacheKey = getReportQueryParam().byBatchInfo().getBatchBy().getCacheId() + "#" + key;
        return cache.get(cacheKey);
    }

    @Override
    public void close() {
        current.set(null);
    }

    public static SubsidiaryQueryContext getCurrent() {
        SubsidiaryQueryContext context = current.get();
        // The assert only runs when assertions are enabled. Without them, a thread that never
        // opened a context gets null.
        assert context != null;
        return context;
    }

    public static SubsidiaryQueryContext setCurrent(SubsidiaryQueryContext context) {
        // Lets a context that was opened on one thread be installed on another.
        current.set(context);
        return getCurrent();
    }

    public QueryParamRpt getQueryParam() {
        return queryParam;
    }

    public SubsiBatchRow getBatchRow() {
        return batchRow;
    }

    public ReportQueryParam getReportQueryParam() {
        return reportQueryParam;
    }

    public boolean isNoZeroAmountHideGrp() {
        return queryParam.isNoZeroAmount();
    }

    public boolean isNoZeroAmountHidePeriod() {
        return queryParam.getFilterInfo().getBoolean("nozeroperiod");
    }

    public int getDetailLimit() {
        return detailLimit;
    }

    public void setDetailLimit(int detailLimit) {
        this.detailLimit = detailLimit;
    }
}
