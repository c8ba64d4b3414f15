/*
 * Supplies the account balance report with its data, its batch definition and its columns. When
 * the `ACCBAL_ENABLE_NEW_VERSION` configuration is on and the no-argument constructor was used,
 * every call is delegated to `AccBalanceQueryRptNew`. Otherwise a legacy pipeline runs: a parallel
 * query over `MulOrgQPRpt`, an optional tree rebuild for the summary view, personalized fields,
 * ordering by organization number, a level filter and assistant-group text translation. `qpRpt` is
 * shared state, created lazily in `query` and read by `getColumns`, so columns depend on `query`
 * having run first or on the query parameter being passed in the constructor. Query time metrics
 * are recorded on every exit path.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.report.accbalance.AccBalParallelQuery;
import kd.fi.gl.report.accbalance.AccBalTallLevelFilter;
import kd.fi.gl.report.accbalance.AssgrpTextColumnHelper;
import kd.fi.gl.report.accbalance.treelist.TreeReportHelper;
import kd.fi.gl.report.accbalance.v2.BaseAccBalanceQueryRptNew;
import kd.fi.gl.schedule.metrics.GLBizMetricsServiceHelper;
import kd.fi.gl.util.DataSetHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 科目余额表报表数据取数
 */
public class AccBalanceQueryRpt extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(AccBalanceQueryRpt.class);
    /**
     * Null when built with a supplied `MulOrgQPRpt`, which disables delegation even when the
     * new-version switch is on.
     */
    private final BaseAccBalanceQueryRptNew newPlugin;
    private MulOrgQPRpt qpRpt;

    public AccBalanceQueryRpt() {
        newPlugin = new BaseAccBalanceQueryRptNew();
        // Gives the delegate a back-reference to this plugin.
        newPlugin.setOldPlugin(this);
    }

    public AccBalanceQueryRpt(MulOrgQPRpt qpRpt) {
        this.qpRpt = qpRpt;
        newPlugin = null;
    }

    @Override
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        if (ReportConfiguration.ACCBAL_ENABLE_NEW_VERSION.getBoolean() && newPlugin != null) {
            return newPlugin.queryBatchBy(queryParam);
        }
        // The legacy path returns a single row holding true under the column batch.
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("batch", DataType.BooleanType)});
        DataSetBuilder batchByDSBuilder = Algo.create("").createDataSetBuilder(rowMeta);
        batchByDSBuilder.append(new Object[] {true});
        return batchByDSBuilder.build();
    }

    @SdkDeprecated
    @Override
    public DataSet query(ReportQueryParam param, Object obj) {
        long startTime = System.currentTimeMillis();
        // The trace span is closed by try-with-resources before the finally block records metrics.
        try (TraceSpan ignored = Tracer.create("AccBalanceQueryRpt", "query")) {
            if (ReportConfiguration.ACCBAL_ENABLE_NEW_VERSION.getBoolean() && newPlugin != null) {
                try {
                    return newPlugin.query(param, obj);
                } catch (Throwable e) {
                    logger.error("accbalance query report failed", e);
                    throw new KDBizException(e, GLErrorCode.SYS_ERR);
                }
            }
            try {
                // Created only once per instance, so a `qpRpt` given to the constructor or built
                // by an earlier call is reused and the filter of this request is not re-read.
                if (qpRpt == null) {
                    qpRpt = new MulOrgQPRpt(param.getFilter(), "gl_rpt_accountbalance");
                }
                DataSet rawDs = new AccBalParallelQuery(qpRpt).execute();
                if (DebugTrace.enable()) {
                    DataSetHelper.logDataSet("accbalance original data", rawDs);
                }
                //列表汇总视图需要重构数据结构
                if (Objects.nonNull(qpRpt.getShowOrgTree())) {
                    long start = System.currentTimeMillis();
                    if (Objects.equals(qpRpt.getShowOrgTree(), "1")) {
                        rawDs = TreeReportHelper.rebuildDataBySumUpView(rawDs, qpRpt);
                    }
                    logger.info("rebuild dataset finished,cost:{}ms", System.currentTimeMillis() - start);
                    if (DebugTrace.enable()) {
                        DataSetHelper.logDataSet("accbalance tree data", rawDs);
                    }
                }
                rawDs = new AccBalanceHelper(qpRpt).addPersonalizeFields(rawDs);
                // Ordering by organization number applies only to non-ENTITY organization types
                // with the organization shown, and never in the tree view, whose row order comes
                // from the rebuild.
                boolean doExtOrderFlag = qpRpt.getOrgType() != OrgType.ENTITY && qpRpt.isShowOrg() && !Objects.equals(qpRpt.getShowOrgTree(), "1");
                if (doExtOrderFlag) {
                    rawDs = ReportDsExtProcessHelper.orderByOrgNumber(rawDs, qpRpt.getFilterInfo(), qpRpt.getAllEntityOrgSet());
                }
                // The level filter runs after the ordering and personalization, so it removes rows
                // from the already-shaped data set.
                rawDs = rawDs.filter(new AccBalTallLevelFilter(qpRpt));
                if (AssgrpTextColumnHelper.isAssgrpTextEnabled(qpRpt)) {
                    rawDs = AssgrpTextColumnHelper.translateAndSort(rawDs, qpRpt);
                }
                return rawDs;
            } catch (Exception e) {
                logger.error("accbalance query report failed", e);
                throw new KDBizException(e, GLErrorCode.SYS_ERR);
            }
        } finally {
            // Recorded on success, on failure and on the delegated path alike, because it sits in
            // the outer finally.
            GLBizMetricsServiceHelper.recordQueryTimeMetrics("gl_rpt_accountbalance", startTime);
        }
    }

    @SdkDeprecated
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        if (ReportConfiguration.ACCBAL_ENABLE_NEW_VERSION.getBoolean() && newPlugin != null) {
            try {
                return newPlugin.getColumns(columns);
            } catch (Throwable e) {
                logger.error("accbalance get columns failed", e);
                throw new KDBizException(e, GLErrorCode.SYS_ERR);
            }
        }
        List<AbstractReportColumn> reportCols = new AccBalanceHelper(qpRpt).getReportColumn(columns);
        // Indexes the `ReportColumn` entries by field key; on a duplicate key the first column
        // wins, and other column types are left out.
        Map<String, ReportColumn> columnMap = reportCols.stream()
                .filter(x -> x instanceof ReportColumn)
                .map(ReportColumn.class::cast)
                .collect(Collectors.toMap(ReportColumn::getFieldKey, column -> column, (original, current) -> original));
        ReportColumn accountNumberColumn = columnMap.get("number");
        if (Objects.nonNull(accountNumberColumn)) {
            accountNumberColumn.setHyperlink(true);
        }
        //列表汇总增加核算组织列，并去掉编码和币别的超链接
        if (qpRpt.isShowOrgTree()) {
            if (Objects.nonNull(accountNumberColumn)) {
                accountNumberColumn.setHyperlink(false);
            }
            ReportColumn currencyIdColumn = columnMap.get("currencyid");
            if (Objects.nonNull(currencyIdColumn)) {
                currencyIdColumn.setHyperlink(false);
            }

            ReportColumn orgnameColumn = new ReportColumn();
            orgnameColumn.setHyperlink(true);
            orgnameColumn.setFreeze(true);
            orgnameColumn.setHide(false);
            orgnameColumn.setFieldKey("orgname");
            orgnameColumn.setCaption(new LocaleString(ResManager.loadKDString("核算组织", "AssistBalHelper_4", "fi-gl-report")));
            orgnameColumn.setFieldType("text");
            reportCols.add(3, orgnameColumn);
            ReportColumn forgnameColumn = new ReportColumn();
            forgnameColumn.setHide(true);
            forgnameColumn.setFieldKey("forgname");
            forgnameColumn.setCaption(new LocaleString(ResManager.loadKDString("核算组织", "AssistBalHelper_4", "fi-gl-report")));
            forgnameColumn.setFieldType("text");
            reportCols.add(forgnameColumn);
            ReportColumn orgIdColumn = columnMap.get("orgid");
            if (Objects.nonNull(orgIdColumn)) {
                orgIdColumn.setHide(true);
            }
        }

        // These are added to the incoming `columns` list, not to `reportCols`, so they reach the
        // result only if `getReportColumn` returned that same list.
        columns.add(ReportHelper.createFlexOrgidColumn());
        createComAssistColumns(columns);
        if (AssgrpTextColumnHelper.isAssgrpTextEnabled(qpRpt)) {
            AssgrpTextColumnHelper.buildAssgrpTextColumns(reportCols, qpRpt);
        }

        return reportCols;
    }

    /**
     * 只有勾选了“包含核算维度”的情况下，才需要将核算维度的列显示出来
     */
    private void createComAssistColumns(List<AbstractReportColumn> columns) {
        FilterInfo filter = qpRpt.getFilterInfo();
        // Skips only when a filter exists and showcomassist is unchecked. A null filter falls
        // through to the custom parameter check.
        if (filter != null && !filter.getBoolean("showcomassist")) {
            return;
        }

        String comAssistValsListStr = (String) qpRpt.getCustomParam("ComAssistEntityListStr");
        if (comAssistValsListStr == null) {
            return;
        }

        List<AbstractReportColumn> comAssistColumns = new ArrayList<>(8);
        // Each JSON entry is a tuple of field key, entity id and a locale-to-name map, for example
        // ["f1","bd_material",{"en_US":"Material"}], which becomes a basedata column f1 captioned
        // "Material".
        List<List<Object>> comAssistList = (List<List<Object>>) SerializationUtils.fromJsonString(comAssistValsListStr, List.class);
        if (!comAssistList.isEmpty()) {

            for (int i = 0; i < comAssistList.size(); i++) {
                List<Object> comAssistTuple = comAssistList.get(i);
                String comFieldKey = (String) comAssistTuple.get(0);
                String entityId = (String) comAssistTuple.get(1);
                LocaleString nameLocal = new LocaleString();
                //Map<String,String>
                LinkedHashMap<String, String> nameMap = (LinkedHashMap<String, String>) comAssistTuple.get(2);
                for (Map.Entry<String, String> entry : nameMap.entrySet()) {
                    String key = entry.getKey();
                    String val = entry.getValue();
                    nameLocal.setItem(key, val);
                }
                comAssistColumns.add(createComAssist(comFieldKey, entityId, nameLocal));
            }
        }

        if (!comAssistColumns.isEmpty()) {

            // The counter is incremented before the check, so it ends one past the org or orgid
            // column. For example, with [a, org, b] it stops at 2, right after org. With no such
            // column it ends at the list size and the new columns are appended.
            int index = 0;
            for (AbstractReportColumn x : columns) {
                index++;
                if (!(x instanceof ReportColumn)) {
                    continue;
                }

                String fieldKey = ((ReportColumn) x).getFieldKey();
                if ("org".equals(fieldKey) || "orgid".equals(fieldKey)) {
                    break;
                }
            }

            // Inserting from last to first at the same index keeps the new columns in their
            // original order.
            for (int i = comAssistColumns.size() - 1; i >= 0; i--) {
                columns.add(index, comAssistColumns.get(i));
            }
        }
    }

    private ReportColumn createComAssist(String fieldKey, String entityId, LocaleString nameLocal) {
        String columnType = "basedata";
        // For the gl_rpt_accbalance_qing entity the column is created as text instead of basedata.
        if (Objects.equals(qpRpt.getEntityId(), "gl_rpt_accbalance_qing")) {
            //强制转成文本类型
            columnType = "text";
        }
        ReportColumn reportColumn = ReportHelper.createColumn(nameLocal, fieldKey, columnType);
        reportColumn.setEntityId(entityId);
        return reportColumn;
    }

    public MulOrgQPRpt getQpRpt() {
        return qpRpt;
    }
}
