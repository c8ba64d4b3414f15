package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;

/**
 * The cash flow query parameter of the opening cash-flow items (InitCFItemQueryRpt): not parsed
 * from a filter but set member by member from the account book (organisation, book type, account
 * table, local currency, org view, the cash-flow init period as start and end period), the
 * currency choice and the common assists, whose keys and chosen values are the list
 * getComAssistValsList hands out.
 */
public class InitCashFlowQueryParam extends CashFlowQueryParam {

    private static final long serialVersionUID = 1L;

    private String entityId;
    private OrgType orgType;
    private boolean showComassist;
    private long porg;
    private Set<Long> filteredChildOrg = new LinkedHashSet<>();
    private long bookType;
    private long accountTable;
    private long curLocal;
    private long orgViewId;
    private CurType curType = CurType.BASE;
    private boolean synCurrency;
    private boolean allCurrency;
    private final List<Tuple2<String, Set<Long>>> comAssistValsList = new ArrayList<>();

    public InitCashFlowQueryParam() {
        super(new FilterInfo(), null, new ReportQueryParam());
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    @Override
    public OrgType getOrgType() {
        return orgType;
    }

    public void setOrgType(OrgType orgType) {
        this.orgType = orgType;
    }

    @Override
    public boolean isShowComassist() {
        return showComassist;
    }

    public void setShowComassist(boolean showComassist) {
        this.showComassist = showComassist;
    }

    @Override
    public long getPorg() {
        return porg;
    }

    public void setPorg(long porg) {
        this.porg = porg;
    }

    @Override
    public Set<Long> getFilteredChildOrg() {
        return filteredChildOrg;
    }

    public void setFilteredChildOrg(Set<Long> filteredChildOrg) {
        this.filteredChildOrg = filteredChildOrg;
    }

    @Override
    public long getBookType() {
        return bookType;
    }

    public void setBookType(long bookType) {
        this.bookType = bookType;
    }

    @Override
    public long getAccountTable() {
        return accountTable;
    }

    public void setAccountTable(long accountTable) {
        this.accountTable = accountTable;
    }

    @Override
    public long getCurLocal() {
        return curLocal;
    }

    public void setCurLocal(long curLocal) {
        this.curLocal = curLocal;
    }

    @Override
    public long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(long orgViewId) {
        this.orgViewId = orgViewId;
    }

    @Override
    public CurType getCurType() {
        return curType;
    }

    public void setCurType(CurType curType) {
        this.curType = curType;
    }

    @Override
    public boolean isSynCurrency() {
        return synCurrency;
    }

    public void setIsSynCurrency(boolean synCurrency) {
        this.synCurrency = synCurrency;
    }

    @Override
    public boolean isAllCurrency() {
        return allCurrency;
    }

    public void setIsAllCurrency(boolean allCurrency) {
        this.allCurrency = allCurrency;
    }

    /** The common assists and their chosen values, as set: the list itself, for adding to. */
    @Override
    public List<Tuple2<String, Set<Long>>> getComAssistValsList() {
        return comAssistValsList;
    }

    @Override
    public List<String> getCommonAssistKeys() {
        List<String> keys = new ArrayList<>();
        comAssistValsList.forEach(vals -> keys.add(vals.t1));
        return keys;
    }
}
