package kd.fi.gl.report;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.business.service.comassist.CommonAssistGroup;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.util.FlexUtils;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.util.AssgrpUtil;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;

import org.apache.commons.lang3.tuple.Triple;

/**
 * The parsed filter of the cash flow report (gl_rpt_cashflow): the organisation, book, period,
 * currency and display members of QueryParamRpt, and what the cash flow query adds. A query by
 * period (searchtype 0) reads the cash flow records of whole periods; a query by date (searchtype
 * 1) reads the periods holding the start and end dates and takes off the vouchers of those periods
 * booked outside the dates. InitCashFlowQueryParam sets the same members for the opening cash flow.
 *
 * Filter items read beyond QueryParamRpt's: cfitemlevel (the deepest item level shown, every level
 * when not set), cfitem (the items shown, gl_cashflowitem objects; every item when not set),
 * unshowinsidecf and onlyshowinsidecf (leave out, or keep only, the amounts with internal units as
 * assist values). Custom parameters of the query: outputflagvalue (Boolean, flag the net amount
 * rows) and ComAssistEntityListStr (the captions of the common-assist columns, as the page sends
 * them).
 */
public class CashFlowQueryParam extends MulOrgQPRpt {

    private static final long serialVersionUID = 1L;

    private static final String ITEM = "gl_cashflowitem";

    private boolean queryByPeriod;
    private boolean queryFromInit;
    private boolean oriCurrencyEnabled = true;
    private boolean outputFlagValue;
    private int itemLevel;
    private transient CommonAssistGroup commonAssistGroup;

    public CashFlowQueryParam(FilterInfo filterInfo, String entityId, ReportQueryParam param) {
        super(filterInfo, entityId);
        param.getCustomParam().forEach(this::setCustomParam);
        this.queryByPeriod = getSearchType() != 1;
        this.outputFlagValue = Boolean.TRUE.equals(param.getCustomParam().get("outputflagvalue"));
    }

    public boolean isQueryByPeriod() {
        return queryByPeriod;
    }

    public void setQueryByPeriod(boolean queryByPeriod) {
        this.queryByPeriod = queryByPeriod;
    }

    /** The opening cash flow (gl_initcashflow) is read instead of the periods' records. */
    public boolean isQueryFromInit() {
        return queryFromInit;
    }

    public void setQueryFromInit(boolean queryFromInit) {
        this.queryFromInit = queryFromInit;
    }

    /** The first period read: the start period, or the period of the start date. */
    public long getPeriodIdByQueryType() {
        return queryByPeriod ? getStartPeriod() : periodOf(getStartDate());
    }

    /** The last period read: the end period, or the period of the end date. */
    public long getPeriodEndIdByQueryType() {
        return queryByPeriod ? getEndPeriod() : periodOf(getEndDate());
    }

    private long periodOf(Date date) {
        DynamicObject period = PeriodUtil.getPeriodByDate(date, getPeriodType());
        return period == null ? 0L : period.getLong("id");
    }

    public Date getDateBegin() {
        return getStartDate();
    }

    public Date getDateEnd() {
        return getEndDate();
    }

    /** One currency is chosen by id, so the original-currency amounts add up. */
    public boolean isSingleCurrencySpecified() {
        return getCurType() == CurType.NATIVE || getCurType() == CurType.FOREIGN;
    }

    /** The original-currency columns may show (the currency choice decides whether they do). */
    public boolean isOriCurrencyEnabled() {
        return oriCurrencyEnabled;
    }

    public void setOriCurrencyEnabled(boolean oriCurrencyEnabled) {
        this.oriCurrencyEnabled = oriCurrencyEnabled;
    }

    public boolean isOutputFlagValue() {
        return outputFlagValue;
    }

    public void setOutputFlagValue(boolean outputFlagValue) {
        this.outputFlagValue = outputFlagValue;
    }

    /** The deepest item level shown: the filter's, else the deepest level of the items. */
    public int getItemLevel() {
        if (itemLevel <= 0) {
            int level = getFilterInfo().getInt("cfitemlevel");
            itemLevel = level > 0 ? level : GLUtil.getCFItemMaxLevel(getPorg());
        }
        return itemLevel;
    }

    public void setItemLevel(int itemLevel) {
        this.itemLevel = itemLevel;
    }

    /** The master ids of the items the filter picks (cfitem), or null when it picks none. */
    public Set<Long> getCustomFilteredItemMasterIds() {
        List<Long> ids = readIds(getFilterInfo().getValue("cfitem"));
        if (ids.isEmpty()) {
            return null;
        }
        Set<Long> masterIds = new LinkedHashSet<>();
        QueryServiceHelper.query(ITEM, "masterid", new QFilter[]{new QFilter("id", "in", ids)})
                .forEach(item -> masterIds.add(item.getLong("masterid")));
        return masterIds;
    }

    public boolean isUnShowInsideCf() {
        return getFilterInfo().getBoolean("unshowinsidecf");
    }

    public boolean isOnlyShowInsideCf() {
        return getFilterInfo().getBoolean("onlyshowinsidecf");
    }

    // ---- assist dimensions and common assists --------------------------------------------

    /**
     * The entity type, filters and select items with which the cash flow records are read by the
     * assist values the filter asks for; null when it asks for none.
     */
    public Triple<MainEntityType, List<QFilter>, List<String>> getCashflowOrmInfo() {
        return ormInfo("gl_cashflow");
    }

    /** As getCashflowOrmInfo, for the cash flow records not yet in the periods' records. */
    public Triple<MainEntityType, List<QFilter>, List<String>> getCashflowLogOrmInfo() {
        return ormInfo("gl_cashflow_log");
    }

    private Triple<MainEntityType, List<QFilter>, List<String>> ormInfo(String entityName) {
        return buildFlexDynamicOrmVO(entityName)
                .map(vo -> Triple.of(vo.getMainEntityType(), vo.getFilters(), vo.getSelectFields())).orElse(null);
    }

    /** The main items (not supplementary) kept by assist dimension. */
    public Set<Long> getCashFlowItemIdsByAssistType() {
        return assistItemIds(new QFilter("type", "!=", "3"));
    }

    /** The supplementary items (type 3) kept by assist dimension. */
    public Set<Long> getCashFlowSuppleItemIds() {
        return assistItemIds(new QFilter("type", "=", "3"));
    }

    private Set<Long> assistItemIds(QFilter typeFilter) {
        Set<Long> ids = new LinkedHashSet<>();
        QueryServiceHelper.query(ITEM, "id", new QFilter[]{BaseDataServiceHelper.getBaseDataFilter(ITEM, getPorg()),
                new QFilter("isassist", "=", true), typeFilter}).forEach(item -> ids.add(item.getLong("id")));
        return ids;
    }

    /** The assist groups holding the assist values the filter asks for, or null when it asks none. */
    public Set<Long> getAssgrpIds() {
        List<AssistFilterEntry> entries = FlexUtils.buildAssistFilterInfo(getFilterInfo(), null);
        entries.removeIf(entry -> entry.getValues().isEmpty());
        return entries.isEmpty() ? null : AssgrpUtil.queryAssgrpIds(entries);
    }

    /** The common assists of the first organisation's book, or of the group set. */
    public List<CommonAssist> getCommonAssists() {
        return commonAssistGroup != null ? commonAssistGroup.getFields()
                : CommonAssistUtil.getFields(Collections.singleton(getPorg()), getBookType());
    }

    public void setCommonAssistGroup(CommonAssistGroup commonAssistGroup) {
        this.commonAssistGroup = commonAssistGroup;
    }
}
