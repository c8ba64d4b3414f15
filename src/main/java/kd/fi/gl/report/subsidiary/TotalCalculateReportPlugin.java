/*
 * Base report plugin that splits every query into two batches: the first returns the detail rows
 * and the second the grand total. Both batches share a Context that is saved through
 * TotalRptContextManager. beforeQuery restores or creates that context, query dispatches on the
 * batch flag, and afterQuery saves the row layout and the calculation mode. When the detail
 * dataset is within its limit, totals are unioned onto the detail in the first batch and the
 * second batch returns nothing. Otherwise the second batch asks the TotalQuery to compute totals
 * from the saved row layout.
 */
package kd.fi.gl.report.subsidiary;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.fi.bd.model.Context;
import kd.fi.bd.model.schema.property.Prop;
import kd.fi.gl.report.TotalRptContextManager;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;

/**
 * 分页报表计算合计/总合计辅助类<br>
 * 自动处理各种模式的总合计/本页合计计算算法
 */
public abstract class TotalCalculateReportPlugin<T> extends AbstractReportListDataPlugin {

    /**
     * Context keys. The detail row-meta key holds a cache ID between calls, and during a total
     * query it briefly holds the RowMeta itself.
     */
    private static final Prop Key_isTotalCalculateWithDetailDS = new Prop(TotalCalculateReportPlugin.class.getSimpleName(), "isTotalCalculateWithDetailDS");
    private static final Prop Key_selectObject = new Prop(TotalCalculateReportPlugin.class.getSimpleName(), "selectObject");
    protected static final Prop Key_detailRowMeta = new Prop(TotalCalculateReportPlugin.class.getSimpleName(), "detailRowMeta");

    /**
     * Supplied by subclasses; they compute the detail rows and the totals for the same selection
     * type T.
     */
    private final DetailQuery<T> detailQuery;
    private final TotalQuery<T> totalQuery;

    /**
     * Per-call state, reassigned on every query call by beforeQuery.
     */
    private Context context;
    private T selectedObj;
    private ReportQueryParam queryParam;

    protected TotalCalculateReportPlugin(DetailQuery<T> detailQuery, TotalQuery<T> totalQuery) {
        this.detailQuery = detailQuery;
        this.totalQuery = totalQuery;
    }

    /**
     * Starts as an empty dataset; afterQuery reads its row meta.
     */
    private DataSet result = GLUtil.getEmptyDS(getClass());
    private QueryStateChart stateChart = null;

    /**
     * Whenever a selection is available, it is returned. Otherwise, for example in a batch where
     * the framework passes none, the copy serialized into the context is restored.
     */
    @Override
    public T getSelectedObj() {
        T selectedObj = (T) super.getSelectedObj();
        if (selectedObj != null) {
            // Only the first non-null selection is stored, so later selections in the same context
            // do not replace it.
            if (context.query(Key_selectObject) == null) {
                context.registerContext(Key_selectObject, serializeSelectObj(selectedObj));
            }
        } else {
            String serializeStr = context.query(Key_selectObject);
            if (serializeStr != null) {
                selectedObj = deSerializeSelectObj(serializeStr);
            }
        }
        return selectedObj;
    }

    protected String serializeSelectObj(T object) {
        return SerializationUtils.serializeToBase64(object);
    }

    protected T deSerializeSelectObj(String objectStr) {
        return (T) SerializationUtils.deSerializeFromBase64(objectStr);
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        // Without filter items, the call returns early: no context is restored or saved and no
        // query runs.
        if (queryParam.getFilter().getFilterItems().isEmpty()) {
            return GLUtil.getEmptyDS(TotalCalculateReportPlugin.class);
        }
        this.queryParam = queryParam;
        // The order matters: beforeQuery sets context and stateChart, and afterQuery caches the
        // layout of the result just produced.
        beforeQuery();
        result = query();
        afterQuery();
        return result;
    }

    protected void beforeQuery() {
        // Each batch row holds a single boolean from queryBatchBy; true marks the total batch.
        final Boolean isTotalRow = ((Row) queryParam.byBatchInfo().getCurrentBatchRows().get(0)).getBoolean(0);
        // The detail batch may start a fresh context, but the total batch needs what the detail
        // batch saved, so a missing context there is an error.
        context = TotalRptContextManager.getContext(queryParam).orElseGet(() -> {
            // 如果是总合计会进来这里
            if (isTotalRow) {
                // 总合计必须复用context，否则没法读取本页合计
                // 之前明细查询或者本页合计必须先点击，否则无法获取Context
                throw new KDBizException(
                        ResManager.loadKDString("报表数据缓存已经失效，请重新刷新页面。", "TotalCalculateReportPlugin_0", GLApp.instance.reportModule()));
            }
            return new Context();
        });

        // The mode flag saved by the previous batch defaults to false when absent.
        stateChart = new QueryStateChart(isTotalRow,
            (Boolean) Optional.ofNullable(context.query(Key_isTotalCalculateWithDetailDS)).orElse(Boolean.FALSE));
        selectedObj = getSelectedObj();
    }

    protected DataSet query() {
        if (stateChart.isTotalQuery) {
            return doTotalQuery();
        } else {
            return doDetailQuery();
        }
    }

    protected DataSet doDetailQuery() {
        DataSet detail = detailQuery.query(queryParam, selectedObj, context);
        stateChart.isCalculateTotalWithDetailDS = needCalculateTotalWithDetailAfterDetailQuery(detailQuery);
        // When this is true, totals travel with the detail rows in this same batch, and afterQuery
        // records it so the total batch can skip its work.
        if (stateChart.isCalculateTotalWithDetailDS) {
            // 直接基于明细数据集计算本页合计和总合计，跳过从明细查询DS获取上下文信息阶段
            detail = detail.union(totalQuery.query(queryParam, selectedObj, detail, context));
        }
        Field[] fields = detail.getRowMeta().getFields();
        // If an org column exists, it is copied into orgid and flexorgid.
        boolean existOrgField = Arrays.stream(fields).anyMatch(x -> x.getAlias().equals("org"));
        if (existOrgField) {
            detail = detail.addField("org", "orgid").addField("org", "flexorgid");
        }
        return detail;
    }

    protected DataSet doTotalQuery() {
        // The totals were already unioned into the detail batch, so returning them again would
        // duplicate them.
        if (stateChart.isCalculateTotalWithDetailDS) {
            return GLUtil.getEmptyDS(getClass());
        } else {
            // 从上次缓存的数据集读取明细行结构
            String rowMetaDSCacheID = context.query(Key_detailRowMeta);
            // Only the layout of the cached dataset is needed. The key is overwritten with the
            // RowMeta so SubsidiaryTotalQuery can read it, and afterQuery later stores an ID there
            // again.
            RowMeta detailRowMeta = Algo.getCacheDataSet(rowMetaDSCacheID).getRowMeta();
            context.registerContext(Key_detailRowMeta, detailRowMeta);
            DataSet total = totalQuery.query(queryParam, selectedObj, context);
            Field[] fields = total.getRowMeta().getFields();
            boolean existOrgField = Arrays.stream(fields).anyMatch(x -> x.getAlias().equals("org"));
            if (existOrgField) {
                total = total.addField("org", "orgid").addField("org", "flexorgid");
            }
            return total;
        }
    }

    /**
     * 判断完明细查询DS之后是否可以立即计算本页合计和总合计
     *
     * @return 是否可以立即计算本页和总合计
     */
    protected boolean needCalculateTotalWithDetailAfterDetailQuery(DetailQuery<T> detailQuery) {
        // Example: with a limit of 10000, a detail of 8000 rows is totalled right away, while one
        // of 12000 defers the total to the second batch.
        return detailQuery.getDetailDsSize() <= detailQuery.getDetailLimit();
    }

    protected void afterQuery() {
        // An empty dataset with the result's layout is cached, which keeps the column structure
        // without keeping the rows.
        CachedDataSet cache = Algo.create(getClass().getName() + "#rowMetaCache")
                .createDataSetBuilder(result.getRowMeta())
                .build()
                .cache(CacheHint.getDefault());
        context.registerContext(Key_detailRowMeta, cache.getCacheId());
        // The flag and context are saved after every batch, so the total batch sees the decision
        // made by the detail batch.
        context.registerContext(Key_isTotalCalculateWithDetailDS, stateChart.isCalculateTotalWithDetailDS);
        TotalRptContextManager.saveContext(queryParam, context);
    }

    @Override
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        // Returns two batch rows, false then true, with one row per batch, so query runs once per
        // row.
        RowMeta rowMeta = new RowMeta(new Field[] { new Field("totalRow", DataType.BooleanType) });
        DataSetBuilder batchByDSBuilder = Algo.create("").createDataSetBuilder(rowMeta);
        batchByDSBuilder.append(new Object[] { false });
        batchByDSBuilder.append(new Object[] { true });
        queryParam.byBatchInfo().setCountPerBatch(1);
        return batchByDSBuilder.build();
    }

    /**
     * 记录上下文
     */
    public static class QueryStateChart {

        // 标记是否是总合计的查询
        protected Boolean isTotalQuery;
        // 标记明细和总合计是否一起计算，先明细后总合计
        protected Boolean isCalculateTotalWithDetailDS;

        /**
         * Both flags are boxed Booleans; isCalculateTotalWithDetailDS is reassigned after the
         * detail query.
         */
        protected QueryStateChart(Boolean isTotalRow, Boolean isCalculateTotalWithDetailDS) {
            this.isTotalQuery = isTotalRow;
            this.isCalculateTotalWithDetailDS = isCalculateTotalWithDetailDS;
        }

    }

    /**
     * Lists the row-meta key's type name, whose value is a cache ID between calls.
     */
    protected List<String> getDsCacheCxtKeyToClear() {
        return Lists.newArrayList(Key_detailRowMeta.toTypeName());
    }

    /**
     * Returns the context set by the most recent beforeQuery, or null before the first query.
     */
    protected Context getContext() {
        return context;
    }
}
