/*
 * Derives, once at construction, the fixed boolean switches and starting account level that steer
 * a multi-organisation account balance query, reading them from a MulOrgQPRpt. Several flags
 * combine more than one query option, so code reading a StateChart sees the effective setting
 * rather than the raw user choice. Every field is final and exposed only through getters, so an
 * instance never changes after it is built.
 */
package kd.fi.gl.report.accbalance.v2.model;

import kd.fi.gl.report.CurType;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.AccBalQueryUtil;

/**
 * 多核算会计主体科目余额表取值标志 内核   运行过程中标志
 *
 */
public class StateChart {
    /**
     * 查询是否需要显示核算会计主体
     */
    private final boolean showOrg;
    /**
     * 查询是否需要显示核算会计主体树
     */
    private final boolean showOrgTree;
    /**
     * 是否只显示明细科目
     */
    private final boolean showLeafAccount;
    /**
     * 查询是否需要显示币别
     */
    private final boolean showCurrency;
    /**
     * 查询是否需要按币别取值
     */
    private final boolean queryCurrency;
    /**
     * 是否是外币
     */
    private final boolean foreignCurr;

    /**
     * 是否需要显示报告币别
     */
    private final boolean showRptCurr;

    /**
     * 是否需要显示数量
     */
    private final boolean showQty;

    /**
     * 是否需要显示合计数量
     */
    private final boolean showSumQty;

    /**
     * 是否启用多计量单位数量合计
     */
    private final boolean mulUnitSumEnabled;
    /**
     * 查询是否需要显示辅助核算项
     */
    private final boolean showAssist;

    /**
     * 查询是否需要显示公共辅助核算项
     */
    private final boolean showComAssist;

    /**
     * 是否需要查询辅助核算组合（显示辅助核算项且需要带明细汇总）
     */
    private final boolean queryAssgrp;

    /**
     * 是否需要显示方向
     */
    private final boolean showByDc;

    /**
     * 是否需要查询本位币取值
     */
    private final boolean queryLocalCurrency;

    /**
     * 外币是否需要取对应的本位币取值
     */
    private final boolean queryMulLocalCur;

    /**
     * 是否隐藏未使用的科目或者辅助属性（只显示明细科目时也隐藏）
     */
    private final boolean hideUnused;

    /**
     * 是否填补无数据科目
     */
    private final boolean fillNoDataAccount;

    /**
     * 组织本位币是否相同
     */
    private final boolean singleLocalCrr;

    /**
     * 开始级次
     */
    private final int accountBeginLevel;

    public StateChart(MulOrgQPRpt qpRpt) {
        this.showOrgTree = qpRpt.isShowOrgTree();
        // Showing the organisation tree implies showing the organisation, so showOrg is true
        // whenever showOrgTree is, even if isShowOrg() returns false.
        this.showOrg = qpRpt.isShowOrg() || this.showOrgTree;
        this.showCurrency = qpRpt.isShowCurrency();
        this.queryCurrency = qpRpt.isQueryCurrency();
        this.foreignCurr = qpRpt.getCurType() == CurType.FOREIGN;
        this.showQty = qpRpt.isShowQty();
        this.showSumQty = qpRpt.isShowSumQty();
        //固定为showSumQty
        this.mulUnitSumEnabled = qpRpt.isShowSumQty();
        this.showAssist = qpRpt.isShowAssist();
        this.showComAssist = qpRpt.isShowComassist();
        this.showLeafAccount = qpRpt.isShowLeafAccount();
        // Assist combinations are queried only when assist items are shown and
        // AccBalQueryUtil.needCollectWithDetail also holds.
        this.queryAssgrp = qpRpt.isShowAssist() && AccBalQueryUtil.needCollectWithDetail(qpRpt);
        this.showByDc = qpRpt.isShowDataByDC();
        this.showRptCurr = qpRpt.isShowRpt();
        // Any positive getCurLocal() value turns this on; zero or a negative value leaves it off.
        this.queryLocalCurrency = qpRpt.getCurLocal() > 0;
        String localeCurType = qpRpt.getLocaleCurType();
        // Both a null locale currency type and the literal "LocalCurrency" leave this off.
        this.queryMulLocalCur = localeCurType != null && !"LocalCurrency".equals(localeCurType);
        // Showing leaf accounts only forces hiding unused entries even when the query's own hide
        // option is false.
        this.hideUnused = qpRpt.isHideUnused() || qpRpt.isShowLeafAccount();
        // Reads hideUnused through its getter, which works only because the field was assigned on
        // the previous line; filling stays on only when nothing is hidden and none of the three
        // zero-value filters is set.
        this.fillNoDataAccount = !isHideUnused()
                && !qpRpt.isNoZeroYearBal()
                && !qpRpt.isNoZeroBalance()
                && !qpRpt.isNoZeroAmount();
        // True when currencies are synchronised or the org-to-currency map holds at most one
        // distinct value: values 1 and 1 give a count of 1 and true, 1 and 2 give 2 and false, and
        // an empty map gives 0 and true.
        this.singleLocalCrr = qpRpt.isSynCurrency() || qpRpt.getOrgCurMap().values().stream().distinct().count() <= 1;
        this.accountBeginLevel = qpRpt.getAccountBeginLevel();
    }

    public boolean isShowOrg() {
        return showOrg;
    }

    public boolean isShowOrgTree() {
        return showOrgTree;
    }

    public boolean isShowCurrency() {
        return showCurrency;
    }

    public boolean isShowQty() {
        return showQty;
    }

    public boolean isShowSumQty() {
        return showSumQty;
    }

    public boolean isMulUnitSumEnabled() {
        return mulUnitSumEnabled;
    }

    public boolean isShowAssist() {
        return showAssist;
    }

    public boolean isShowComAssist() {
        return showComAssist;
    }

    public boolean isShowLeafAccount() {
        return showLeafAccount;
    }

    public boolean isQueryCurrency() {
        return queryCurrency;
    }

    public boolean isQueryAssgrp() {
        return queryAssgrp;
    }

    public boolean isShowByDc() {
        return showByDc;
    }

    public boolean isForeignCurr() {
        return foreignCurr;
    }

    public boolean isShowRptCurr() {
        return showRptCurr;
    }

    public boolean isQueryLocalCurrency() {
        return queryLocalCurrency;
    }

    public boolean isQueryMulLocalCur() {
        return queryMulLocalCur;
    }

    /**
     * Declared final so the constructor's call to it cannot be redirected by a subclass override
     * before the object is fully built.
     */
    public final boolean isHideUnused() {
        return hideUnused;
    }

    public boolean isFillNoDataAccount() {
        return fillNoDataAccount;
    }

    public boolean isSingleLocalCrr() {
        return singleLocalCrr;
    }

    public int getAccountBeginLevel() {
        return accountBeginLevel;
    }
}
