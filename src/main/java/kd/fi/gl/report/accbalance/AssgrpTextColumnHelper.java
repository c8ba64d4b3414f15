/*
 * Shows the report's assgrp value as readable text. isAssgrpTextEnabled decides whether the
 * feature applies, and buildAssgrpTextColumns hides the assgrp column and inserts an assgrp_txt
 * column after it. translateAndSort reads every row into memory and collects assgrp and account
 * ids. It then loads each account's dimension order and the dimension labels, renders a
 * "label:value;label:value" text for each assgrp and account pair, and returns the sorted detail
 * rows followed by the unsorted total rows. Lookups are batched: one query for account dimension
 * order, one name lookup for all assgrp ids, and one for dimension labels.
 */
package kd.fi.gl.report.accbalance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryReportDatasetBuilder;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.vo.NameHistoryVO;

/**
 * 核算辅助项文本化列辅助类
 * <p>
 * 1. 隐藏原有 assgrp 列，显示文本化结果
 * 2. 对 distinct assgrp 翻译后回填文本
 * 3. 根据科目核算维度顺序排序文本拼装
 */
public class AssgrpTextColumnHelper {

    private static final Log logger = LogFactory.getLog(AssgrpTextColumnHelper.class);

    private AssgrpTextColumnHelper() {
    }

    /**
     * 判断是否启用辅助项文本化功能
     *
     * @param qpRpt 报表查询参数
     * @return true-启用，false-不启用
     */
    public static boolean isAssgrpTextEnabled(MulOrgQPRpt qpRpt) {
        // All four conditions must hold: the parameter switch from BillParamService, the account
        // balance entity, assist display on, and an org tree setting other than "1".
        return BillParamService.isAccBalAssgrpTextEnabled()
                && Objects.equals(qpRpt.getEntityId(), "gl_rpt_accountbalance")
                && qpRpt.isShowAssist()
                && !Objects.equals(qpRpt.getShowOrgTree(), "1");
    }

    /**
     * 构建文本列并隐藏原 assgrp 列
     * <p>
     * 实现步骤：
     * 1. 遍历列，找到 fieldKey.equals("assgrp") 的列
     * 2. 隐藏原 assgrp 列（setHide(true)）
     * 3. 新增 assgrp_txt 列并插入到 assgrp 列位置之后
     *
     * @param columns 结果列集合（会被修改）
     * @param qpRpt   报表查询参数
     */
    public static void buildAssgrpTextColumns(List<AbstractReportColumn> columns, MulOrgQPRpt qpRpt) {
        if (!qpRpt.isShowAssist()) {
            return;
        }

        int assgrpIndex = -1;
        LocaleString assgrpCaption = null;

        // The loop stops at the first ReportColumn keyed assgrp, so any later assgrp column stays
        // visible.
        for (int i = 0; i < columns.size(); i++) {
            AbstractReportColumn col = columns.get(i);
            if (col instanceof ReportColumn) {
                ReportColumn rc = (ReportColumn) col;
                if ("assgrp".equals(rc.getFieldKey())) {
                    rc.setHide(true);
                    assgrpIndex = i;
                    assgrpCaption = rc.getCaption();
                    break;
                }
            }
        }

        ReportColumn txtCol = createAssgrpTextColumn("assgrp_txt", assgrpCaption);

        // When no assgrp column was found, the text column is appended at the end, without a
        // caption because assgrpCaption stays null.
        if (assgrpIndex >= 0) {
            columns.add(assgrpIndex + 1, txtCol);
        } else {
            columns.add(txtCol);
        }
    }

    /**
     * The text column is frozen, shown and marked as a hyperlink, and it reuses the hidden assgrp
     * column's caption when there is one.
     */
    private static ReportColumn createAssgrpTextColumn(String fieldKey, LocaleString caption) {
        ReportColumn txtCol = new ReportColumn();
        txtCol.setFieldKey(fieldKey);
        if (caption != null) {
            txtCol.setCaption(caption);
        }
        txtCol.setFieldType("text");
        txtCol.setHyperlink(true);
        txtCol.setFreeze(true);
        txtCol.setHide(false);
        return txtCol;
    }

    /**
     * 核心处理方法：翻译 assgrp ID 并按维度顺序排序
     * <p>
     * 实现步骤：
     * 1. 拆分明细行与合计行，收集 assgrp ID 与科目 ID
     * 2. 查询科目核算维度顺序，翻译 assgrp 为文本
     * 3. 明细行追加 assgrp_txt 并排序，合计行追加 assgrp_txt 不排序，最后合并
     *
     * @param rawDs 原始数据集
     * @param qpRpt 报表查询参数
     * @return 处理后的数据集
     */
    public static DataSet translateAndSort(DataSet rawDs, MulOrgQPRpt qpRpt) {
        if (!qpRpt.isShowAssist()) {
            return rawDs;
        }

        try {
            RowMeta srcRowMeta = rawDs.getRowMeta();
            Field[] srcFields = srcRowMeta.getFields();
            int assgrpIdx = srcRowMeta.getFieldIndex("assgrp", false);
            // Without an assgrp field nothing is translated, and every row gets an assgrp_txt
            // column holding the empty-string expression.
            if (assgrpIdx == -1) {
                return rawDs.addField("''", "assgrp_txt");
            }

            // accountnumber 用于区分合计行和明细行：
            // 合计行 accountnumber 为 null，其余为明细行
            int accountIdx = srcRowMeta.getFieldIndex("accountnumber", false);
            List<Object[]> detailRows = new ArrayList<>();
            List<Object[]> totalRows = new ArrayList<>();
            Set<Long> assgrpIds = new HashSet<>();
            Set<Long> accountIds = new HashSet<>();

            // The dataset is read once into arrays because the rows are split into two groups and
            // rebuilt under a wider row meta, so the whole result is held in memory.
            for (Row row : rawDs) {
                Object[] rowData = new Object[srcFields.length];
                for (int i = 0; i < srcFields.length; i++) {
                    rowData[i] = row.get(i);
                }

                // With no accountnumber field every row counts as a total row, so nothing is
                // sorted. Account ids come only from detail rows, while total rows still
                // contribute their assgrp ids.
                boolean isTotalRow = accountIdx == -1 || rowData[accountIdx] == null;
                if (isTotalRow) {
                    totalRows.add(rowData);
                } else {
                    detailRows.add(rowData);
                    Object accountVal = rowData[accountIdx];
                    // Only Long values other than 0 enter the id sets, so null or zero never reach
                    // the queries.
                    if (accountVal instanceof Long && (Long) accountVal != 0L) {
                        accountIds.add((Long) accountVal);
                    }
                }

                Object assgrpVal = rowData[assgrpIdx];
                if (assgrpVal instanceof Long && (Long) assgrpVal != 0L) {
                    assgrpIds.add((Long) assgrpVal);
                }
            }

            // Account dimension order is loaded before translation because each assgrp text is
            // rendered once per known account.
            Map<Long, List<String>> accountFlexOrderMap = queryAccountFlexOrder(accountIds);
            Map<String, String> assgrpTextMap = translateAssgrpIds(assgrpIds, accountFlexOrderMap, qpRpt);

            // 新 RowMeta 多一个 assgrp_txt 列
            Field[] newFields = new Field[srcFields.length + 1];
            System.arraycopy(srcFields, 0, newFields, 0, srcFields.length);
            newFields[srcFields.length] = new Field("assgrp_txt", DataType.StringType);
            RowMeta newRowMeta = new RowMeta(newFields);

            // 明细行：填充翻译文本并排序
            DataSetBuilder detailBuilder = Algo.create(AssgrpTextColumnHelper.class.getName() + "#detail")
                    .createDataSetBuilder(newRowMeta);
            for (Object[] rowData : detailRows) {
                detailBuilder.append(buildNewRow(rowData, srcFields.length, newFields.length,
                        assgrpIdx, accountIdx, assgrpTextMap));
            }
            DataSet detailDs = detailBuilder.build();
            // Only the detail rows are sorted, by the keys from buildOrderFields, so rows with
            // equal number, currency and org are ordered by their rendered text.
            detailDs = detailDs.orderBy(buildOrderFields(qpRpt));

            // 合计行：追加 assgrp_txt，不排序
            DataSetBuilder totalBuilder = Algo.create(AssgrpTextColumnHelper.class.getName() + "#total")
                    .createDataSetBuilder(newRowMeta);
            for (Object[] rowData : totalRows) {
                totalBuilder.append(buildNewRow(rowData, srcFields.length, newFields.length,
                        assgrpIdx, accountIdx, assgrpTextMap));
            }
            DataSet totalDs = totalBuilder.build();

            // The union puts detail rows first and totals after them, so totals end up at the
            // bottom.
            return detailDs.union(totalDs);
        } catch (Exception e) {
            // The failure is logged and rethrown, so the caller still receives the error.
            logger.error("Failed to translate and sort assgrp text", e);
            throw e;
        }
    }

    /**
     * 从原始行构建带 assgrp_txt 的新行
     *
     * @param srcRow       原始行数据
     * @param srcLen       原始字段数
     * @param newLen       新字段数（srcLen + 1）
     * @param assgrpIdx    assgrp 字段索引
     * @param accountIdx   accountnumber 字段索引
     * @param textMap      assgrp → 文本 映射
     * @return 新行数据
     */
    private static Object[] buildNewRow(Object[] srcRow, int srcLen, int newLen,
                                        int assgrpIdx, int accountIdx,
                                        Map<String, String> textMap) {
        // Copies the source row and fills the extra last slot. A null or zero assgrp gives an
        // empty string. Otherwise the key joins the assgrp and account ids, using account 0 when
        // the column is missing or not a Long, which hits the default text. A key not in the map,
        // such as one for an account that returned no rows, falls back to the assgrp id. Example:
        // assgrp 1001 on account 55 looks up "1001_55".
        Object[] newRow = new Object[newLen];
        System.arraycopy(srcRow, 0, newRow, 0, srcLen);

        Object assgrpVal = srcRow[assgrpIdx];
        if (assgrpVal instanceof Long && (Long) assgrpVal != 0L) {
            Long accountId = (accountIdx >= 0 && srcRow[accountIdx] instanceof Long)
                    ? (Long) srcRow[accountIdx] : 0L;
            String key = buildTranslateKey((Long) assgrpVal, accountId);
            newRow[srcLen] = textMap.getOrDefault(key, String.valueOf(assgrpVal));
        } else {
            newRow[srcLen] = "";
        }
        return newRow;
    }

    /**
     * 构建翻译 Map 的 key
     * 按 assgrp + accountId 组合，因为同一 assgrp 对不同科目有不同维度排序
     */
    private static String buildTranslateKey(Long assgrpId, Long accountId) {
        return assgrpId + "_" + accountId;
    }

    /**
     * 构建排序字段列表
     */
    private static String[] buildOrderFields(MulOrgQPRpt qpRpt) {
        // Sort keys are number first, then currency and org when shown, then assgrp_txt, then
        // measureunit when quantities are shown. With only quantities shown this gives number,
        // assgrp_txt, measureunit.
        List<String> orderList = new ArrayList<>();
        orderList.add("number");
        if (qpRpt.isShowCurrency()) {
            orderList.add("currency");
        }
        if (qpRpt.isShowOrg() || qpRpt.isShowOrgTree()) {
            orderList.add("org");
        }
        orderList.add("assgrp_txt");
        if (qpRpt.isShowQty()) {
            orderList.add("measureunit");
        }
        return orderList.toArray(new String[0]);
    }

    /**
     * 翻译 assgrp ID 列表为文本
     * 输出格式为"维度1:维度的分录名称;维度2:维度的分录名称"，无文本时显示 assgrp ID
     *
     * @param assgrpIds          待翻译的 assgrp ID 列表
     * @param accountFlexOrderMap 科目 ID → 核算维度排序列表
     * @param qpRpt              报表查询参数
     * @return assgrpId + "_" + accountId → 文本 的映射
     */
    private static Map<String, String> translateAssgrpIds(Set<Long> assgrpIds,
                                                           Map<Long, List<String>> accountFlexOrderMap,
                                                           MulOrgQPRpt qpRpt) {
        // Each assgrp id returned by RptUtil.getAssgrpNameById gets one entry for every account in
        // the order map plus a default entry under account 0. Two ids and three accounts therefore
        // give eight keys. An empty rendering is replaced by the assgrp id.
        Map<String, String> result = new HashMap<>(assgrpIds.size() * 2);
        if (assgrpIds.isEmpty()) {
            return result;
        }
        NameHistoryVO nameHistoryVO = buildNameHistoryVO(qpRpt);
        Map<Long, Map<String, Map<String, String>>> assgrpNameMap = RptUtil.getAssgrpNameById(
                assgrpIds, new HashMap<>(), nameHistoryVO);

        // 收集所有 flexField，批量获取维度名称基础数据
        Set<String> allFlexFields = new HashSet<>();
        for (Map<String, Map<String, String>> flexMap : assgrpNameMap.values()) {
            allFlexFields.addAll(flexMap.keySet());
        }
        Map<String, String> flexFieldNameMap = getFlexFieldNames(allFlexFields);

        // 对每个 assgrpId，对每个科目拼装文本（按科目维度顺序）
        for (Map.Entry<Long, Map<String, Map<String, String>>> entry : assgrpNameMap.entrySet()) {
            Long assgrpId = entry.getKey();
            Map<String, Map<String, String>> flexMap = entry.getValue();

            // 针对已知科目，按科目维度顺序拼装
            for (Map.Entry<Long, List<String>> acctEntry : accountFlexOrderMap.entrySet()) {
                Long accountId = acctEntry.getKey();
                List<String> acctFlexOrder = acctEntry.getValue();
                String text = buildOrderedText(flexMap, acctFlexOrder, flexFieldNameMap);
                result.put(buildTranslateKey(assgrpId, accountId), text.isEmpty() ? String.valueOf(assgrpId) : text);
            }
            // 对无特定科目（accountId=0），按维度字母序拼装
            String defaultText = buildOrderedText(flexMap, new ArrayList<>(), flexFieldNameMap);
            result.put(buildTranslateKey(assgrpId, 0L), defaultText.isEmpty() ? String.valueOf(assgrpId) : defaultText);
        }
        return result;
    }

    /**
     * 按自定义维度顺序拼装"维度名:值;"格式文本
     * 只输出 assgrp 中实际有值的维度
     */
    private static String buildOrderedText(Map<String, Map<String, String>> flexMap,
                                            List<String> acctFlexOrder,
                                            Map<String, String> flexFieldNameMap) {
        // Keeps the account's sequence for dimensions present in flexMap, then appends the rest
        // sorted alphabetically. Example: keys b, a, c with account order [c] give c, a, b.
        List<String> orderedFields = new ArrayList<>(flexMap.size());
        Set<String> added = new HashSet<>(flexMap.size());
        // 先按科目顺序排列
        for (String field : acctFlexOrder) {
            if (flexMap.containsKey(field)) {
                orderedFields.add(field);
                added.add(field);
            }
        }
        // 剩余的按字母序补入
        List<String> remaining = new ArrayList<>();
        for (String field : flexMap.keySet()) {
            if (!added.contains(field)) {
                remaining.add(field);
            }
        }
        remaining.sort(String::compareTo);
        orderedFields.addAll(remaining);

        StringBuilder sb = new StringBuilder();
        for (String flexField : orderedFields) {
            Map<String, String> propMap = flexMap.get(flexField);
            if (Objects.isNull(propMap)) {
                continue;
            }
            // The value is looked up under the dimension key first, and under "name" when that is
            // null or empty. A dimension with neither contributes nothing, not even a separator.
            String nameVal = propMap.get(flexField);
            if (nameVal == null || nameVal.isEmpty()) {
                nameVal = propMap.get("name");
            }
            if (nameVal != null && !nameVal.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(";");
                }
                // The label falls back to the raw flex field key when no localized name was found.
                String typeName = flexFieldNameMap.getOrDefault(flexField, flexField);
                sb.append(typeName).append(":").append(nameVal);
            }
        }
        return sb.toString();
    }

    /**
     * 批量查询科目 ID → 核算维度排序列表
     * <p>
     * 实现步骤：
     * // 1. 使用 BatchProcessUtil 分批查询
     * // 2. select "id,checkitementry.asstactitem.flexfield flexfield"    from bd_accountview where id in (accountId1, accountId2, ...)    order by checkitementry.seq
     * // 3. 返回 {accountId: [flexField1, flexField2, ...]}
     *
     * @param accountIds 科目 ID 列表
     * @return 科目 ID → 核算维度排序列表
     */
    private static Map<Long, List<String>> queryAccountFlexOrder(Set<Long> accountIds) {
        Map<Long, List<String>> result = new HashMap<>(accountIds.size());
        if (accountIds.isEmpty()) {
            return result;
        }

        // 分批查询
        String selectFields = "id,checkitementry.asstactitem.flexfield flexfield";
        String orderBy = "checkitementry.seq";
        // Each batch query is ordered by checkitementry.seq, and flex fields are appended in row
        // order. An id that returns no rows gets no entry at all. The combined dataset is closed
        // by try-with-resources.
        try (DataSet dataSet = BatchProcessUtil.batchQueryDataSet(accountIds, batchIds ->
                QueryServiceHelper.queryDataSet(
                        AssgrpTextColumnHelper.class.getName() + "#queryAccountFlexOrder",
                        "bd_accountview",
                        selectFields,
                        new QFilter[]{new QFilter("id", "in", batchIds)},
                        orderBy))) {
            for (Row row : dataSet) {
                long acctId = row.getLong("id");
                String flexField = row.getString("flexfield");
                // 用 computeIfAbsent 确保无维度的科目也有条目
                result.computeIfAbsent(acctId, k -> new ArrayList<>());
                if (flexField != null && !flexField.isEmpty()) {
                    result.get(acctId).add(flexField);
                }
            }
        }
        return result;
    }

    /**
     * 批量获取核算维度字段名 → 本地化名称 映射
     */
    private static Map<String, String> getFlexFieldNames(Set<String> flexFields) {
        // Only fields that FlexUtils.batchGetFlexProperty returns get a label; the others are left
        // to the caller's fallback to the raw key.
        Map<String, String> result = new HashMap<>(flexFields.size());
        if (flexFields.isEmpty()) {
            return result;
        }
        Map<String, FlexProperty> propMap = FlexUtils.batchGetFlexProperty(
                flexFields.toArray(new String[0]));
        for (Map.Entry<String, FlexProperty> entry : propMap.entrySet()) {
            result.put(entry.getKey(), FlexUtils.getFlexPropertyLocalName(entry.getValue()));
        }
        return result;
    }

    /**
     * Sets the org from getPorg and the name control date to the end date of the end period. If
     * the period lookup fails or finds nothing, the VO is returned without a date and the error is
     * only logged.
     */
    private static NameHistoryVO buildNameHistoryVO(MulOrgQPRpt qpRpt) {
        NameHistoryVO nameHistoryVO = new NameHistoryVO();
        nameHistoryVO.setOrgId(qpRpt.getPorg());
        try {
            Map<Long, SubsidiaryPeriod> periodMap = SubsidiaryReportDatasetBuilder.initPeriodMap(
                    qpRpt.getEndPeriod(), qpRpt.getEndPeriod());
            SubsidiaryPeriod period = periodMap.get(qpRpt.getEndPeriod());
            if (period != null) {
                nameHistoryVO.setNameCtrlDate(period.getEnddate());
            }
        } catch (Exception e) {
            logger.error("Failed to init NameHistoryVO period, fallback to default", e);
        }
        return nameHistoryVO;
    }
}
