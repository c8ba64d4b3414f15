package kd.fi.gl.report;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;

/**
 * The columns of the general ledger. The designed columns (account, period, description,
 * currency, unit) are shown or hidden by the query, and the amount columns are appended: a debit
 * group, a credit group, the balance direction and a balance group, each with a quantity column
 * when quantities are shown, an original-currency column when currencies are read, and the local
 * amount column. Original-currency amounts are bound to the row's currency, local amounts to the
 * local currency and quantities to the row's unit.
 */
public class GeneralLedgerHelperRpt {

    private GeneralLedgerHelperRpt() {
    }

    public static void addColumns(List<AbstractReportColumn> columns, QueryParamRpt qParam) {
        for (AbstractReportColumn column : columns) {
            if (!(column instanceof ReportColumn)) {
                continue;
            }
            String key = ((ReportColumn) column).getFieldKey();
            if ("currencyid".equals(key) || "currencyname".equals(key)) {
                column.setHide(!qParam.isAllCurrency());
            } else if ("measureunit".equals(key) || "measureunitname".equals(key)) {
                column.setHide(!qParam.isShowQty());
            }
        }
        columns.add(group("debit", ResManager.loadKDString("借方", "GeneralLedgerHelperRpt_0", "fi-gl-report"), qParam));
        columns.add(group("credit", ResManager.loadKDString("贷方", "GeneralLedgerHelperRpt_1", "fi-gl-report"), qParam));
        ReportColumn direction = new ReportColumn();
        direction.setFieldKey("direction");
        direction.setFieldType("text");
        direction.setCaption(new LocaleString(ResManager.loadKDString("方向", "GeneralLedgerHelperRpt_2", "fi-gl-report")));
        columns.add(direction);
        columns.add(group("end", ResManager.loadKDString("余额", "GeneralLedgerHelperRpt_3", "fi-gl-report"), qParam));
    }

    private static ReportColumnGroup group(String prefix, String caption, QueryParamRpt qParam) {
        ReportColumnGroup group = new ReportColumnGroup();
        group.setFieldKey(prefix);
        group.setCaption(new LocaleString(caption));
        if (qParam.isShowQty()) {
            ReportColumn qty = column(prefix + "qty", "qty",
                    ResManager.loadKDString("数量", "GeneralLedgerHelperRpt_4", "fi-gl-report"));
            qty.setMeasureUnitField("measureunit");
            group.getChildren().add(qty);
        }
        if (qParam.isQueryCurrency()) {
            ReportColumn amountFor = column(prefix + "for", "amount",
                    ResManager.loadKDString("原币", "GeneralLedgerHelperRpt_5", "fi-gl-report"));
            amountFor.setCurrencyField("currencyid");
            group.getChildren().add(amountFor);
        }
        ReportColumn local = column(prefix + "local", "amount", qParam.isQueryCurrency()
                ? ResManager.loadKDString("本位币", "GeneralLedgerHelperRpt_6", "fi-gl-report")
                : ResManager.loadKDString("金额", "GeneralLedgerHelperRpt_7", "fi-gl-report"));
        local.setCurrencyField("currencylocalid");
        group.getChildren().add(local);
        return group;
    }

    private static ReportColumn column(String fieldKey, String fieldType, String caption) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(fieldKey);
        column.setFieldType(fieldType);
        column.setCaption(new LocaleString(caption));
        return column;
    }
}
