import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.report.auxi.AuxSubLedgerQueryRpt;
import kd.fi.gl.report.subsidiary.BalanceGroupRow;

/**
 * Auxiliary sub-ledger (job 7) on auxsubledger/data.sql (hand count in its header): payable 2202 by
 * supplier, 2024-1 and 2024-2. Acme (1) CNY opening Cr 500, V001 Cr 1000, V002 Dr 400, V006 Dr 600;
 * Bolt (2) CNY opening Cr 80 from 2023-12, no entries; Bolt USD opening Cr 20 = 140, V003 Cr 100 =
 * 700, V004 Dr 50 = 355; Crane (3) CNY V005 Cr 300. A row reads "supplier currency rowtype voucher
 * debit/credit balance side" in local currency.
 */
class AuxSubLedgerQueryRptTest {

    private static final String VOUCHER_LIMIT = "fi.gl.report.newauxsubledger.voucherlimit";
    private static final String BATCH_LIMIT = "fi.gl.report.newauxsubledger.batchlimit";

    @BeforeAll
    static void load() {
        StandInDatabase.reset();
        StandInDatabase.runSqlFile(Path.of("src/test/resources/auxsubledger/data.sql"));
    }

    @AfterEach
    void defaultLimits() {
        System.clearProperty(VOUCHER_LIMIT);
        System.clearProperty(BATCH_LIMIT);
    }

    private static ReportQueryParam param(String startPeriod, String... items) {
        return ReportTests.param(List.of("org=bos_org:1", "booktype=bd_accountbookstype:1", "accounttable=bd_accounttable:1",
                "startperiod=bd_period:" + startPeriod, "endperiod=bd_period:120240002", "currency=allcurrency", "flex.f0001="),
                items);
    }

    /** The rows of every batch, as the platform runs the report. */
    private static List<String> ledger(ReportQueryParam param) throws Throwable {
        return ledger(RunReport.query(new AuxSubLedgerQueryRpt(), param));
    }

    private static List<String> ledger(List<Row> result) {
        List<String> rows = new ArrayList<>();
        for (Row row : result) {
            rows.add(row.getLong("assval") + " " + row.getLong("currency") + " " + row.getString("rowtype") + " "
                    + (row.getString("billno") == null ? "-" : row.getString("billno")) + " " + amount(row, "debitlocal")
                    + "/" + amount(row, "creditlocal") + " " + amount(row, "endlocal") + " " + row.getString("dc"));
        }
        return rows;
    }

    private static String amount(Row row, String field) {
        return row.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    /** The batch plan: each batch's type and its org, or its group (org, supplier, account, currency). */
    private static List<String> plan(ReportQueryParam param) {
        List<String> batches = new ArrayList<>();
        for (Row row : new AuxSubLedgerQueryRpt().queryBatchBy(param)) {
            BalanceGroupRow group = SerializationUtils.fromJsonString(row.getString(1), BalanceGroupRow.class);
            batches.add(row.getString(0) + " " + ("ORG".equals(row.getString(0)) ? group.getOrgId() : group.getGroupKey()));
        }
        return batches;
    }

    @Test
    void ledgerOfEachSupplierAndCurrencyOverItsBatches() throws Throwable {
        List<Row> result = RunReport.query(new AuxSubLedgerQueryRpt(), param("120240001"));
        assertEquals(List.of(
                "1 1 1 - 0/0 500 -1", "1 1 2 V001 0/1000 1500 -1", "1 1 2 V002 400/0 1100 -1", "1 1 4 - 400/1000 1100 -1",
                "1 1 5 - 400/1000 1100 -1", "1 1 2 V006 600/0 500 -1", "1 1 4 - 600/0 500 -1", "1 1 5 - 1000/1000 500 -1",
                "2 1 1 - 0/0 80 -1", "2 1 4 - 0/0 80 -1", "2 1 5 - 0/0 80 -1", "2 1 4 - 0/0 80 -1", "2 1 5 - 0/0 80 -1",
                "2 2 1 - 0/0 140 -1", "2 2 2 V003 0/700 840 -1", "2 2 4 - 0/700 840 -1", "2 2 5 - 0/700 840 -1",
                "2 2 2 V004 355/0 485 -1", "2 2 4 - 355/0 485 -1", "2 2 5 - 355/700 485 -1",
                "3 1 1 - 0/0 0 0", "3 1 4 - 0/0 0 0", "3 1 5 - 0/0 0 0", "3 1 2 V005 0/300 300 -1",
                "3 1 4 - 0/300 300 -1", "3 1 5 - 0/300 300 -1"), ledger(result));
        // the original currency of Bolt's USD ledger: opening 20, V003 +100, V004 -50
        List<String> usd = new ArrayList<>();
        for (Row row : result) {
            if (row.getLong("currency") == 2L && "2".equals(row.getString("rowtype"))) {
                usd.add(amount(row, "endfor"));
            }
        }
        assertEquals(List.of("120", "70"), usd);
    }

    @Test
    void withinTheLimitOneBatchPerOrganisation() throws Throwable {
        ReportQueryParam param = param("120240001");
        assertEquals(List.of("ORG 1"), plan(param));
        assertEquals(1, param.byBatchInfo().getCountPerBatch());
        // one period: ten batch items a batch
        ReportQueryParam onePeriod = param("120240002");
        plan(onePeriod);
        assertEquals(10, onePeriod.byBatchInfo().getCountPerBatch());
        // without zero-amount ledgers the groups come from the vouchers: Bolt's CNY ledger is left out
        List<String> rows = ledger(param("120240001", "nodisplayforzero=true"));
        assertEquals(21, rows.size());
        assertEquals(0, rows.stream().filter(row -> row.startsWith("2 1 ")).count());
    }

    @Test
    void overTheLimitEachGroupIsABatchAndTheLimitIsSharedByThem() throws Throwable {
        // 6 entries in the periods by the balances' counts, more than 5: a batch per group, in key order
        System.setProperty(VOUCHER_LIMIT, "5");
        ReportQueryParam param = param("120240001");
        assertEquals(List.of("GROUP 1_1_2202_1", "GROUP 1_2_2202_1", "GROUP 1_2_2202_2", "GROUP 1_3_2202_1"), plan(param));
        // Acme takes 3 entries and Bolt USD 2: none are left for Crane, whose batch comes back empty
        List<String> rows = ledger(param);
        assertEquals(20, rows.size());
        assertEquals(0, rows.stream().filter(row -> row.startsWith("3 ")).count());
        assertEquals(0, param.getCustomParam().get("limit"));
    }

    @Test
    void theLimitCutsThePlanAndTheEntries() throws Throwable {
        // the fifth entry stops the planning before Crane; Bolt USD gets the one entry left
        System.setProperty(VOUCHER_LIMIT, "4");
        ReportQueryParam param = param("120240001");
        assertEquals(3, plan(param).size());
        List<String> usd = ledger(param).stream().filter(row -> row.startsWith("2 2 ")).collect(Collectors.toList());
        assertEquals(List.of("2 2 1 - 0/0 140 -1", "2 2 2 V003 0/700 840 -1", "2 2 4 - 0/700 840 -1",
                "2 2 5 - 0/700 840 -1", "2 2 4 - 0/0 840 -1", "2 2 5 - 0/700 840 -1"), usd);
        // in one period the three groups share one batch: the first entry uses the limit up
        System.setProperty(VOUCHER_LIMIT, "1");
        List<String> onePeriod = ledger(param("120240002"));
        assertEquals(1, onePeriod.stream().filter(row -> row.contains(" 2 V")).count());
    }

    @Test
    void tooManyGroupsMarkTheQueryOverTheLimit() {
        System.setProperty(BATCH_LIMIT, "2");
        ReportQueryParam param = param("120240001");
        assertEquals(List.of("GROUP 1_1_2202_1", "GROUP 1_2_2202_1"), plan(param));
        assertEquals(true, param.getCustomParam().get("overlimit"));
    }
}
