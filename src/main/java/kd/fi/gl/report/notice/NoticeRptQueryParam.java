package kd.fi.gl.report.notice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.entity.report.FilterItemInfo;

/**
 * The query of the intercompany notice reports: which notices (form gl_acnotice or gl_cfnotice)
 * of which org, over which booking dates, in which currency, and how the rows are sorted.
 * type is the notice type: "0" notices the org sent, "1" notices it received. noticeCheckType
 * "1" checks in local currency (the notices' localcur and locamount), any other value in original
 * currency. checkStatus "0" or "1" keeps notices in that check state, any other value keeps both.
 * opOrgIds, when not empty, keeps the notices whose peer org is one of them. tableHeadFilters are
 * the report grid's column filters; sortInfo is the grid's sort ("sendbillno desc"). param names
 * the query (e.g. the report page) under which an over-size result is recorded.
 */
public class NoticeRptQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String formId;
    private String param;
    private String type = "0";
    private String noticeCheckType = "0";
    private String checkStatus;
    private Boolean includeCheckOutNotices = Boolean.FALSE;
    private Long orgId;
    private List<Long> opOrgIds = new ArrayList<>();
    private Date startDate;
    private Date endDate;
    private Long currencyId;
    private List<FilterItemInfo> tableHeadFilters = new ArrayList<>();
    private String sortInfo;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNoticeCheckType() {
        return noticeCheckType;
    }

    public void setNoticeCheckType(String noticeCheckType) {
        this.noticeCheckType = noticeCheckType;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public Boolean getIncludeCheckOutNotices() {
        return includeCheckOutNotices;
    }

    public void setIncludeCheckOutNotices(Boolean includeCheckOutNotices) {
        this.includeCheckOutNotices = includeCheckOutNotices;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public List<Long> getOpOrgIds() {
        return opOrgIds;
    }

    public void setOpOrgIds(List<Long> opOrgIds) {
        this.opOrgIds = opOrgIds;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public List<FilterItemInfo> getTableHeadFilters() {
        return tableHeadFilters;
    }

    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }
}
