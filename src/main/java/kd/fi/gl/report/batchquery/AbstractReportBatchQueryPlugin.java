package kd.fi.gl.report.batchquery;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.util.DataSetHelper;

/**
 * A report plug-in that runs in batches: queryBatchBy plans the batches of the batch service (T,
 * one row each, as JSON text in the field batchrow), and query gives the rows of the batches the
 * platform hands back, one after the other, from the query service; no batch gives no rows.
 */
public abstract class AbstractReportBatchQueryPlugin<T> extends AbstractReportListDataPlugin {

    private static final String BATCH_ROW = "batchrow";

    protected abstract Class<T> getBatchRowClazz();

    protected abstract IBatchService<T> getBatchService(ReportQueryParam param);

    protected abstract IQueryService<T> getQueryService(ReportQueryParam param, Object state);

    @Override
    public DataSet queryBatchBy(ReportQueryParam param) {
        DataSetBuilder builder = Algo.create(getClass().getName())
                .createDataSetBuilder(new RowMeta(new Field[]{new Field(BATCH_ROW, DataType.StringType)}));
        for (T batchRow : getBatchService(param).getBatchRows(param)) {
            builder.append(new Object[]{SerializationUtils.toJsonString(batchRow)});
        }
        return builder.build();
    }

    @Override
    public DataSet query(ReportQueryParam param, Object state) throws Throwable {
        List<DataSet> results = new ArrayList<>();
        for (Row row : param.byBatchInfo().getCurrentBatchRows()) {
            T batchRow = SerializationUtils.fromJsonString(row.getString(BATCH_ROW), getBatchRowClazz());
            DataSet result = getQueryService(param, state).queryByBatch(batchRow, param, state);
            if (result != null) {
                results.add(result);
            }
        }
        if (results.isEmpty()) {
            return DataSetHelper.createEmptyDataSet();
        }
        return results.size() == 1 ? results.get(0) : results.get(0).union(results.subList(1, results.size()).toArray(new DataSet[0]));
    }
}
