/*
 * The start of the account balance report's export (job 3), doing the exporter's part: it runs the
 * report (kd.fi.gl.report.AccBalanceQueryRpt) as RunReport does, on its batch path, whose rows say
 * their kind (rowtype), and hands the rows to the export transformer (AccBalRowTransformer) in
 * batches of the given size, in a processor chain that knows the rows' meta (rowMeta) and the
 * report's query parameter (qParam); prints the rows that come out.
 *
 * Usage: RunAccBalExport <data.sql> <batch size> [key=value ...]   (items as RunReport reads them)
 */

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.report.AccBalanceQueryRpt;
import kd.fi.gl.report.QueryParamFactory;
import kd.fi.gl.report.accbalance.export.AccBalRowTransformer;
import kd.fi.gl.report.export.processor.ProcessorChain;

public class RunAccBalExport {

    /** The switch of the report's batch path (ReportConfiguration.ACCBAL_ENABLE_NEW_VERSION). */
    private static final String NEW_VERSION = "fi.gl.report.accbal.enablenewversion";

    public static void main(String[] args) throws Throwable {
        if (args.length < 2) {
            System.err.println("usage: RunAccBalExport <data.sql> <batch size> [key=value ...]");
            System.exit(2);
        }
        StandInDatabase.reset();
        StandInDatabase.runSqlFile(Path.of(args[0]));
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(RunReport.filter(Arrays.copyOfRange(args, 2, args.length)));
        for (Row row : export(param, Integer.parseInt(args[1]))) {
            System.out.println(RunReport.line(row));
        }
    }

    /** The exported rows, after the transformer, batch after batch. */
    public static List<Row> export(ReportQueryParam param, int batchSize) throws Throwable {
        String newVersion = System.setProperty(NEW_VERSION, "true");
        List<Row> rows;
        try {
            rows = RunReport.query(new AccBalanceQueryRpt(), param);
        } finally {
            if (newVersion == null) {
                System.clearProperty(NEW_VERSION);
            } else {
                System.setProperty(NEW_VERSION, newVersion);
            }
        }
        ProcessorChain chain = new ProcessorChain();
        if (!rows.isEmpty()) {
            chain.setContextProp("rowMeta", rows.get(0).getRowMeta());
        }
        chain.setContextProp("qParam", QueryParamFactory.createOrGetWithThreadCache(param, "gl_rpt_accountbalance", false));
        AccBalRowTransformer transformer = new AccBalRowTransformer(batchSize);
        transformer.setOwnedChain(chain);
        return transformer.transform(rows.iterator());
    }
}
