/*
 * Builds the auxiliary subsidiary ledger report in two phases run by the report framework.
 * queryBatchBy first plans the work: it groups the balance or voucher data, counts the rows, and
 * writes one batch row per account-auxiliary-currency group or per organization. Each row is a
 * batch type plus a JSON BalanceGroupRow. query then handles one batch at a time. It reads opening
 * balances and vouchers, combines them into running totals, and builds the output DataSet. The
 * "limit" entry in the query's custom parameters is shared across batches, and group batches use
 * it up. getColumns shapes the visible columns from the same filter.
 */
package kd.fi.gl.report.auxi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.enums.AssistBalBatchQueryType;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.ReportBalanceUtil;
import kd.fi.gl.report.ReportDsExtProcessHelper;
import kd.fi.gl.report.export.convert.AuxPeriodBeginConverter;
import kd.fi.gl.report.export.convert.AuxVoucherConverter;
import kd.fi.gl.report.export.convert.BalanceGroupConverter;
import kd.fi.gl.report.export.convert.IDatasetRowTypeConverter;
import kd.fi.gl.report.export.convert.VoucherGroupConverter;
import kd.fi.gl.report.subsidiary.BalanceGroupRow;
import kd.fi.gl.report.subsidiary.SubsidiaryReportDatasetBuilder;
import kd.fi.gl.report.subsidiary.v2.core.model.SubsidiaryRow;
import kd.fi.gl.schedule.metrics.GLBizMetricsServiceHelper;
import kd.fi.gl.util.BusinessLimitService;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.ReportFieldSettingUtil;
import kd.fi.gl.util.SubsiDiaryHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Report data plugin whose batch plan and per-batch queries share state through
 * reportQueryParam.getCustomParam(), which holds "queryParamRpt", "rowMeta", "limit", "overlimit",
 * "assTypenameList" and the cached account ids.
 */
public class AuxSubLedgerQueryRpt extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(AuxSubLedgerQueryRpt.class);

    /**
     * The five limit getters each read an integer parameter and fall back to a default when none
     * is set: 100000 voucher rows, 10000 groups, 1 or 10 items per batch, and 50 organizations.
     */
    private int getVoucherLimit() {
        return BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.report.newauxsubledger.voucherlimit", 100000);
    }

    private int getBatchLimit() {
        return BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.report.newauxsubledger.batchlimit", 10000);
    }

    private int getPerBatchLimit() {
        return BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.report.newauxsubledger.perbatchlimit", 1);
    }

    private int getCurPerBatchLimit() {
        return BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.report.newauxsubledger.curperbatchlimit", 10);
    }

    private int getBatchOrgCount() {
        return BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.report.newauxsubledger.batch.orgcount", 50);
    }

    /**
     * Plans the batches and returns a two-column DataSet. Each row is one batch descriptor that
     * query later receives through byBatchInfo().getCurrentBatchRows().
     */
    public DataSet queryBatchBy(ReportQueryParam reportQueryParam) {
        long tick = System.currentTimeMillis();
        AuxReportExporter.registerReportQueryParam(reportQueryParam);

        int voucherLimit = getVoucherLimit();
        int batchLimit = getBatchLimit();

        // Seeds the shared remaining-row budget that queryVoucher decreases after each group
        // batch.
        reportQueryParam.getCustomParam().put("limit", voucherLimit);

        MulOrgQPRpt qpRpt = (MulOrgQPRpt) reportQueryParam.getCustomParam().get("queryParamRpt");
        QFilter commonFilter = reportQueryParam.getFilter().getCommFilter("gl_voucher");
        // Queries run against vouchers when zero-amount rows are to be skipped or when a voucher
        // filter is present. Otherwise counts come from balance groups.
        boolean queryByVoucher = qpRpt.isNoZeroAmount() || commonFilter != null;
        int perBatch = getPerBatchLimit();
        // With the default settings, a single-period balance query puts 10 batch items in each
        // batch instead of 1.
        if (qpRpt.getStartPeriod() == qpRpt.getEndPeriod() && !queryByVoucher) {
            perBatch = getCurPerBatchLimit();
        }
        reportQueryParam.byBatchInfo().setCountPerBatch(perBatch);

        List<BalanceGroupRow> bgRows = new ArrayList<>(1024);
        int sumCount = 0;
        logger.info("queryByVoucher: {}", queryByVoucher);

        reportQueryParam.getCustomParam().put("overlimit", false);
        // Up to the org-count threshold (default 50 organizations), groups are read and counted.
        // Above it, rows are not counted at all, and sumCount stays 0, so createBatchByDataSet
        // always plans per-organization batches.
        if (qpRpt.getAllEntityOrgs().size() <= getBatchOrgCount()) {
            if (queryByVoucher) {
                // The query asks for voucherLimit + 1 rows so an overflow can be detected. With
                // the default of 100000, reading row 100001 makes sumCount exceed the limit.
                DataSet balanceGroupDataSet = (DataSet) BusinessLimitService.voucherQueryWithTimeOut(() -> {
                    return SubsidiaryReportDatasetBuilder.queryVoucherGroupDataSet(reportQueryParam, getVoucherLimit() + 1);
                });

                VoucherGroupConverter converter = new VoucherGroupConverter();
                while (balanceGroupDataSet.hasNext()) {
                    //分组数达到batchLimit时，视为超限。
                    if (bgRows.size() >= batchLimit) {
                        sumCount = voucherLimit + 1;
                        reportQueryParam.getCustomParam().put("overlimit", true);
                        break;
                    }
                    //如果查询的数量大于voucherLimit，不再继续查询。
                    if (sumCount > voucherLimit) {
                        logger.info("sumCount > {}, break.", voucherLimit);
                        break;
                    }

                    Row row = balanceGroupDataSet.next();
                    BalanceGroupRow bgRow = (BalanceGroupRow) converter.convertTo(reportQueryParam, row);
                    bgRows.add(bgRow);
                    sumCount++;
                }
                balanceGroupDataSet.close();
            } else {
                //不查询凭证时，sumCount从余额分组数据的count累计
                DataSet balanceGroupDataSet = SubsidiaryReportDatasetBuilder.queryBalanceGroupDataSet(reportQueryParam, -1);
                Set<String> groupKeySet = new HashSet<>(1024);
                BalanceGroupConverter converter = new BalanceGroupConverter();
                while (balanceGroupDataSet.hasNext()) {
                    Row row = balanceGroupDataSet.next();
                    // Each balance group row carries its own row count, read from its "count"
                    // column. That count is added only when the row's period falls between the
                    // start and end periods, so a row for an earlier period adds nothing.
                    int count = row.getInteger("count");
                    BalanceGroupRow bgRow = (BalanceGroupRow) converter.convertTo(reportQueryParam, row);
                    if (qpRpt.getStartPeriod() <= bgRow.getPeriodId()
                        && bgRow.getPeriodId() <= qpRpt.getEndPeriod()) {
                        sumCount += count;
                    }
                    //如果按科目+辅助项+币别的分组数达到batchLimit，就不查了。
                    if (groupKeySet.size() >= batchLimit) {
                        //直接标记为超限。
                        sumCount = voucherLimit + 1;
                        reportQueryParam.getCustomParam().put("overlimit", true);
                        logger.info("groupKeySet.size() >= {}: break", batchLimit);
                        break;
                    }
                    //同一分组只保留第一行。
                    if (!groupKeySet.contains(bgRow.getGroupKey())) {
                        bgRows.add(bgRow);
                    }
                    groupKeySet.add(bgRow.getGroupKey());
                    //超过总体限制大小，break
                    if (sumCount > voucherLimit) {
                        logger.info("sumCount > {}, break.", voucherLimit);
                        break;
                    }
                }
                logger.info("balanceGroupDataSet compute result, sumCount: {}, groupKeySet.size: {}",
                        sumCount, groupKeySet.size());
                balanceGroupDataSet.close();
            }
        } else {
            //组织数超过阈值时，按组织分批处理。
            List<Long> sortedOrgList = qpRpt.getAllEntityOrgs().stream().sorted().collect(Collectors.toList());
            sortedOrgList.stream().forEach(orgId -> {
                BalanceGroupRow orgBgRow = new BalanceGroupRow();
                orgBgRow.setOrgId(orgId);
                orgBgRow.setGroupKey(String.valueOf(orgId));
                bgRows.add(orgBgRow);
            });
        }

        // sumCount decides the batch type. Above voucherLimit the plan uses group batches, and
        // otherwise it uses org batches.
        DataSet dataSet = createBatchByDataSet(qpRpt, reportQueryParam, bgRows, sumCount);
        logger.info("queryBatchBy_cost:{}ms", (System.currentTimeMillis() - tick));
        return dataSet;
    }

    /**
     * Each row it writes holds the batch type name in column 0 and the JSON-serialized
     * BalanceGroupRow in column 1, the two columns that query and the per-batch methods read back.
     */
    private DataSet createBatchByDataSet(MulOrgQPRpt qpRpt, ReportQueryParam reportQueryParam,
                                         List<BalanceGroupRow> bgRows, int sumCount) {
        RowMeta rowMeta = new RowMeta(new String[]{"batchtype", "filterrow"},
                new DataType[]{DataType.StringType, DataType.StringType});
        DataSetBuilder batchByDSBuilder = Algo.create(getClass().getName()).createDataSetBuilder(rowMeta);
        logger.info("createBatchByDataSet sumCount: {}, voucherLimit: {}", sumCount,
                getVoucherLimit());

        //数量超过凭证上限时按分组分批，否则按组织分批。
        if (sumCount > getVoucherLimit()) {
            // Only the first batchLimit groups, in the order they were collected, become batches.
            // Sorting happens after this cut.
            bgRows = bgRows.stream().limit(getBatchLimit()).collect(Collectors.toList());
            //按group排序
            bgRows.sort(Comparator.comparing(BalanceGroupRow::getGroupKey));
            int size = bgRows.size();

            for (int i = 0; i < size; ++i) {
                batchByDSBuilder.append(new Object[]{AssistBalBatchQueryType.GROUP.name(),
                        SerializationUtils.toJsonString(bgRows.get(i))});
                if (DebugTrace.enable()) {
                    logger.info("queryBatchByGroup:" + bgRows.get(i).getGroupKey());
                }
            }
        } else {
            // preOrgId starts at 0, so the first row always produces a batch unless its org id is
            // 0.
            Long preOrgId = 0L;
            //按group排序
            bgRows.sort(Comparator.comparing(BalanceGroupRow::getGroupKey));
            int size = bgRows.size();

            for (int i = 0; i < size; ++i) {
                BalanceGroupRow bgRow = bgRows.get(i);
                // A new ORG batch is written only when the org differs from the previous row's
                // org. Consecutive rows of one organization produce a single batch that carries
                // the first such row.
                if (!Objects.equals(preOrgId, bgRow.getOrgId())) {
                    batchByDSBuilder.append(new Object[]{AssistBalBatchQueryType.ORG.name(),
                            SerializationUtils.toJsonString(bgRow)});
                    preOrgId = bgRow.getOrgId();
                    if (DebugTrace.enable()) {
                        logger.info("queryBatchByOrg:" + bgRow.getOrgId());
                    }
                }
            }
        }

        //单期间查询时，每批数量使用单独的配置。
        int perBatch = getPerBatchLimit();
        if (qpRpt.getStartPeriod() == qpRpt.getEndPeriod()) {
            perBatch = getCurPerBatchLimit();
        }
        reportQueryParam.byBatchInfo().setCountPerBatch(perBatch);
        logger.info("perBatch:{}", perBatch);
        DataSet dataSet = batchByDSBuilder.build();
        return dataSet;
    }

    /**
     * Builds the sort order from the flex filter items. For example, two flex items give org,
     * assval, assval1, account, currency, plus period when the query is not by voucher.
     */
    private static DataSet orderByAssistId(ReportQueryParam reportQueryParam, DataSet balanceGroupDataSet,
                                           boolean queryByVoucher) {
        //按组织、辅助核算项、科目、币别排序；不按凭证查询时再按期间排序
        List<String> orderFields = new ArrayList<>(16);
        orderFields.add("org");
        //按辅助核算项的顺序排序
        List<FilterItemInfo> flexFilterItems = reportQueryParam.getFilter().getFlexFilterItems();
        for (int i = 0; i < flexFilterItems.size(); ++i) {
            // The first auxiliary column is named "assval" and later ones add their index, a
            // naming scheme that filterEmpty also uses.
            String assFieldName = i == 0 ? "assval" : "assval" + i;
            orderFields.add(assFieldName);
        }
        orderFields.add("account");
        orderFields.add("currency");
        if (!queryByVoucher) {
            orderFields.add("period");
        }
        balanceGroupDataSet = balanceGroupDataSet.orderBy(orderFields.toArray(new String[0]));
        return balanceGroupDataSet;
    }

    @SdkDeprecated
    public DataSet query(ReportQueryParam reportQueryParam, Object selectedObj) throws Throwable {
        long startTime = System.currentTimeMillis();
        try (TraceSpan span = Tracer.create("AuxSubLedgerQueryRpt", "query")) {
            // 取当前批次的数据行
            List<Row> batchRows = reportQueryParam.byBatchInfo().getCurrentBatchRows();

            RowMeta rowMeta = (RowMeta) reportQueryParam.getCustomParam().get("rowMeta");
            if (batchRows.isEmpty()) {
                // An empty batch returns an empty DataSet with the shared row meta, so the batches
                // can still be merged.
                return GLUtil.getEmptyDS(this.getClass(), rowMeta);
            }

            try {
                String batchType = batchRows.get(0).getString(0);
                DataSet dataSet;
                if (Objects.equals(AssistBalBatchQueryType.GROUP.name(), batchType)) {
                    // "limit" is the remaining voucher budget after earlier group batches. For
                    // example, 100000 minus 60000 rows already returned leaves 40000. Once it
                    // reaches 0 or below, later group batches return nothing.
                    int limit = (Integer) reportQueryParam.getCustomParam().get("limit");
                    if (limit <= 0) {
                        return GLUtil.getEmptyDS(this.getClass(), rowMeta);
                    }
                    dataSet = queryByGroupBatch(reportQueryParam, rowMeta);
                } else {
                    dataSet = queryByOrgBatch(reportQueryParam, rowMeta);
                }

                if (DebugTrace.enable()) {
                    DataSetHelper.logDataSet(AuxSubLedgerQueryRpt.class.getSimpleName()
                        + "/AuxSubLedgerQueryRpt_beforeExt", dataSet);
                }
                //执行插件
                dataSet = ReportDsExtProcessHelper.doExtProcess(reportQueryParam, dataSet, "t_rpt_aux_subledger");

                if (DebugTrace.enable()) {
                    DataSetHelper.logDataSet(AuxSubLedgerQueryRpt.class.getSimpleName()
                        + "/AuxSubLedgerQueryRpt_afterExt", dataSet);
                }
                return dataSet;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                throw new KDBizException(e, BosErrorCode.systemError, new Object[0]);
            }
        } finally {
            GLBizMetricsServiceHelper.recordQueryTimeMetrics("gl_rpt_auxsubledger", startTime);
        }
    }

    /**
     * Runs queryByOrg for each descriptor in the current batch. Empty results are dropped, and the
     * rest are joined with union, which relies on every part sharing rowMeta.
     */
    private DataSet queryByOrgBatch(ReportQueryParam reportQueryParam, RowMeta rowMeta) {
        List<Row> batchRows = reportQueryParam.byBatchInfo().getCurrentBatchRows();
        List<DataSet> subDatasets = new ArrayList<>(2);
        batchRows.forEach(batch -> {
            BalanceGroupRow balanceGroupRow = (BalanceGroupRow) SerializationUtils.fromJsonString(batch.getString(1),
                    BalanceGroupRow.class);
            DataSet dataSet = queryByOrg(reportQueryParam, balanceGroupRow, rowMeta);
            if (!dataSet.isEmpty()) {
                subDatasets.add(dataSet);
            }
        });

        if (subDatasets.size() == 0) {
            return GLUtil.getEmptyDS(this.getClass(), rowMeta);
        } else if (subDatasets.size() == 1) {
            return subDatasets.get(0);
        } else {
            return subDatasets.get(0).union(subDatasets.subList(1, subDatasets.size()).toArray(new DataSet[0]));
        }
    }

    /**
     * Answers one organization in four steps: opening balances, vouchers, running totals, then the
     * output DataSet sorted by auxiliary number. The filter's flex values apply unchanged for
     * every organization.
     */
    protected DataSet queryByOrg(ReportQueryParam reportQueryParam, BalanceGroupRow balanceGroupRow, RowMeta rowMeta) {
        //第一步查期初数据
        long tick = System.currentTimeMillis();
        Map<String, Set<Object>> initFlexValueMap = getInitFlexValueMap(reportQueryParam);
        DataSet beginDataSet = SubsidiaryReportDatasetBuilder.queryPeriodBeginByBatch(reportQueryParam, balanceGroupRow,
                AssistBalBatchQueryType.ORG, initFlexValueMap);
        logger.info("queryByOrg_cost queryPeriodBeginByBatch:{}ms", (System.currentTimeMillis() - tick));
        tick = System.currentTimeMillis();
        List<SubsidiaryRow> beginList = ReportBalanceUtil.convertAndSumDataSetToList(reportQueryParam, beginDataSet,
                (IDatasetRowTypeConverter) new AuxPeriodBeginConverter());

        // 如果配置了不输出无发生额的行，则过滤掉count为0的行
        MulOrgQPRpt qpRpt = (MulOrgQPRpt) reportQueryParam.getCustomParam().get("queryParamRpt");
        if (qpRpt.isNoZeroAmount()) {
            // When zero-amount rows are skipped, only opening rows with a positive count remain.
            // If none remain, no vouchers are queried for this organization.
            beginList = beginList.stream().filter(x -> x.getCount() > 0).collect(Collectors.toList());
        }

        if (CollectionUtils.isEmpty(beginList)) {
            return GLUtil.getEmptyDS(this.getClass(), rowMeta);
        }
        logger.info("queryByOrg_cost convertAndSumDataSetToList:{}ms", (System.currentTimeMillis() - tick));

        tick = System.currentTimeMillis();
        //第二步查凭证
        List<SubsidiaryRow> voucherDataSet = (List<SubsidiaryRow>) BusinessLimitService.voucherQueryWithTimeOut(() -> {
            // An assEmptyMap of null makes filterEmpty return the voucher data unchanged for org
            // batches.
            return queryVoucher(reportQueryParam, balanceGroupRow, null, AssistBalBatchQueryType.ORG,
                    initFlexValueMap);
        });
        logger.info("queryByOrg_cost queryVoucher:{}ms", (System.currentTimeMillis() - tick));

        tick = System.currentTimeMillis();
        //第三步计算累额
        List<SubsidiaryRow> resultDataList = ReportBalanceUtil.calculateWithPeriodBegin(reportQueryParam,
                beginList, voucherDataSet);
        if (CollectionUtils.isEmpty(resultDataList)) {
            return GLUtil.getEmptyDS(this.getClass(), rowMeta);
        }
        logger.info("queryByOrg_cost calculateWithPeriodBeginByOnce:{}ms", (System.currentTimeMillis() - tick));

        tick = System.currentTimeMillis();
        //第四步创建输出数据集
        DataSet dataSet = AuxReportExporter.createDataSet(reportQueryParam, resultDataList, rowMeta);
        dataSet = AuxReportExporter.orderByAssistNumber(reportQueryParam, dataSet, beginList);
        logger.info("queryByOrg_cost orderByAssistNumber:{}ms", (System.currentTimeMillis() - tick));
        return dataSet;
    }

    /**
     * Maps each flex filter property name to its selected value set, in filter order. The selected
     * values are cast to Set.
     */
    private Map<String, Set<Object>> getInitFlexValueMap(ReportQueryParam reportQueryParam) {
        List<FilterItemInfo> filterItemInfos = reportQueryParam.getFilter().getFlexFilterItems();
        Map<String, Set<Object>> initFlexValueMap = new LinkedHashMap<>(filterItemInfos.size());
        filterItemInfos.stream().forEach(x -> {
            Set previous = initFlexValueMap.put(x.getPropName(), (Set<Object>) x.getValue());
        });
        return initFlexValueMap;
    }

    /**
     * Works the same way as queryByOrgBatch, but each descriptor is answered by queryByGroup.
     */
    private DataSet queryByGroupBatch(ReportQueryParam reportQueryParam, RowMeta rowMeta) {
        List<Row> batchRows = reportQueryParam.byBatchInfo().getCurrentBatchRows();
        List<DataSet> subDatasets = new ArrayList<>(2);
        batchRows.forEach(batch -> {
            BalanceGroupRow balanceGroupRow = (BalanceGroupRow) SerializationUtils.fromJsonString(batch.getString(1),
                    BalanceGroupRow.class);
            DataSet dataSet = queryByGroup(reportQueryParam, balanceGroupRow, rowMeta);
            if (!dataSet.isEmpty()) {
                subDatasets.add(dataSet);
            }
        });

        if (subDatasets.size() == 0) {
            return GLUtil.getEmptyDS(this.getClass(), rowMeta);
        } else if (subDatasets.size() == 1) {
            return subDatasets.get(0);
        } else {
            return subDatasets.get(0).union(subDatasets.subList(1, subDatasets.size()).toArray(new DataSet[0]));
        }
    }

    /**
     * Answers one account-auxiliary-currency group. It narrows each auxiliary filter to that
     * group's single value, or to an empty-value match, before reading opening balances and
     * vouchers.
     */
    protected DataSet queryByGroup(ReportQueryParam reportQueryParam, BalanceGroupRow balanceGroupRow, RowMeta rowMeta) {
        long tick = System.currentTimeMillis();
        //第一步查期初数据
        FilterInfo filterInfo = reportQueryParam.getFilter();
        List<FilterItemInfo> flexFilterItems = filterInfo.getFlexFilterItems();
        //记录需按空值过滤的辅助核算项序号
        Map<Integer, Boolean> assEmptyMap = new HashMap<>(8);

        List<Tuple<String, String>> assTypenameList = (List<Tuple<String, String>>)
                reportQueryParam.getCustomParam().get("assTypenameList");
        Map<String, Set<Object>> flexValueMap = new LinkedHashMap<>(flexFilterItems.size());
        // The flex filter items, assTypenameList and the group's flex tuple are read by the same
        // index i, so all three must list auxiliary items in the same order.
        for (int i = 0; i < flexFilterItems.size(); ++i) {
            FilterItemInfo flexFilter = flexFilterItems.get(i);
            String entityId = assTypenameList.get(i).item2;
            //有实体类型且存的值为0的状况
            if (null != entityId
                    && Objects.equals(balanceGroupRow.getFlexTuple()[i].item2, 0)) {
                flexValueMap.put(flexFilter.getPropName(), Collections.emptySet());
                assEmptyMap.put(i, entityId != null);
            } else if (Objects.isNull(balanceGroupRow.getFlexTuple()[i].item2)) {
                //其他情况是null
                flexValueMap.put(flexFilter.getPropName(), Collections.emptySet());
                assEmptyMap.put(i, entityId != null);
            } else {
                //其余情况按具体ID进行处理
                flexValueMap.put(flexFilter.getPropName(),
                        Collections.singleton(balanceGroupRow.getFlexTuple()[i].item2));
            }
        }

        DataSet beginDataSet = SubsidiaryReportDatasetBuilder.queryPeriodBeginByBatch(reportQueryParam, balanceGroupRow,
                AssistBalBatchQueryType.GROUP, flexValueMap);
        // The empty-value flags are applied to the opening balances as well as to the vouchers, so
        // both sides of the running total cover the same rows.
        beginDataSet = filterEmpty(assEmptyMap, beginDataSet);

        logger.info("queryByGroup_cost queryPeriodBeginByBatch:{}ms", (System.currentTimeMillis() - tick));
        tick = System.currentTimeMillis();
        List<SubsidiaryRow> beginList = ReportBalanceUtil.convertAndSumDataSetToList(reportQueryParam, beginDataSet,
                (IDatasetRowTypeConverter) new AuxPeriodBeginConverter());
        logger.info("queryByGroup_cost convertAndSumDataSetToList:{}ms", (System.currentTimeMillis() - tick));
        tick = System.currentTimeMillis();

        //第二步查凭证
        List<SubsidiaryRow> voucherDataSet = (List<SubsidiaryRow>) BusinessLimitService.voucherQueryWithTimeOut(() -> {
            return queryVoucher(reportQueryParam, balanceGroupRow, assEmptyMap, AssistBalBatchQueryType.GROUP,
                    flexValueMap);
        });
        logger.info("queryByGroup_cost queryVoucher:{}ms", (System.currentTimeMillis() - tick));
        tick = System.currentTimeMillis();

        //第三步计算累额
        List<SubsidiaryRow> resultDataList = ReportBalanceUtil.calculateWithPeriodBegin(reportQueryParam,
                beginList, voucherDataSet);
        if (CollectionUtils.isEmpty(resultDataList)) {
            return GLUtil.getEmptyDS(this.getClass(), rowMeta);
        }
        logger.info("queryByGroup_cost calculateWithPeriodBegin:{}ms", (System.currentTimeMillis() - tick));
        //第四步创建输出数据集
        DataSet dataSet = AuxReportExporter.createDataSet(reportQueryParam, resultDataList, rowMeta);
        // Unlike queryByOrg, the group result is returned without auxiliary-number ordering.
        return dataSet;
    }

    /**
     * 按assEmptyMap过滤：值为true的辅助核算项只保留值为0的行，值为false的只保留值为空的行
     */
    private DataSet filterEmpty(Map<Integer, Boolean> assEmptyMap, DataSet dataSet) {
        // A null or empty map means no auxiliary item needs an empty-value match, so the DataSet
        // passes through.
        if (null != assEmptyMap && !assEmptyMap.isEmpty()) {
            dataSet = dataSet.filter(new FilterFunction() {
                @Override
                public boolean test(Row row) {
                    // A row is kept only if every flagged auxiliary column passes its test. For
                    // example, with {0: true, 1: false}, a row needs assval equal to 0L and
                    // assval1 null.
                    for (Map.Entry<Integer, Boolean> assEmptyObj : assEmptyMap.entrySet()) {
                        Integer index = assEmptyObj.getKey();
                        String assFieldName = index == 0 ? "assval" : "assval" + index;
                        //具体辅助核算类型为0
                        if (assEmptyObj.getValue()
                                && !Objects.equals(row.get(assFieldName), 0L)) {
                            return false;
                        }
                        //为空，即其他等null
                        if (!assEmptyObj.getValue() && !Objects.isNull(row.get(assFieldName))) {
                            return false;
                        }
                    }
                    return true;
                }
            });
            return dataSet;
        } else {
            return dataSet;
        }
    }

    /**
     * Reads vouchers for one batch descriptor, limited by the remaining shared budget, and
     * subtracts the number of rows returned from that budget.
     */
    private List<SubsidiaryRow> queryVoucher(ReportQueryParam reportQueryParam,
                                             BalanceGroupRow balanceGroupRow, Map<Integer, Boolean> assEmptyMap, AssistBalBatchQueryType batchType,
                                             Map<String, Set<Object>> flexValueMap) {
        int limit = (Integer) reportQueryParam.getCustomParam().get("limit");
        QueryParamRpt qpRpt = (QueryParamRpt) reportQueryParam.getCustomParam().get("queryParamRpt");
        QFilter accountQF;
        if (batchType == AssistBalBatchQueryType.GROUP) {
            // Account ids are cached per account master id in the shared custom parameters. Later
            // group batches with the same master id skip the lookup.
            String idCacheKey = String.format("accountCache_%s", balanceGroupRow.getAccountMasterId());
            //按科目主档缓存科目ID。
            Object[] accountIds = (Object[]) reportQueryParam.getCustomParam().get(idCacheKey);
            if (Objects.isNull(accountIds)) {
                accountIds = SubsiDiaryHelper.getAcctIdByMasterId(Collections.singleton(balanceGroupRow
                        .getAccountMasterId()));
                reportQueryParam.getCustomParam().put(idCacheKey, accountIds);
            }
            accountQF = new QFilter("entries.account", "in", accountIds);
        } else {
            //附加辅助核算属性过滤
            accountQF = new QFilter("entries.account", "in",
                    SubsiDiaryHelper.getAcctIdsForAux(reportQueryParam.getFilter(),
                        Collections.singletonList(balanceGroupRow.getOrgId()), Long.valueOf(qpRpt.getAccountTable()),
                            Long.valueOf(qpRpt.getEndPeriod())));
        }

        DataSet voucherDataSet = SubsidiaryReportDatasetBuilder.queryVoucherByBatch(reportQueryParam,
                balanceGroupRow, limit, batchType, flexValueMap, accountQF);
        // Group batches apply the same empty-value rules to vouchers as to the opening balances.
        voucherDataSet = filterEmpty(assEmptyMap, voucherDataSet);
        List<SubsidiaryRow> voucherList = ReportBalanceUtil.convertDataSetToList(reportQueryParam, voucherDataSet,
                (IDatasetRowTypeConverter) new AuxVoucherConverter());
        //记录剩余的limit
        reportQueryParam.getCustomParam().put("limit", limit - voucherList.size());
        return voucherList;
    }


    @Override
    @SdkDeprecated
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        ReportQueryParam reportQueryParam = this.getQueryParam();
        FilterInfo filterInfo = reportQueryParam.getFilter();
        MulOrgQPRpt qpRpt = new MulOrgQPRpt(filterInfo, "t_rpt_aux_subledger");
        qpRpt.setShowAssist(Boolean.TRUE);
        qpRpt.setShowOrg(Boolean.TRUE);
        //主要用来获取核算项目名称
        List<Tuple<String, String>> assTypenameList = AuxReportExporter.buildAssTypenameList(reportQueryParam);
        List<AbstractReportColumn> reportColumn = new AuxSubLedgerHelper(qpRpt, assTypenameList).getReportColumn(columns);

        // 取已设置的字段组
        List<ReportColumn> list = getAllReportColumns(reportColumn);
        for (ReportColumn column : list) {
            String fieldKey = column.getFieldKey();
            switch (fieldKey) {
                // The three report-currency amount columns are shown only when showing report
                // currency is enabled.
                case "debitrpt":
                case "creditrpt":
                case "endrpt":
                    column.setHide(!qpRpt.isShowRpt());
                    break;
                case "measureunit":
                    column.setHide(!qpRpt.isShowQty());
                    break;
                default:
                    break;
            }
        }

        // 隐藏fentryid字段
        ReportColumn ventryColumn = new ReportColumn();
        ventryColumn.setHide(true);
        ventryColumn.setFieldKey("fentryid");
        ventryColumn.setFieldType("text");
        reportColumn.add(ventryColumn);

        // 添加自定义列
        reportColumn.addAll(ReportFieldSettingUtil.createCustomColumns("t_rpt_aux_subledger"));

        // When "bindDescAssgrp" is set, any "descassgrp" column in the incoming column list is
        // made visible.
        Boolean bindDescAssgrp = (Boolean) reportQueryParam.getCustomParam().get("bindDescAssgrp");
        if (bindDescAssgrp) {
            columns.stream().filter(x -> x instanceof ReportColumn)
                    .filter(x -> Objects.equals(((ReportColumn) x).getFieldKey(), "descassgrp"))
                    .forEach(col -> {
                        ((ReportColumn) col).setHide(false);
                    });
        }
        return reportColumn;
    }

    /**
     * Recursively collects the leaf ReportColumn objects in order, descending into each
     * ReportColumnGroup. Other column types are skipped.
     */
    private List<ReportColumn> getAllReportColumns(List<AbstractReportColumn> columns) {
        List<ReportColumn> list = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                list.add((ReportColumn) column);
            } else if (column instanceof ReportColumnGroup) {
                ReportColumnGroup group = (ReportColumnGroup) column;
                list.addAll(getAllReportColumns(group.getChildren()));
            }
        }
        return list;
    }
}
