/*
 * The start of the sub-ledger export's voucher source (kd.fi.gl.report.subledger.export.source
 * .VoucherSourceBuilder), doing the exporter's part: it opens the export's context for the filter
 * (with an empty custom sort unless one is given), builds the voucher-entry rows for the filter's
 * organisations and prints them.
 *
 * Usage: RunSubLedgerExport <data.sql> [key=value ...]   (items as RunReport reads them)
 */
import java.nio.file.Path;
import java.util.ArrayList;

import kd.bos.algo.DataSet;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.report.FilterInfo;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.source.VoucherSourceBuilder;
import kd.fi.gl.util.DataSetHelper;

public class RunSubLedgerExport {

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: RunSubLedgerExport <data.sql> [key=value ...]");
            System.exit(2);
        }
        StandInDatabase.reset();
        StandInDatabase.runSqlFile(Path.of(args[0]));
        System.out.print(DataSetHelper.printDataSet(export(RunReport.filter(java.util.Arrays.copyOfRange(args, 1, args.length)))) + "\n");
    }

    /** The export's voucher-entry rows for the filter. */
    public static DataSet export(FilterInfo filter) {
        filter.getOtherEntryFilter().putIfAbsent("customsortentry", new ArrayList<>());
        try (SubLedgerQueryContext context = SubLedgerQueryContext.open(filter)) {
            return new VoucherSourceBuilder(context.getOrgIDs()).build();
        }
    }
}
