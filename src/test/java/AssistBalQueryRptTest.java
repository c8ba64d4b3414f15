/*
 * Runs the assist balance report on the assistbalance data and checks its rows. param builds a
 * query for a period range plus extra items, run executes it, byKey indexes the rows by row type,
 * assist values, account number and optional year, and figures renders seven amounts of one kind
 * as a single string. The tests cover one or two assist dimensions, batched export with a separate
 * grand total, quantity and currency breakdowns, hiding zero rows, taking out carry-over,
 * tree-style assist display and splitting by year. The data is loaded once for the class and no
 * test changes it. The tree test sets a thread cache entry and removes it in finally.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.report.assistbalance.AssistBalQueryRpt;

/**
 * Assist balance report (job 8) on assistbalance/data.sql, whose header holds the hand count.
 * Customers Alpha 1, Beta 2 (f0001); departments Sales 11, Service 12 (f0002); accounts 1122
 * (parent) with 1122.01 and 1122.02, revenue 6001 (department only). Figures below are year
 * opening, opening, debit, credit, year debit, year credit and closing, balances net of credit.
 */
class AssistBalQueryRptTest {

    /**
     * Period ids used as bd_period values; DEC through FEB spans the year end that the sum-by-year
     * test splits on.
     */
    private static final String JAN = "120240001";
    private static final String FEB = "120240002";
    private static final String DEC = "120230012";
    private static final String MAR = "120240003";

    @BeforeAll
    static void load() {
        // Reset clears earlier data before the script runs, so every test in the class sees only
        // this file's rows.
        StandInDatabase.reset();
        StandInDatabase.runSqlFile(Path.of("src/test/resources/assistbalance/data.sql"));
    }

    /**
     * The fixed items choose org 1, book type 1, account table 1 and base currency; tests pass
     * further items on top, such as flex.f0001= for an assist dimension or currency=allcurrency.
     */
    private static ReportQueryParam param(String start, String end, String... items) {
        return ReportTests.param(List.of("org=bos_org:1", "booktype=bd_accountbookstype:1", "accounttable=bd_accounttable:1",
                "startperiod=bd_period:" + start, "endperiod=bd_period:" + end, "currency=basecurrency"), items);
    }

    private static List<Row> run(String start, String end, String... items) throws Throwable {
        // A new report instance is made for each query, so no plugin state carries from one query
        // to the next.
        return RunReport.query(new AssistBalQueryRpt(), param(start, end, items));
    }

    /** Rows by "type/customer/department/account number[/year]". */
    private static Map<String, Row> byKey(List<Row> rows) {
        // LinkedHashMap keeps the report's row order, which the ordering checks read through
        // keySet; a repeated key would overwrite the earlier row, which is why some tests compare
        // map and list sizes.
        Map<String, Row> map = new LinkedHashMap<>();
        for (Row row : rows) {
            // The assval1 part is present only when the row meta has that field, so a
            // customer-and-department row gives "Account/2/11/1122.01" and a customer-only row
            // gives "Account/2/1122.01"; a missing assist value prints as null, as in
            // "Account/null/11/6001".
            String key = row.getString("_rowtype") + "/" + row.get("assval") + "/"
                    + (row.getRowMeta().getFieldIndex("assval1", false) >= 0 ? row.get("assval1") + "/" : "")
                    + row.getString("number");
            // The year suffix appears only when rows carry periodyear, so one account and
            // combination gives one key per year, such as ".../1122.01/2023" and
            // ".../1122.01/2024".
            if (row.getRowMeta().getFieldIndex("periodyear", false) >= 0) {
                key += "/" + row.getString("periodyear");
            }
            map.put(key, row);
        }
        return map;
    }

    /** Year opening, opening, debit, credit, year debit, year credit, closing of the kind (local, qty, for). */
    private static String figures(Row row, String kind) {
        // kind is a field suffix, so net(row, "yearbegin", "local") reads yearbegindebitlocal
        // minus yearbegincreditlocal.
        List<String> figures = new ArrayList<>();
        figures.add(net(row, "yearbegin", kind));
        figures.add(net(row, "begin", kind));
        // Movements are shown as they are, while the three balances are netted, so a credit
        // balance appears negative, like -800 for revenue.
        for (String field : new String[]{"debit", "credit", "yeardebit", "yearcredit"}) {
            figures.add(plain(row.getBigDecimal(field + kind)));
        }
        figures.add(net(row, "end", kind));
        return String.join(" ", figures);
    }

    private static String net(Row row, String prefix, String kind) {
        return plain(row.getBigDecimal(prefix + "debit" + kind).subtract(row.getBigDecimal(prefix + "credit" + kind)));
    }

    private static String plain(BigDecimal value) {
        // toPlainString keeps a stripped 1000.00 as "1000" rather than scientific form such as
        // 1E+3, and the signum check gives any zero, whatever its scale, as "0".
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }

    private static void assertFigures(Map<String, Row> rows, String key, String expected) {
        // The failure message lists every key, so a change in the key format shows up at once.
        assertTrue(rows.containsKey(key), "no row " + key + " in " + rows.keySet());
        assertEquals(expected, figures(rows.get(key), "local"), key);
    }

    @Test
    void balancesPerAccountAndAssistValuesWithParentsAndTotal() throws Throwable {
        List<Row> rows = run(JAN, FEB, "flex.f0001=", "flex.f0002=");
        Map<String, Row> byKey = byKey(rows);
        assertFigures(byKey, "Account/1/11/1122.01", "1000 1000 300 300 300 300 1000");
        assertFigures(byKey, "Account/1/12/1122.01", "500 500 0 0 0 0 500");
        // Beta/Sales: the balance and the log row not yet in it
        assertFigures(byKey, "Account/2/11/1122.01", "0 0 450 0 450 0 450");
        assertFigures(byKey, "Account/2/12/1122.01", "0 0 100 0 100 0 100");
        assertFigures(byKey, "Account/2/12/1122.02", "200 200 150 0 150 0 350");
        // The parent adds its two children for Beta/Service: opening 0+200 = 200, debit 100+150 =
        // 250, closing 100+350 = 450.
        assertFigures(byKey, "Account/2/12/1122", "200 200 250 0 250 0 450");
        assertFigures(byKey, "Account/1/11/1122", "1000 1000 300 300 300 300 1000");
        // revenue carries the department only; cash carries no assist value and is left out
        assertFigures(byKey, "Account/null/11/6001", "0 0 800 800 800 800 0");
        // Five leaf rows of 1122.01 and 1122.02, four 1122 parents (one for each customer and
        // department pair), the revenue row and the total make 11, with the total last at index
        // 10.
        assertEquals(11, rows.size());
        assertEquals("Total/0/0/", byKey.keySet().toArray()[10]);
        // The total adds only leaf rows, so parents are not counted twice: debit
        // 300+450+100+150+800 = 1800, closing 1000+500+450+100+350+0 = 2400.
        assertFigures(byKey, "Total/0/0/", "1700 1700 1800 1100 1800 1100 2400");
        // sorted by the assist values' numbers (none first), then by account number
        assertEquals(Arrays.asList("Account/null/11/6001", "Account/1/11/1122", "Account/1/11/1122.01",
                "Account/1/12/1122"), new ArrayList<>(byKey.keySet()).subList(0, 4));
    }

    @Test
    void exportInTwoBatchesGivesTheSameFiguresAndOneGrandTotal() throws Throwable {
        List<DataSet> batches = RunAssistBalExport.export(param(JAN, FEB, "flex.f0001=", "flex.f0002="), 2);
        // Batch size 2 splits the account rows into two data sets, and the grand total comes back
        // as its own third set.
        assertEquals(3, batches.size(), "two batches and the grand total");
        List<Row> rows = new ArrayList<>();
        // Only the first two sets are read here; 10 rows is the 11 of the plain query less its
        // total, so batching neither drops nor repeats a row.
        batches.subList(0, 2).forEach(batch -> batch.forEach(rows::add));
        Map<String, Row> byKey = byKey(rows);
        assertEquals(10, rows.size());
        assertFalse(byKey.keySet().stream().anyMatch(k -> k.startsWith("Total")), "no total within a batch");
        assertFigures(byKey, "Account/2/11/1122.01", "0 0 450 0 450 0 450");
        assertFigures(byKey, "Account/2/12/1122", "200 200 250 0 250 0 450");
        assertFigures(byKey, "Account/1/11/1122.01", "1000 1000 300 300 300 300 1000");
        assertFigures(byKey, "Account/null/11/6001", "0 0 800 800 800 800 0");
        List<Row> total = new ArrayList<>();
        batches.get(2).forEach(total::add);
        assertEquals("Total", total.get(0).getString("_rowtype"));
        // The separate total matches the one from the unbatched query.
        assertEquals("1700 1700 1800 1100 1800 1100 2400", figures(total.get(0), "local"));
    }

    @Test
    void exportTakesALogRowInWithTheBatchOfItsCombination() throws Throwable {
        // 2024-03: 1122.02 Alpha/Sales has only a log row (90), its sibling 1122.01 the balances
        List<DataSet> batches = RunAssistBalExport.export(param(MAR, MAR, "flex.f0001=", "flex.f0002="), 4);
        List<Row> rows = new ArrayList<>();
        batches.subList(0, batches.size() - 1).forEach(batch -> batch.forEach(rows::add));
        Map<String, Row> byKey = byKey(rows);
        // Equal sizes mean byKey overwrote nothing, so the log row did not make a second 1122 row
        // in another batch.
        assertEquals(rows.size(), byKey.size(), "one row per account and combination");
        // The parent takes 1122.01's figures plus the 90 from 1122.02: debit 90, year debit 300+90
        // = 390, closing 1000+90 = 1090.
        assertFigures(byKey, "Account/1/11/1122", "1000 1000 90 0 390 300 1090");
        assertFigures(byKey, "Account/1/11/1122.02", "0 0 90 0 90 0 90");
    }

    @Test
    void parentAccountsSubtotalEachCustomerAndNestedRowsFollowTheQuery() throws Throwable {
        Map<String, Row> byCustomer = byKey(run(JAN, FEB, "flex.f0001="));
        // With the customer alone, Alpha's Sales 1000 and Service 500 merge into 1500.
        assertFigures(byCustomer, "Account/1/1122.01", "1500 1500 300 300 300 300 1500");
        assertFigures(byCustomer, "Account/1/1122", "1500 1500 300 300 300 300 1500");
        assertFigures(byCustomer, "Account/2/1122.01", "0 0 550 0 550 0 550");
        // Beta's parent adds 1122.01 (450+100 = 550 debit) and 1122.02 (opening 200, debit 150):
        // debit 700, closing 900.
        assertFigures(byCustomer, "Account/2/1122", "200 200 700 0 700 0 900");
        // the revenue has no customer; the total is of the leaf rows shown
        assertFigures(byCustomer, "Total/0/", "1700 1700 1000 300 1000 300 2400");

        // quantities: a row per measure unit, the Account row's quantities only with one unit
        Map<String, Row> qty = byKey(run(JAN, FEB, "flex.f0001=", "showqty=true"));
        assertEquals("10 10 5 0 5 0 15", figures(qty.get("Account/2/1122.02"), "qty"));
        assertEquals("Piece", qty.get("MeasureUnit/2/1122.02").getString("measureunitname"));
        assertEquals("0 0 0 0 0 0 0", figures(qty.get("Account/2/1122"), "qty"), "pieces and no unit");
        assertEquals("10 10 5 0 5 0 15", figures(qty.get("Total/0/"), "qty"), "one unit in the report");

        // all currencies: a row per currency, original amounts only where there is one currency
        Map<String, Row> currencies = byKey(run(JAN, FEB, "flex.f0001=", "currency=allcurrency"));
        assertEquals(1L, currencies.get("Currency/1/1122.01").getLong("currencyid"));
        assertEquals("1500 1500 300 300 300 300 1500", figures(currencies.get("Currency/1/1122.01"), "for"));
        assertEquals("0 0 0 0 0 0 0", figures(currencies.get("Account/1/1122.01"), "for"));
    }

    @Test
    void zeroRowsHideButTheTotalKeepsThemAndCarryOverIsTakenOut() throws Throwable {
        Map<String, Row> noZero = byKey(run(JAN, FEB, "flex.f0001=", "flex.f0002=", "nodisplayforzero=true"));
        assertFalse(noZero.containsKey("Account/1/12/1122.01"), "Alpha/Service has no movement");
        assertFalse(noZero.containsKey("Account/1/12/1122"));
        // The total still includes Alpha/Service's 500 opening, so hiding rows changes only what
        // is listed, not the sum.
        assertFigures(noZero, "Total/0/0/", "1700 1700 1800 1100 1800 1100 2400");

        Map<String, Row> withoutPL = byKey(run(JAN, FEB, "flex.f0002=", "issubstractpl=true"));
        // With carry-over taken out, the revenue's 800 debit drops away while its 800 credit
        // stays, leaving a closing balance of -800.
        assertFigures(withoutPL, "Account/11/6001", "0 0 0 800 0 800 -800");
        // an assist type that no account uses: nothing comes back
        assertTrue(run(JAN, FEB, "flex.f0003=").isEmpty());
    }

    @Test
    void treeStyleSumsTheValuesUnderTheirParentsOrRaisesThemToTheShownLevel() throws Throwable {
        // The cache entry names assval1, the department, as the tree field; it is removed in
        // finally so later tests on the same thread do not get tree rows.
        ThreadCache.put("_tree_assist_field", "assval1");
        try {
            ReportQueryParam all = param(JAN, FEB, "flex.f0001=", "flex.f0002=");
            // showType 0 shows the whole tree, with each parent summing the values under it:
            // Operations 1500 = Sales 1000 + Service 500.
            all.getCustomParam().put("AssistRptTxtFilterPlugin_param", "{\"entityId\":\"bos_adminorg\",\"showType\":0}");
            List<Row> rows = RunReport.query(new AssistBalQueryRpt(), all);
            // Alpha on 1122: Operations (10) over Sales (11) and Service (12)
            List<String> tree = new ArrayList<>();
            for (Row row : rows) {
                // The comparison uses 1L because assval holds a Long; Objects.equals also passes
                // over rows whose assval is null.
                if (Objects.equals(row.get("assval"), 1L) && "1122".equals(row.getString("number"))) {
                    tree.add(row.getString("treename") + "/" + row.get("treeparent") + " " + figures(row, "local"));
                }
            }
            assertEquals(Arrays.asList("Operations/null 1500 1500 300 300 300 300 1500",
                    "Sales/10 1000 1000 300 300 300 300 1000", "Service/10 500 500 0 0 0 0 500"), tree);

            ReportQueryParam level1 = param(JAN, FEB, "flex.f0001=", "flex.f0002=");
            level1.getCustomParam().put("AssistRptTxtFilterPlugin_param",
                    "{\"entityId\":\"bos_adminorg\",\"showType\":1,\"specificLevel\":1}");
            Map<String, Row> raised = byKey(RunReport.query(new AssistBalQueryRpt(), level1));
            // At level 1, Beta's Sales and Service rows rise to Operations (10): 1122.01 gives
            // 450+100 debit and 1122.02 gives opening 200 and debit 150, so debit is 700 and
            // closing is 900.
            assertFigures(raised, "Account/2/10/1122", "200 200 700 0 700 0 900");
            assertEquals(7, raised.size(), "six rows at Operations and the total");
        } finally {
            ThreadCache.remove("_tree_assist_field");
        }
    }

    @Test
    void sumByYearSplitsTheRangeAtTheYearEndAndMergesTheYears() throws Throwable {
        List<Row> rows = run(DEC, FEB, "flex.f0001=", "flex.f0002=", "sumbyyear=true");
        Map<String, Row> byKey = byKey(rows);
        // The 2023 part shows December's 1000 debit as its own year, and 2024 opens with that
        // 1000.
        assertFigures(byKey, "Account/1/11/1122.01/2023", "0 0 1000 0 1000 0 1000");
        assertFigures(byKey, "Account/1/11/1122.01/2024", "1000 1000 300 300 300 300 1000");
        assertFigures(byKey, "Account/2/12/1122.02/2023", "0 0 200 0 200 0 200");
        assertFigures(byKey, "Account/2/12/1122.02/2024", "200 200 150 0 150 0 350");
        // The 2023 closing total of 1700 is the 2024 opening total, so the two years join without
        // a gap.
        assertFigures(byKey, "Total/0/0//2023", "0 0 1700 0 1700 0 1700");
        assertFigures(byKey, "Total/0/0//2024", "1700 1700 1800 1100 1800 1100 2400");
        // each account's years come together; the totals come last, year by year
        List<String> keys = new ArrayList<>(byKey.keySet());
        // Adjacent indexes show that each account's years are placed together rather than grouped
        // by year.
        assertEquals(keys.indexOf("Account/1/11/1122.01/2023") + 1, keys.indexOf("Account/1/11/1122.01/2024"));
        assertEquals(Arrays.asList("Total/0/0//2023", "Total/0/0//2024"), keys.subList(keys.size() - 2, keys.size()));
        // Account 1001 is left out in by-year mode as well.
        assertTrue(rows.stream().noneMatch(r -> Objects.equals(r.get("number"), "1001")));
    }
}
