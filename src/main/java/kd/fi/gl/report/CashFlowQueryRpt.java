/*
 * Supplies the data and columns of the cash flow query report. query builds CashFlowQueryParam
 * into cfParam, runs CashFlowParallelQuery, then reshapes the result by adding assgrpvalue,
 * renaming comassist fields, and adding flexorgid and namectrldate. getColumns reads cfParam, so
 * query must run first, and it adds the columns whose keys match those extra fields. Query time is
 * recorded in metrics whether or not the query succeeds.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.report.cashflow.CashFlowParallelQuery;
import kd.fi.gl.schedule.metrics.GLBizMetricsServiceHelper;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.util.GLUtil;

import org.apache.commons.lang3.StringUtils;

public class CashFlowQueryRpt extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(CashFlowQueryRpt.class);
    /**
     * Set in query and read by getColumns for the show and hide decisions.
     */
    private CashFlowQueryParam cfParam;

    @Override
    public DataSet query(ReportQueryParam param, Object obj) {
        // Taken before the try so the finally block can record elapsed time even when the query
        // throws.
        long startTime = System.currentTimeMillis();
        try(TraceSpan span = Tracer.create("CashFlowQueryRpt", "query")) {
            cfParam = new CashFlowQueryParam(param.getFilter(), "gl_rpt_cashflow", param);
            DataSet execute = new CashFlowParallelQuery(cfParam).execute();
            if (cfParam.isShowAssist()) {
                List<String> cols = GLUtil.getDataSetCols(execute);
                // Copies assgrp as assgrpvalue, which feeds the hidden column getColumns adds when
                // assist display is on.
                cols.add("assgrp as assgrpvalue");
                execute = execute.select(cols.toArray(new String[0]));
            }
            RowMeta rowMeta = execute.getRowMeta();
            Field[] fields = rowMeta.getFields();
            List<String> fieldList = new ArrayList<>(8);
            for (Field field : fields) {
                String fieldName = field.getAlias();
                if (fieldName.startsWith("comassist")){
                    // Selecting "comassist1 comassist1id" gives the comassist1 field the alias
                    // comassist1id; all other fields pass through unchanged.
                    fieldName = fieldName + " " + fieldName+"id";
                }
                fieldList.add(fieldName);
            }
            execute = execute.select(fieldList.toArray(new String[0]));

            //不展示orgid，但是存在orgid字段并且参数为多组织，计算虚拟核算组织
            boolean isShowOrgField = Arrays.stream(fields)
                    .anyMatch(x -> x.getAlias()
                            .equals("orgid"));
            if (isShowOrgField && cfParam.isShowOrg()) {
                execute = execute.addField("orgid", "flexorgid");
            } else {
                // Without a shown org column, flexorgid is a constant: the first org, or the first
                // filtered child org when several orgs are selected and that collection is not
                // empty.
                Long flexOrgId = cfParam.getOrgs().get(0);
                if (cfParam.getOrgs().size() > 1 && !cfParam.getFilteredChildOrg().isEmpty()) {
                    flexOrgId = cfParam.getFilteredChildOrg().iterator().next();
                }
                execute = execute.addField(String.valueOf(flexOrgId), "flexorgid");
            }

            // The end period's end date is added as a constant namectrldate field through the
            // DateUtils function string.
            DynamicObject period = PeriodUtil.getPeriodByPeriodId(cfParam.getEndPeriod(), "enddate");
            Date nameCtrlDate = period.getDate("enddate");
            execute = execute.addField(DateUtils.getYearMonthDayFuncStr(nameCtrlDate), "namectrldate");

            return execute;
        } finally {
            GLBizMetricsServiceHelper.recordQueryTimeMetrics("gl_rpt_cashflow", startTime);
        }
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        for (AbstractReportColumn col : columns) {
            String fieldKey = ((ReportColumn) col).getFieldKey();
            if ("orgid".equals(fieldKey)) {
                ((ReportColumn) col).setHide(!cfParam.isShowOrg());
            } else if ("assgrp".equals(fieldKey)) {
                ((ReportColumn) col).setHide(!cfParam.isShowAssist());
            } else if ("amountfor".equals(fieldKey)
                    || "yearamountfor".equals(fieldKey)) {
                // Original currency columns are hidden when original currency is disabled or the
                // currency type is BASE.
                boolean hideOriCurrencyField = !cfParam.isOriCurrencyEnabled() || cfParam.getCurType() == CurType.BASE;
                ((ReportColumn) col).setHide(hideOriCurrencyField);
            }
        }
        // 添加隐藏的核算维度值列
        if (cfParam.isShowAssist()) {
            ReportColumn column = new ReportColumn();
            column.setCaption(new LocaleString(ResManager.loadKDString("核算维度值", "CashFlowQueryRpt_0", "fi-gl-report")));
            column.setFieldKey("assgrpvalue");
            column.setFieldType("text");
            column.setHide(true);
            columns.add(column);
        }

        // Counter-account dimension columns are inserted from position 2 onward in listed order,
        // so the list must already hold at least two columns.
        int comassistColIndex = 2;
        //对照账户维度设计
        if (!cfParam.getComAssistValsList().isEmpty()) {
            String comAssistValsListStr = (String) cfParam.getCustomParam("ComAssistEntityListStr");
            if (!StringUtils.isBlank(comAssistValsListStr)) {
                //获取对照账户维度显示名称
                List<List<Object>> comAssistList = (List<List<Object>>) SerializationUtils.fromJsonString(comAssistValsListStr, List.class);
                for (List<Object> fieldList : comAssistList) {
                    String comFieldKey = (String) fieldList.get(0);
                    String entityId = (String) fieldList.get(1);
                    LocaleString nameLocal = new LocaleString();
                    LinkedHashMap<String, String> nameMap = (LinkedHashMap<String, String>) fieldList.get(2);
                    for (Map.Entry<String, String> map : nameMap.entrySet()) {
                        String key = map.getKey();//语言标识符
                        String val = map.getValue();//语言描述
                        nameLocal.setItem(key, val);

                    }
                    ReportColumn column = new ReportColumn();
                    column.setCaption(nameLocal);
                    column.setEntityId(entityId);
                    column.setFieldKey(comFieldKey);
                    column.setFieldType("basedata");
                    columns.add(comassistColIndex++, column);
                }
            }
        }
        // 添加虚拟核算组织列
        columns.add(ReportHelper.createFlexOrgidColumn());
        return columns;
    }
}
