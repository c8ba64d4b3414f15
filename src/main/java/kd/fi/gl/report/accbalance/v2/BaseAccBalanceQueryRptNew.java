/*
 * Account balance report plugin that plugs the balance batch service and query service into the
 * generic batch-query base, then adjusts both the rows and the column layout. query lets the base
 * produce the rows, adds a constant name-control date taken from the end of the filter's end
 * period, and translates and sorts assistant-group text when that is enabled. addColumns gets the
 * report parameter from the thread cache and reshapes the columns for org-tree mode, the flex org
 * column, the common assist columns and assistant-group text. When an old plugin is set, the query
 * parameter and the selected object come from it, so both the parameter object and the column
 * building follow the old plugin's context.
 */
package kd.fi.gl.report.accbalance.v2;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.business.service.PeriodService;
import kd.fi.gl.report.AccBalanceHelper;
import kd.fi.gl.report.AccBalanceQueryRpt;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.QueryParamFactory;
import kd.fi.gl.report.ReportHelper;
import kd.fi.gl.report.accbalance.AssgrpTextColumnHelper;
import kd.fi.gl.report.accbalance.v2.batch.AccBalBatchServiceImpl;
import kd.fi.gl.report.accbalance.v2.model.AccBalBatchRow;
import kd.fi.gl.report.batchquery.AbstractReportBatchQueryPlugin;
import kd.fi.gl.report.batchquery.IBatchService;
import kd.fi.gl.report.batchquery.IQueryService;
import kd.fi.gl.util.DateUtils;

public class BaseAccBalanceQueryRptNew extends AbstractReportBatchQueryPlugin<AccBalBatchRow> {
    private static final Log logger = LogFactory.getLog(BaseAccBalanceQueryRptNew.class);

    /**
     * Set by addColumns, or lazily by query; createComAssistColumns and createComAssist read it
     * and so depend on addColumns having set it first.
     */
    private MulOrgQPRpt qpRpt;
    /**
     * When set, getQueryParam and getSelectedObj delegate to it.
     */
    private AccBalanceQueryRpt oldPlugin;

    @Override
    protected Class<AccBalBatchRow> getBatchRowClazz() {
        return AccBalBatchRow.class;
    }

    @Override
    protected IBatchService<AccBalBatchRow> getBatchService(ReportQueryParam param) {
        return new AccBalBatchServiceImpl();
    }

    @Override
    protected IQueryService<AccBalBatchRow> getQueryService(ReportQueryParam param, Object state) {
        return new AccBalQueryServiceImpl();
    }

    @Override
    public DataSet query(ReportQueryParam param, Object state) throws Throwable {
        // The base class drives the batch and query services chosen by the two factory methods
        // above.
        DataSet rawDs = super.query(param, state);
        Date nameCtrlDate = PeriodService.getEndDate(param.getFilter().getLong("endperiod"));
        // Adds the end date of the filter's end period as the same constant value on every row.
        rawDs = rawDs.addField(DateUtils.getYearMonthDayFuncStr(nameCtrlDate), "namectrldate");
        // query can run on an instance where addColumns never ran; the thread cache lets it reuse
        // the same parameter object.
        if (Objects.isNull(qpRpt)) {
            qpRpt = (MulOrgQPRpt) QueryParamFactory
                    .createOrGetWithThreadCache(param, "gl_rpt_accountbalance", false);
        }
        if (AssgrpTextColumnHelper.isAssgrpTextEnabled(qpRpt)) {
            rawDs = AssgrpTextColumnHelper.translateAndSort(rawDs, qpRpt);
        }
        return rawDs;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        return addColumns(columns);
    }

    /**
     * Package-private so that other classes can build the column list without going through
     * getColumns.
     */
    List<AbstractReportColumn> addColumns(List<AbstractReportColumn> columns) {
        ReportQueryParam queryParam = getQueryParam();
        qpRpt = (MulOrgQPRpt) QueryParamFactory
                .createOrGetWithThreadCache(queryParam, "gl_rpt_accountbalance", false);
        List<AbstractReportColumn> reportCols = new AccBalanceHelper(qpRpt).getReportColumn(columns);
        // Only ReportColumn instances are indexed by field key; when two share a key, the first
        // one is kept, so later adjustments touch that one.
        Map<String, ReportColumn> columnMap = reportCols.stream().filter(x -> x instanceof ReportColumn).map(ReportColumn.class::cast)
                .collect(Collectors.toMap(ReportColumn::getFieldKey, column -> column, (original, current) -> original));
        ReportColumn accountNumberColumn = columnMap.get("number");
        if (Objects.nonNull(accountNumberColumn)) {
            // The account number links by default; org-tree mode turns that link off again below,
            // along with the currency link.
            accountNumberColumn.setHyperlink(true);
        }
        if (qpRpt.isShowOrgTree()) {
            if (Objects.nonNull(accountNumberColumn)) {
                accountNumberColumn.setHyperlink(false);
            }
            ReportColumn currencyIdColumn = columnMap.get("currencyid");
            if (Objects.nonNull(currencyIdColumn)) {
                currencyIdColumn.setHyperlink(false);
            }
            // The visible, frozen org name column is inserted at index 3, which needs reportCols
            // to hold at least three columns already.
            ReportColumn orgnameColumn = new ReportColumn();
            orgnameColumn.setHyperlink(true);
            orgnameColumn.setFreeze(true);
            orgnameColumn.setHide(false);
            orgnameColumn.setFieldKey("orgname");
            orgnameColumn.setCaption(new LocaleString(ResManager
                    .loadKDString("核算组织", "AssistBalHelper_4", "fi-gl-report", new Object[0])));
            orgnameColumn.setFieldType("text");
            reportCols.add(3, orgnameColumn);
            // A hidden copy of the org name is appended at the end, with the same caption.
            ReportColumn forgnameColumn = new ReportColumn();
            forgnameColumn.setHide(true);
            forgnameColumn.setFieldKey("forgname");
            forgnameColumn.setCaption(new LocaleString(ResManager
                    .loadKDString("核算组织", "AssistBalHelper_4", "fi-gl-report", new Object[0])));
            forgnameColumn.setFieldType("text");
            reportCols.add(forgnameColumn);
            ReportColumn orgIdColumn = columnMap.get("orgid");
            if (Objects.nonNull(orgIdColumn)) {
                orgIdColumn.setHide(true);
            }
        }
        // 弹性域组织列
        columns.add(ReportHelper.createFlexOrgidColumn());
        // 所有按实体分类维度的核算维度字段列
        createComAssistColumns(columns);
        // Runs after the org columns are placed, so the assistant-group text columns see the
        // reshaped list.
        if (AssgrpTextColumnHelper.isAssgrpTextEnabled(qpRpt)) {
            AssgrpTextColumnHelper.buildAssgrpTextColumns(reportCols, qpRpt);
        }
        if (qpRpt.isShowOrgTree()) {
            // Hidden org level and link-flag columns are appended last, in org-tree mode only.
            ReportColumn orgLevelColumn = new ReportColumn();
            orgLevelColumn.setHide(true);
            orgLevelColumn.setFieldKey("orglevel");
            orgLevelColumn.setCaption(new LocaleString("orglevel"));
            orgLevelColumn.setFieldType("integer");
            reportCols.add(orgLevelColumn);
            ReportColumn linkColumn = new ReportColumn();
            linkColumn.setHide(true);
            linkColumn.setFieldKey("islink");
            linkColumn.setCaption(new LocaleString("islink"));
            linkColumn.setFieldType("boolean");
            reportCols.add(linkColumn);
        }
        return reportCols;
    }

    /**
     * Returns without change when showcomassist is off (checked only when the filter info exists),
     * when the custom parameter is missing, or when it decodes to an empty list. Each entry is a
     * triple of field key, entity id and a locale-to-text name map.
     */
    private void createComAssistColumns(List<AbstractReportColumn> columns) {
        FilterInfo filter = qpRpt.getFilterInfo();
        if (filter != null && !filter.getBoolean("showcomassist")) {
            return;
        }
        String comAssistValsListStr = (String) qpRpt.getCustomParam("ComAssistEntityListStr");
        if (comAssistValsListStr == null) {
            return;
        }
        List<AbstractReportColumn> comAssistColumns = new ArrayList<>(8);
        List<List<Object>> comAssistList = (List<List<Object>>)SerializationUtils.fromJsonString(comAssistValsListStr, List.class);
        if (comAssistList.isEmpty()) {
            return;
        }
        for (int i = 0; i < comAssistList.size(); i++) {
            List<Object> tuplMap = comAssistList.get(i);
            String comFieldKey = (String) tuplMap.get(0);
            String entityId = (String) tuplMap.get(1);
            LocaleString nameLocal = new LocaleString();
            // Relies on the JSON decoder giving the name map back as a LinkedHashMap; each entry
            // becomes one locale of the caption.
            LinkedHashMap<String, String> nameMap = (LinkedHashMap<String, String>) tuplMap.get(2);
            for (Map.Entry<String, String> map : nameMap.entrySet()) {
                String key = map.getKey();
                String val = map.getValue();
                nameLocal.setItem(key, val);
            }
            comAssistColumns.add(createComAssist(comFieldKey, entityId, nameLocal));
        }
        if (comAssistColumns.isEmpty()) {
            return;
        }
        // index ends one past the first org or orgid column, or at the list size when there is
        // none. For example, [a, org, b] gives 2, so the new columns go between org and b.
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
        // Every insert goes to the same index and pushes earlier inserts to the right, so walking
        // backwards keeps the decoded order.
        for (int i = comAssistColumns.size() - 1; i >= 0; i--) {
            columns.add(index, comAssistColumns.get(i));
        }
    }

    /**
     * Base-data column by default; the qing report entity gets plain text columns instead.
     */
    private ReportColumn createComAssist(String fieldKey, String entityId, LocaleString nameLocal) {
        String columnType = "basedata";
        if (Objects.equals(qpRpt.getEntityId(), "gl_rpt_accbalance_qing")) {
            columnType = "text";
        }
        ReportColumn reportColumn = ReportHelper.createColumn(nameLocal, fieldKey, columnType);
        reportColumn.setEntityId(entityId);
        return reportColumn;
    }


    public MulOrgQPRpt getQpRpt() {
        return qpRpt;
    }

    public void setOldPlugin(AccBalanceQueryRpt oldPlugin) {
        this.oldPlugin = oldPlugin;
    }

    @Override
    public ReportQueryParam getQueryParam() {
        return oldPlugin != null ? oldPlugin.getQueryParam() : super.getQueryParam();
    }

    @Override
    public Object getSelectedObj() {
        return oldPlugin != null ? oldPlugin.getSelectedObj() : super.getSelectedObj();
    }

}
