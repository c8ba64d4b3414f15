package kd.fi.gl.reciprocal;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.fi.gl.reciprocal.simulate.balance.vo.AssistVO;

/**
 * A reciprocal scheme: reciprocal accounts (by master id) that share their reciprocal assist
 * dimensions (the flex fields of their check items with reciprocal check on, such as the
 * customer), for the currencies given (0: every currency). Items of such accounts are written off
 * against each other per value of those dimensions. A report sets on it what its simulated
 * write-off reads: the books, the booked-date cutoff, the aging date and ranges, the assist
 * dimensions it shows and the common-assist values it narrows to.
 */
public class ReciprocalScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<Long> accountList;
    private final List<String> rcpFlexFields;
    private final List<Long> currencies;

    private long bookType;
    private long accountTableId;
    private long periodType;
    private Set<Long> childOrgs;
    private Date bookedDate;
    private boolean showByamount;
    private Date expiredate;
    private boolean showByExpireDate;
    private Map<String, AssistVO> assistVOMap;
    private Map<String, Tuple<Integer, Integer>> overDueRangeMap;
    private Map<String, Tuple<Integer, Integer>> unDueRangeMap;
    private boolean synCurrency;
    private Map<String, Set<Long>> comAssistFilterMap;
    private Long queryEndPeriodId;

    public ReciprocalScheme(Set<Long> accountList, List<String> rcpFlexFields, List<Long> currencies) {
        this.accountList = accountList;
        this.rcpFlexFields = rcpFlexFields;
        this.currencies = currencies;
    }

    /** The accounts' master ids. */
    public Set<Long> getAccountList() {
        return accountList;
    }

    /** The flex fields of the reciprocal assist dimensions, sorted. */
    public List<String> getRcpFlexFields() {
        return rcpFlexFields;
    }

    /** The currencies; one 0 stands for every currency. */
    public List<Long> getCurrencies() {
        return currencies;
    }

    public long getBookType() {
        return bookType;
    }

    public void setBookType(long bookType) {
        this.bookType = bookType;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public void setPeriodType(long periodType) {
        this.periodType = periodType;
    }

    /** The organisations whose records are read. */
    public Set<Long> getChildOrgs() {
        return childOrgs;
    }

    public void setChildOrgs(Set<Long> childOrgs) {
        this.childOrgs = childOrgs;
    }

    /** Records booked after this moment are left out. */
    public Date getBookedDate() {
        return bookedDate;
    }

    public void setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
    }

    /** Items are shown by their own amounts, not written off against each other. */
    public boolean isShowByamount() {
        return showByamount;
    }

    public void setShowByamount(boolean showByamount) {
        this.showByamount = showByamount;
    }

    /** The date the items' ages are counted to. */
    public Date getExpiredate() {
        return expiredate;
    }

    public void setExpiredate(Date expiredate) {
        this.expiredate = expiredate;
    }

    /** Ages count from each item's due date instead of its business date. */
    public boolean isShowByExpireDate() {
        return showByExpireDate;
    }

    public void setShowByExpireDate(boolean showByExpireDate) {
        this.showByExpireDate = showByExpireDate;
    }

    /** The assist dimensions shown, by flex field. */
    public Map<String, AssistVO> getAssistVOMap() {
        return assistVOMap;
    }

    public void setAssistVOMap(Map<String, AssistVO> assistVOMap) {
        this.assistVOMap = assistVOMap;
    }

    /** Overdue ranges by column key: (first day, last day), last day 0 for open-ended. */
    public Map<String, Tuple<Integer, Integer>> getOverDueRangeMap() {
        return overDueRangeMap;
    }

    public void setOverDueRangeMap(Map<String, Tuple<Integer, Integer>> overDueRangeMap) {
        this.overDueRangeMap = overDueRangeMap;
    }

    /** Not-yet-due ranges by column key, in negative days: (-first, -last), last 0 for open-ended. */
    public Map<String, Tuple<Integer, Integer>> getUnDueRangeMap() {
        return unDueRangeMap;
    }

    public void setUnDueRangeMap(Map<String, Tuple<Integer, Integer>> unDueRangeMap) {
        this.unDueRangeMap = unDueRangeMap;
    }

    /** All currencies are merged into the local currency. */
    public boolean isSynCurrency() {
        return synCurrency;
    }

    public void setSynCurrency(boolean synCurrency) {
        this.synCurrency = synCurrency;
    }

    /** The common assists narrowed to values, by key (comassist1). */
    public Map<String, Set<Long>> getComAssistFilterMap() {
        return comAssistFilterMap;
    }

    public void setComAssistFilterMap(Map<String, Set<Long>> comAssistFilterMap) {
        this.comAssistFilterMap = comAssistFilterMap;
    }

    /** The last period whose records are read. */
    public Long getQueryEndPeriodId() {
        return queryEndPeriodId;
    }

    public void setQueryEndPeriodId(Long queryEndPeriodId) {
        this.queryEndPeriodId = queryEndPeriodId;
    }
}
