/*
 * Static accessors return the localised labels for the report's five summary rows. Each call loads
 * the label from the report module's resources by its GovDiffCollector key. The private
 * constructor blocks instantiation.
 */
package kd.fi.gl.report.govdiff;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;

public class GovDiffRowLabelLoader {

    private GovDiffRowLabelLoader() {
    }
    public static String getBudgetSurplusRowLabel() {
        return ResManager.loadKDString("一、本年预算结余（本年预算收支差额）", "GovDiffCollector_0", GLApp.instance.reportModule());
    }

    public static String getAdjustmentRowLabel() {
        return ResManager.loadKDString("二、差异调节", "GovDiffCollector_1", GLApp.instance.reportModule());
    }

    public static String getAdjustedSurplusRowLabel() {
        return ResManager.loadKDString("三、本年盈余（本年预算结余+差异调节）", "GovDiffCollector_2", GLApp.instance.reportModule());
    }
    public static String getFinancialSurplusRowLabel() {
        return ResManager.loadKDString("四、本年盈余（本年财务收支差额）", "GovDiffCollector_3", GLApp.instance.reportModule());
    }

    public static String getDifferenceRowLabel() {
        return ResManager.loadKDString("五、差异值", "GovDiffCollector_4", GLApp.instance.reportModule());
    }
}
