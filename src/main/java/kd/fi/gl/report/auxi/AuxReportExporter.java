package kd.fi.gl.report.auxi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.ReportHelper;
import kd.fi.gl.report.subsidiary.SubsidiaryDetailQuery;
import kd.fi.gl.report.subsidiary.v2.SubsidiaryReportListPluginNew;
import kd.fi.gl.report.subsidiary.v2.core.ResultField;
import kd.fi.gl.report.subsidiary.v2.core.model.RowType;
import kd.fi.gl.report.subsidiary.v2.core.model.SubsidiaryRow;

/**
 * What the batches of the auxiliary sub-ledger share and how its rows come out.
 * registerReportQueryParam puts on the report query the parsed filter ("queryParamRpt"), the
 * caption and value entity of each assist type of the filter ("assTypenameList"), whether assist
 * descriptions are bound ("bindDescAssgrp") and the fields of the rows ("rowMeta"): org, the assist
 * values (assval, assval1, ...), account, currency, period, the voucher's date, type and number, the
 * row's description and type, voucher and entry ids, then debit, credit, direction and balance (as
 * an amount) in local and, unless the currencies are merged, original currency. createDataSet lays
 * ledger rows out in those fields; orderByAssistNumber orders rows by the numbers of their assist
 * values.
 */
public class AuxReportExporter {

    private static final String FORM = "t_rpt_aux_subledger";

    private AuxReportExporter() {
    }

    public static void registerReportQueryParam(ReportQueryParam reportQueryParam) {
        MulOrgQPRpt qpRpt = new MulOrgQPRpt(reportQueryParam.getFilter(), FORM);
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        customParam.put("queryParamRpt", qpRpt);
        customParam.put("assTypenameList", buildAssTypenameList(reportQueryParam));
        customParam.put("bindDescAssgrp", qpRpt.isBindDescassgrp());
        List<Field> fields = new ArrayList<>();
        resultFields(reportQueryParam).forEach(field -> fields.add(new Field(field.getName(), field.getDataType())));
        customParam.put("rowMeta", new RowMeta(fields.toArray(new Field[0])));
    }

    /** The caption and value entity (with its display property) of each assist type of the filter. */
    public static List<Tuple<String, String>> buildAssTypenameList(ReportQueryParam reportQueryParam) {
        return ReportHelper.buildAssTypenameList(reportQueryParam);
    }

    /** The rows in the fields of rowMeta. */
    public static DataSet createDataSet(ReportQueryParam reportQueryParam, List<SubsidiaryRow> rows, RowMeta rowMeta) {
        Map<String, ResultField<SubsidiaryRow>> fields = new HashMap<>();
        resultFields(reportQueryParam).forEach(field -> fields.put(field.getName(), field));
        DataSetBuilder builder = Algo.create(AuxReportExporter.class.getName()).createDataSetBuilder(rowMeta);
        for (SubsidiaryRow row : rows) {
            Object[] values = new Object[rowMeta.getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = fields.get(rowMeta.getField(i).getName()).getExtractFunction().apply(row, values);
            }
            builder.append(values);
        }
        return builder.build();
    }

    /**
     * The rows ordered by the numbers of their assist values, in the order of the filter's flex
     * items; rows of the same values keep their order. The values are those of the opening rows.
     */
    public static DataSet orderByAssistNumber(ReportQueryParam reportQueryParam, DataSet dataSet, List<SubsidiaryRow> beginList) {
        List<Tuple<String, String>> assTypenameList = (List<Tuple<String, String>>) reportQueryParam.getCustomParam()
                .get("assTypenameList");
        Comparator<Row> order = Comparator.comparing(row -> "");
        for (int i = 0; i < assTypenameList.size(); i++) {
            int at = i;
            Set<Long> ids = new HashSet<>();
            beginList.forEach(begin -> ids.add(begin.getAssistValueGroup().getValues().get(at)));
            String entity = assTypenameList.get(i).item2.split(",")[0];
            Map<Long, String> numbers = new HashMap<>();
            if (!entity.isEmpty()) {
                for (DynamicObject value : QueryServiceHelper.query(entity, "id, number",
                        new QFilter[]{new QFilter("id", "in", ids)})) {
                    numbers.put(value.getLong("id"), value.getString("number"));
                }
            }
            String field = i == 0 ? "assval" : "assval" + i;
            order = order.thenComparing(row -> numbers.getOrDefault(row.getLong(field), ""));
        }
        List<Row> rows = new ArrayList<>();
        dataSet.forEach(rows::add);
        rows.sort(order);
        RowMeta rowMeta = dataSet.getRowMeta();
        DataSetBuilder builder = Algo.create(AuxReportExporter.class.getName()).createDataSetBuilder(rowMeta);
        for (Row row : rows) {
            Object[] values = new Object[rowMeta.getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            builder.append(values);
        }
        return builder.build();
    }

    private static List<ResultField<SubsidiaryRow>> resultFields(ReportQueryParam reportQueryParam) {
        QueryParamRpt qpRpt = (QueryParamRpt) reportQueryParam.getCustomParam().get("queryParamRpt");
        List<ResultField<SubsidiaryRow>> fields = new ArrayList<>();
        fields.add(new ResultField<>("org", DataType.LongType, SubsidiaryRow::getOrgId));
        for (int i = 0; i < reportQueryParam.getFilter().getFlexFilterItems().size(); i++) {
            int at = i;
            fields.add(new ResultField<>(i == 0 ? "assval" : "assval" + i, DataType.LongType,
                    row -> row.getAssistValueGroup().getValues().get(at)));
        }
        fields.add(new ResultField<>("account", DataType.LongType, SubsidiaryRow::getAccountId));
        fields.add(new ResultField<>("currency", DataType.LongType, row -> qpRpt.isQueryCurrency() ? row.getCurrencyId()
                : qpRpt.getOrgCurMap().get(row.getOrgId())));
        fields.add(new ResultField<>("period", DataType.LongType, SubsidiaryRow::getPeriodId));
        fields.add(new ResultField<>("bookeddate", DataType.DateType, row -> row.getRowType() == RowType.LEAF
                || row.getRowType() == RowType.DAILY ? row.getBookedDate() : null));
        fields.add(new ResultField<>("vtnumber", DataType.StringType, SubsidiaryRow::getVtNum));
        fields.add(new ResultField<>("billno", DataType.StringType, SubsidiaryRow::getVoucherNo));
        fields.add(new ResultField<>("desc", DataType.StringType, row -> SubsidiaryDetailQuery.getRowDesc(row.getRowType().getCode())));
        fields.add(new ResultField<>("rowtype", DataType.StringType, row -> row.getRowType().getCode()));
        fields.add(new ResultField<>("voucherid", DataType.LongType, SubsidiaryRow::getVoucherId));
        fields.add(new ResultField<>("fentryid", DataType.LongType, SubsidiaryRow::getVoucherEntryId));
        SubsidiaryReportListPluginNew.addAmountFields(fields, "local", SubsidiaryRow.LOCAL);
        fields.add(new ResultField<>("dc", DataType.StringType, row -> String.valueOf(row.getEnd()[SubsidiaryRow.LOCAL].signum())));
        if (qpRpt.isQueryCurrency()) {
            SubsidiaryReportListPluginNew.addAmountFields(fields, "for", SubsidiaryRow.FOR);
        }
        return fields;
    }
}
