/*
 * The start of the assist balance report's export (kd.fi.gl.report.assistbalance.AssistBalQueryRpt),
 * doing the exporter's part: queryExportBalance reads the raw balances, the exporter cuts them
 * into batches (never between rows of one combination of assist values, which come together),
 * hands each to batchCalExportBalance with the context telling the last one (finalDataSetBatch),
 * prints every batch's rows and, last, the grand total the batches accumulated in the context,
 * laid out with the report's columns (AssistBalanceDSMeta from the context's values).
 *
 * Usage: RunAssistBalExport <data.sql> <batches> [key=value ...]   (items as RunReport reads them)
 */
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.model.Context;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.assistbalance.AssistBalQueryRpt;
import kd.fi.gl.report.assistbalance.AssistBalanceDSMeta;
import kd.fi.gl.report.assistbalance.model.AssistBalanceSubtotal;
import kd.fi.gl.util.DataSetHelper;

public class RunAssistBalExport {

    public static void main(String[] args) throws Throwable {
        if (args.length < 2) {
            System.err.println("usage: RunAssistBalExport <data.sql> <batches> [key=value ...]");
            System.exit(2);
        }
        StandInDatabase.reset();
        StandInDatabase.runSqlFile(Path.of(args[0]));
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(RunReport.filter(Arrays.copyOfRange(args, 2, args.length)));
        for (DataSet batch : export(param, Integer.parseInt(args[1]))) {
            System.out.println("-- batch");
            System.out.print(DataSetHelper.printDataSet(batch) + "\n");
        }
    }

    /** Each batch's rows, then a data set of the grand total's row (none when nothing was exported). */
    @SuppressWarnings("unchecked")
    public static List<DataSet> export(ReportQueryParam param, int batches) throws Throwable {
        AssistBalQueryRpt plugin = new AssistBalQueryRpt();
        plugin.setQueryParam(param);
        Context context = new Context();
        List<Row> rows = new ArrayList<>();
        plugin.queryExportBalance(param, context).forEach(rows::add);
        List<DataSet> results = new ArrayList<>();
        List<List<Row>> cut = cut(rows, batches);
        for (int i = 0; i < cut.size(); i++) {
            context.registerContext("finalDataSetBatch", i == cut.size() - 1);
            results.add(plugin.batchCalExportBalance(param, context, cut.get(i), new ArrayList<>()));
        }
        AssistBalanceSubtotal total = (AssistBalanceSubtotal) context.query("totalSubtotal");
        if (total != null) {
            AssistBalanceDSMeta meta = new AssistBalanceDSMeta((List<AssistFilterEntry>) context.query("assistFilterEntries"),
                    (MulOrgQPRpt) context.query("qParam"), (Integer) context.query("comAssistCount"));
            results.add(DataSetHelper.buildDataSet(Collections.singletonList(total), meta.build(), 1, x -> true));
        }
        return results;
    }

    /** The rows in at most that many batches of about equal size, cut only where the assist values change. */
    private static List<List<Row>> cut(List<Row> rows, int batches) {
        int size = Math.max(1, (rows.size() + batches - 1) / batches);
        List<List<Row>> cut = new ArrayList<>();
        List<Row> batch = new ArrayList<>();
        for (Row row : rows) {
            if (batch.size() >= size && !assistValues(row).equals(assistValues(batch.get(batch.size() - 1)))) {
                cut.add(batch);
                batch = new ArrayList<>();
            }
            batch.add(row);
        }
        if (!batch.isEmpty() || cut.isEmpty()) {
            cut.add(batch);
        }
        return cut;
    }

    private static List<Object> assistValues(Row row) {
        List<Object> values = new ArrayList<>();
        for (String field : row.getRowMeta().getFieldNames()) {
            if (field.toLowerCase().startsWith("assval")) {
                values.add(Objects.toString(row.get(field)));
            }
        }
        return values;
    }
}
