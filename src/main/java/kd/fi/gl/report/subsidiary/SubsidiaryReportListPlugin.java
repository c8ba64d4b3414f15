/*
 * Report list plugin for the subsidiary ledger. Each query and column call checks a configuration
 * flag and delegates either to SubsidiaryReportListPluginNew, which gets a back-reference to this
 * plugin, or to the inherited detail/total query pipeline. On the inherited path, query results
 * pass through extension processing. Its columns gain the custom field columns, a hidden entry-ID
 * column, assist columns decoded from a JSON custom parameter and, on export, accounting-type
 * columns at the front. Query time is recorded whichever branch runs.
 */
package kd.fi.gl.report.subsidiary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.model.schema.report.SubsidiarySchema;
import kd.fi.gl.report.ReportDsExtProcessHelper;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.report.subsidiary.v2.SubsidiaryReportListPluginNew;
import kd.fi.gl.schedule.metrics.GLBizMetricsServiceHelper;
import kd.fi.gl.util.ReportFieldSettingUtil;
import kd.fi.gl.util.SubsiDiaryHelper;
import kd.sdk.annotation.SdkDeprecated;

public class SubsidiaryReportListPlugin extends TotalCalculateReportPlugin<Map<String, HashSet<Object>>> {

    private static final Log logger = LogFactory.getLog(SubsidiaryReportListPlugin.class);
    /**
     * One delegate per plugin instance; the constructor links it back to this instance so it can
     * call the old plugin.
     */
    private final SubsidiaryReportListPluginNew newPlugin = new SubsidiaryReportListPluginNew();

    public SubsidiaryReportListPlugin() {
        super(new SubsidiaryDetailQuery(), new SubsidiaryTotalQuery());
        newPlugin.setOldPlugin(this);
    }

    @Override
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        // The flag is read on every call, so a configuration change switches versions without
        // rebuilding the plugin.
        if (ReportConfiguration.SUBSIDIARY_ENABLE_NEW_VERSION.getBoolean()) {
            return newPlugin.queryBatchBy(queryParam);
        } else {
            return super.queryBatchBy(queryParam);
        }
    }

    @SdkDeprecated
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        long startTime = System.currentTimeMillis();
        try (TraceSpan span = Tracer.create("SubsidiaryReportListPlugin", "query")) {
            if (ReportConfiguration.SUBSIDIARY_ENABLE_NEW_VERSION.getBoolean()) {
                return newPlugin.query(queryParam, selectedObj);
            } else {
                DataSet dataSet = super.query(queryParam, selectedObj);
                // Extension processing for gl_rpt_subsidiaryledger applies only to the old path's
                // result.
                dataSet = ReportDsExtProcessHelper.doExtProcess(queryParam, dataSet, "gl_rpt_subsidiaryledger");
                return dataSet;
            }
        } finally {
            // Runs in finally, so the elapsed time is recorded even when the query throws and for
            // either version.
            GLBizMetricsServiceHelper.recordQueryTimeMetrics(
                    "gl_rpt_subsidiaryledger",
                    startTime
            );
        }
    }

    @Override
    protected boolean needCalculateTotalWithDetailAfterDetailQuery(DetailQuery<Map<String, HashSet<Object>>> detailQuery) {
        // Exports always compute totals together with details after the detail query; otherwise
        // the parent decides.
        return SubsiDiaryHelper.isExport(getQueryParam().getFilter()) || super.needCalculateTotalWithDetailAfterDetailQuery(detailQuery);
    }

    @Override
    @SdkDeprecated
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        FilterInfo filterInfo = getQueryParam().getFilter();

        // 描述型核算项目
        long org = filterInfo.getLong("org");
        long accounttable = filterInfo.getLong("accounttable");
        // The descassgrp column is unhidden before the version branch, so both versions receive it
        // visible when the org and account table bind a descriptive assist group.
        if (ReportUtils.isBindDescAssgrp(Collections.singletonList(org), accounttable)) {
            columns.stream().filter(x -> x instanceof ReportColumn)
                    .filter(x -> Objects.equals(((ReportColumn) x).getFieldKey(), "descassgrp"))
                    .forEach(col -> ((ReportColumn) col).setHide(false));
        }

        if (ReportConfiguration.SUBSIDIARY_ENABLE_NEW_VERSION.getBoolean()) {
            return newPlugin.getColumns(columns);
        } else {
            // On the old path, columns are appended in order: the parent's columns, custom field
            // columns, the hidden entry column, then assist columns.
            super.getColumns(columns);
            columns.addAll(ReportFieldSettingUtil.createCustomColumns("gl_rpt_subsidiaryledger"));
            columns.add(createVentryColumn());
            addComassistColunms(columns);
            // 导出时添加左侧列
            if (SubsiDiaryHelper.isExport(filterInfo)) {
                return addLeftColumn(columns, filterInfo);
            } else {
                return columns;
            }
        }
    }

    @Override
    protected List<String> getDsCacheCxtKeyToClear() {
        List<String> dsCacheIdsToClear = super.getDsCacheCxtKeyToClear();
        // The begin-balance cache entry is cleared along with the parent's cached datasets.
        dsCacheIdsToClear.add(SubsidiarySchema.schema.Key_beginBalanceCacheID
                .toFullName());
        return dsCacheIdsToClear;
    }

    private void addComassistColunms(List<AbstractReportColumn> columns) {
        // The parameter is JSON for a list of triples [field key, entity ID, map of locale to
        // caption]; when it is absent or empty, no assist columns are added.
        String comAssistValsListStr = (String) getQueryParam().getCustomParam().get("ComAssistEntityListStr");
        if (comAssistValsListStr == null) {
            return;
        }
        List<List<Object>> comAssistList = SerializationUtils.fromJsonString(comAssistValsListStr, List.class);
        if (comAssistList.isEmpty()) {
            return;
        }
        for (int i = 0; i < comAssistList.size(); i++) {
            List<Object> tuplMap = comAssistList.get(i);
            String comFieldKey = (String) tuplMap.get(0);
            String entityId = (String) tuplMap.get(1);
            LocaleString nameLocal = new LocaleString();
            // Each locale/caption pair becomes one item of the column's LocaleString caption.
            LinkedHashMap<String, String> nameMap = (LinkedHashMap<String, String>) tuplMap.get(2);
            for (Map.Entry<String, String> map : nameMap.entrySet()) {
                String key = map.getKey();
                String val = map.getValue();
                nameLocal.setItem(key, val);
            }
            columns.add(createComAssist(comFieldKey, entityId, nameLocal));
        }
    }

    /**
     * Sets only the caption, key and type; the other overload adds the entity ID.
     */
    private ReportColumn createComAssist(LocaleString caption, String fieldKey, String fieldType) {
        ReportColumn column = new ReportColumn();
        column.setCaption(caption);
        column.setFieldKey(fieldKey);
        column.setFieldType(fieldType);
        return column;
    }

    private ReportColumn createComAssist(String fieldKey, String entityId, LocaleString nameLocal) {
        // Assist columns are basedata columns bound to the entity given in the JSON.
        ReportColumn reportColumn = createComAssist(nameLocal, fieldKey, "basedata");
        reportColumn.setEntityId(entityId);
        return reportColumn;
    }

    /**
     * 新增列
     * @param columns 列
     * @param filterInfo 过滤信息
     * @return 合并后的列
     */
    private List<AbstractReportColumn> addLeftColumn(List<AbstractReportColumn> columns, FilterInfo filterInfo) {
        List<AbstractReportColumn> leftColumns = new ArrayList<>();
        // 核算类型列
        SubsiDiaryHelper.createAccountancyTypeColumns2(leftColumns, filterInfo);

        //添加左侧列
        columns.addAll(0, leftColumns);
        return columns;
    }

    private ReportColumn createVentryColumn() {
        ReportColumn ventryColumn = new ReportColumn();
        // The hidden fentryid text column carries the voucher entry ID in each row without showing
        // it.
        ventryColumn.setHide(true);
        ventryColumn.setFieldKey("fentryid");
        ventryColumn.setFieldType("text");
        return ventryColumn;
    }
}
