/*
 * Runs the subsidiary ledger plugin for org 1 over the loaded data, reduces its rows to short text
 * lines, and also checks the sub-ledger export source. run takes either an account id to select on
 * the plugin, or null, leaving the account to a filter item. The new-version test pairs the null
 * case with a system property. oldPath clears that property after every test, so a test that sets
 * it leaves the others on the default path. No test writes to the data, which is loaded once.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.report.subsidiary.SubsidiaryReportListPlugin;

/**
 * Subsidiary ledger (job 5, both paths) and the sub-ledger export source (job 6) on
 * subsidiary/data.sql (hand count in its header). 1122 Receivables = 1122.01 (id 11221) + 1122.02
 * (11222), opening 1500; 2024-1: V1 Dr 300, V2 Dr 200 (against 6001 150 and 2221 50) on 01-05, V3 Cr
 * 400, V4 Dr USD 50 = 350 on 01-18; 2024-2: V5 Cr 250; V6 is not posted; V7 carries 800 of revenue
 * (6001) over to profit in 2024-1.
 */
class SubsidiaryLedgerTest {

    @BeforeAll
    static void load() {
        // The data is loaded once for the class and shared by all tests.
        StandInDatabase.reset();
        StandInDatabase.runSqlFile(Path.of("src/test/resources/subsidiary/data.sql"));
    }

    @AfterEach
    void oldPath() {
        // Runs after each test, so the property set by the new-version test never carries into
        // another test.
        System.clearProperty("fi.gl.report.subsidiary.enablenewversion");
    }

    /** The rows of the ledger of the selected account (none: the v2 path's own batches), 2024-1..end. */
    private static List<Row> run(Long account, long start, long end, String... items) throws Throwable {
        // currency=basecurrency is only a default, so a currency item given by a test takes its
        // place.
        ReportQueryParam param = ReportTests.param(List.of("org=bos_org:1", "booktype=bd_accountbookstype:1",
                "accounttable=bd_accounttable:1", "startperiod=bd_period:" + start, "endperiod=bd_period:" + end,
                "currency=basecurrency"), items);
        SubsidiaryReportListPlugin plugin = new SubsidiaryReportListPlugin();
        // A null account sets no selection at all, so the account comes from the filter items
        // alone.
        if (account != null) {
            Map<String, HashSet<Object>> selection = new HashMap<>();
            selection.put("account", new HashSet<>(Arrays.asList(account)));
            plugin.setSelectedObj(selection);
        }
        return RunReport.query(plugin, param);
    }

    /** Each row as "rowtype billno (- for none) debit credit balance dc" (local amounts, balances unsigned). */
    private static List<String> lines(List<Row> rows) {
        // The balance is printed unsigned, with its side given by dc, so a credit balance of 800
        // reads "800 -1".
        return rows.stream().map(r -> r.getString("rowtype") + " " + billNo(r) + " "
                + plain(r.getBigDecimal("debitlocal")) + " " + plain(r.getBigDecimal("creditlocal")) + " "
                + plain(r.getBigDecimal("endlocal")) + " " + r.getString("dc")).collect(Collectors.toList());
    }

    private static String billNo(Row row) {
        String billNo = row.getString("billno");
        // Opening and total rows have no bill number, and both null and empty print as -.
        return billNo == null || billNo.isEmpty() ? "-" : billNo;
    }

    private static String plain(BigDecimal value) {
        // Unlike the other tests' helpers, this one expects a non-null value, so each field read
        // through it must be set on every row.
        return value.stripTrailingZeros().toPlainString();
    }

    @Test
    void ledgerOfAParentAccountRunsItsChildrenThroughOneBalance() throws Throwable {
        // The balance runs from 1500: plus 300 gives 1800, plus 200 gives 2000, minus 400 gives
        // 1600, and plus 350 gives 1950. With showdailysum a rowtype 3 line closes each day, such
        // as 300 + 200 = 500 on 01-05. February's V5 brings 1950 - 250 = 1700, with year totals of
        // 850 and 650.
        assertEquals(Arrays.asList("1 - 0 0 1500 1",
                "2 V1 300 0 1800 1", "2 V2 200 0 2000 1", "3 - 500 0 2000 1",
                "2 V3 0 400 1600 1", "2 V4 350 0 1950 1", "3 - 350 400 1950 1",
                "4 - 850 400 1950 1", "5 - 850 400 1950 1",
                "2 V5 0 250 1700 1", "3 - 0 250 1700 1", "4 - 0 250 1700 1", "5 - 850 650 1700 1",
                "5 - 850 650 1700 1"), lines(run(1122L, 120240001L, 120240002L, "showdailysum=true")));
    }

    @Test
    void totalFromTheDetailRowsEqualsTheTotalReadAgainWithoutDailyTotals() throws Throwable {
        List<Row> withDetail = run(1122L, 120240001L, 120240002L);
        // With voucherdisplaylimit=1 the last row still carries the same 850 and 650 totals, and
        // its desc is checked too.
        List<Row> standalone = run(1122L, 120240001L, 120240002L, "voucherdisplaylimit=1");
        assertEquals("5 - 850 650 1700 1", lines(withDetail).get(lines(withDetail).size() - 1));
        assertEquals("5 - 850 650 1700 1", lines(standalone).get(lines(standalone).size() - 1));
        assertEquals("本期总合计", standalone.get(standalone.size() - 1).getString("desc"));
        // For account 2221, a credit of 50 in January and a debit of 80 in February end at a
        // balance of 30 on the debit side.
        List<String> sideChanged = lines(run(2221L, 120240001L, 120240002L));
        assertEquals("5 - 80 50 30 1", sideChanged.get(sideChanged.size() - 1), "50 Cr in January, 30 Dr in February");
    }

    @Test
    void allCurrenciesKeepALedgerPerCurrency() throws Throwable {
        List<String> lines = new ArrayList<>();
        // With allcurrency there is one ledger per currency id, here 1 then 2. A last row with
        // currency 0 totals the local amounts, 1600 + 350 = 1950, with a foreign amount of 0.
        for (Row row : run(1122L, 120240001L, 120240001L, "currency=allcurrency")) {
            lines.add(row.getLong("currency") + " " + row.getString("rowtype") + " " + plain(row.getBigDecimal("endlocal"))
                    + " " + plain(row.getBigDecimal("endfor")));
        }
        assertEquals(Arrays.asList("1 1 1500 1500", "1 2 1800 1800", "1 2 2000 2000", "1 2 1600 1600", "1 4 1600 1600",
                "1 5 1600 1600", "2 1 0 0", "2 2 350 50", "2 4 350 50", "2 5 350 50", "0 5 1950 0"), lines);
    }

    @Test
    void counterAccountsSplitAnEntryByTheOppositeSide() throws Throwable {
        List<String> split = new ArrayList<>();
        // showopaccount splits V2 into one row per opposite account, 150 against 6001 and 50
        // against 2221. The balance moves from 1800 to 1950 to 2000.
        for (Row row : run(1122L, 120240001L, 120240001L, "showopaccount=true")) {
            if ("2".equals(row.getString("rowtype"))) {
                split.add(row.getString("billno") + " " + row.getLong("opaccount") + " " + plain(row.getBigDecimal("debitlocal"))
                        + " " + plain(row.getBigDecimal("creditlocal")) + " " + plain(row.getBigDecimal("endlocal")));
            }
        }
        assertEquals(Arrays.asList("V1 6001 300 0 1800", "V2 6001 150 0 1950", "V2 2221 50 0 2000",
                "V3 1002 0 400 1600", "V4 6001 350 0 1950"), split);
    }

    @Test
    void profitAndLossCarryOverTakenOutOfTheEntriesAndTheOpening() throws Throwable {
        // On revenue account 6001 the credits build the balance to 800 with dc -1. V7's 800 debit
        // then clears it to 0 with dc 0.
        assertEquals(Arrays.asList("1 - 0 0 0 0", "2 V1 0 300 300 -1", "2 V2 0 150 450 -1", "2 V4 0 350 800 -1",
                "2 V7 800 0 0 0", "4 - 800 800 0 0", "5 - 800 800 0 0", "5 - 800 800 0 0"),
                lines(run(6001L, 120240001L, 120240001L)));
        // With issubstractpl the February run shows no entry rows and keeps the opening of 800 on
        // dc -1.
        assertEquals(Arrays.asList("1 - 0 0 800 -1", "4 - 0 0 800 -1", "5 - 0 800 800 -1", "5 - 0 0 800 -1"),
                lines(run(6001L, 120240002L, 120240002L, "issubstractpl=true")));
    }

    @Test
    void periodRowsRollTheBalanceForwardAcrossPeriodsWithoutEntries() throws Throwable {
        // 2024-3 has no entries, so the opening and period rows roll 1700 forward, and one year
        // line keeps 850 and 650.
        assertEquals(Arrays.asList("1 - 0 0 1700 1", "4 - 0 0 1700 1", "5 - 850 650 1700 1",
                "5 - 0 0 1700 1"), lines(run(1122L, 120240003L, 120240003L)));
        // Account 1001 has nothing in range and 99999 matches no account, and both give an empty
        // list rather than an error.
        assertTrue(run(1001L, 120240001L, 120240002L).isEmpty());
        assertTrue(run(99999L, 120240001L, 120240002L).isEmpty(), "an id of no account");
    }

    @Test
    void newVersionKeepsALedgerPerLeafAccountAndATotalBatch() throws Throwable {
        // oldPath clears this after the test.
        System.setProperty("fi.gl.report.subsidiary.enablenewversion", "true");
        List<String> lines = new ArrayList<>();
        // Each line is prefixed with the account id. The 0 line closes the total batch with 1700 =
        // 900 + 800.
        for (Row row : run(null, 120240001L, 120240002L, "account=bd_accountview:1122")) {
            lines.add(row.getLong("account") + " " + lines(Arrays.asList(row)).get(0));
        }
        // For 11221: 1000 + 300 - 400 = 900. For 11222: 500 + 200 + 350 - 250 = 800. A February
        // period row with no entries still repeats 900 for 11221.
        assertEquals(Arrays.asList("11221 1 - 0 0 1000 1", "11221 2 V1 300 0 1300 1", "11221 2 V3 0 400 900 1",
                "11221 4 - 300 400 900 1", "11221 5 - 300 400 900 1", "11221 4 - 0 0 900 1",
                "11221 5 - 300 400 900 1",
                "11222 1 - 0 0 500 1", "11222 2 V2 200 0 700 1", "11222 2 V4 350 0 1050 1",
                "11222 4 - 550 0 1050 1", "11222 5 - 550 0 1050 1", "11222 2 V5 0 250 800 1",
                "11222 4 - 0 250 800 1", "11222 5 - 550 250 800 1", "0 5 - 850 650 1700 1"), lines);
        // sorted by the entries' direction, debits first: the same rows here
        assertEquals(lines(run(null, 120240001L, 120240002L, "account=bd_accountview:1122")),
                lines(run(null, 120240001L, 120240002L, "account=bd_accountview:1122", "sortentries.entrydc=desc")));
    }

    @Test
    void exportSourceGivesThePostedEntriesOfTheDetailRows() {
        // The export source is read directly, with the account item ending in a comma. Only posted
        // entry rows come back, ordered by account number, so unposted V6 is absent.
        DataSet rows = RunSubLedgerExport.export(RunReport.filter("org=bos_org:1", "booktype=bd_accountbookstype:1",
                "accounttable=bd_accounttable:1", "currency=basecurrency", "startperiod=bd_period:120240001",
                "endperiod=bd_period:120240002", "account=bd_accountview:1122,"));
        List<String> lines = new ArrayList<>();
        for (Row row : rows) {
            lines.add(row.getString("rowtype") + " " + row.getString("accountnumber") + " " + row.getString("billno") + " "
                    + plain(row.getBigDecimal("debitlocal")) + " " + plain(row.getBigDecimal("creditlocal")));
        }
        assertEquals(Arrays.asList("2 1122.01 V1 300 0", "2 1122.01 V3 0 400", "2 1122.02 V2 200 0", "2 1122.02 V4 350 0",
                "2 1122.02 V5 0 250"), lines);
        // a sort row picked twice sorts once
        FilterInfo filter = RunReport.filter("org=bos_org:1", "booktype=bd_accountbookstype:1", "accounttable=bd_accounttable:1",
                "currency=basecurrency", "startperiod=bd_period:120240001", "endperiod=bd_period:120240002",
                "account=bd_accountview:1122,");
        // A type is registered by hand with the field and sort properties, so that two identical
        // sort rows, bookdate descending, can be built.
        DynamicObjectType sortRow = new DynamicObjectType("customsortentry");
        sortRow.registerProperty(new VarcharProp("fieldcombo", "ffieldcombo"));
        sortRow.registerProperty(new VarcharProp("sortcombo", "fsortcombo"));
        List<DynamicObject> sorts = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            DynamicObject sort = new DynamicObject(sortRow);
            sort.set("fieldcombo", "bookdate");
            sort.set("sortcombo", "desc");
            sorts.add(sort);
        }
        filter.getOtherEntryFilter().put("customsortentry", sorts);
        // The count stays at 5, so picking the same sort twice does not duplicate rows.
        assertEquals(5, RunSubLedgerExport.export(filter).count("billno", false));
    }
}
