package kd.fi.gl.report.cashflow.label;

import kd.bos.dataentity.resource.ResManager;

/**
 * The names of the rows the cash flow report adds below the items: the net amount of each
 * activity, the net increase in cash and cash equivalents with the opening and closing totals, and
 * the cash and cash-equivalent balances of the net change section.
 */
public class CashFlowLabelProvider {

    private static final String PROJECT = "fi-gl-report";

    private CashFlowLabelProvider() {
    }

    /** Appended to the name of an activity's item: its net amount row. */
    public static String getNetAmountLabel() {
        return ResManager.loadKDString("净额", "CashFlowLabelProvider_0", PROJECT);
    }

    public static String getNetCashFromOperatingActivitiesLabel() {
        return ResManager.loadKDString("经营活动产生的现金流量净额", "CashFlowLabelProvider_1", PROJECT);
    }

    public static String getNetIncreaseInCashAndEquivalentsLabel() {
        return ResManager.loadKDString("现金及现金等价物净增加额", "CashFlowLabelProvider_2", PROJECT);
    }

    public static String getBeginningCashAndEquivalentsLabel() {
        return ResManager.loadKDString("期初现金及现金等价物余额", "CashFlowLabelProvider_3", PROJECT);
    }

    public static String getEndingCashAndEquivalentsLabel() {
        return ResManager.loadKDString("期末现金及现金等价物余额", "CashFlowLabelProvider_4", PROJECT);
    }

    public static String getNetChangeInCashAndEquivalentsLabel() {
        return ResManager.loadKDString("现金及现金等价物净变动情况", "CashFlowLabelProvider_5", PROJECT);
    }

    public static String getEndingCashBalanceLabel() {
        return ResManager.loadKDString("现金的期末余额", "CashFlowLabelProvider_6", PROJECT);
    }

    public static String getBeginningCashBalanceLabel() {
        return ResManager.loadKDString("现金的期初余额", "CashFlowLabelProvider_7", PROJECT);
    }

    public static String getEndingCashEquivalentsLabel() {
        return ResManager.loadKDString("现金等价物的期末余额", "CashFlowLabelProvider_8", PROJECT);
    }

    public static String getBeginningCashEquivalentsLabel() {
        return ResManager.loadKDString("现金等价物的期初余额", "CashFlowLabelProvider_9", PROJECT);
    }
}
