/*
 * Runs the voucher summary plugin from 2024-1 and keys every returned row by account number and
 * currency id. If two rows share a key the later one replaces the earlier, and key order follows
 * row order. Amounts are compared with compareTo, so values of different scale still match. The
 * plugin field keeps the latest query's plugin so that a test can read its columns right after
 * running.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.report.VoucherSummaryQueryRpt;

/**
 * Voucher summary (job 15) on vouchersummary/data.sql: 1001 has children 1001.01 (CNY) and
 * 1001.02 (USD); posted: Jan Dr 1001.01 100 / Cr 6001 100, Jan Dr 1001.02 USD 10 = 70 / Cr 6001 70,
 * Feb Dr 1001.01 50 / Cr 1001.02 USD 5 = 35, Cr 6001 15; unposted: Feb 999. 1001.01 is account
 * 101 "Cash CNY" in January and its version 103 "Cash RMB" from February.
 */
class VoucherSummaryQueryRptTest {

    @BeforeAll
    static void load() {
        StandInDatabase.reset();
        StandInDatabase.runSqlFile(Path.of("src/test/resources/vouchersummary/data.sql"));
    }

    /**
     * run sets this and the column checks read it, so they always refer to the latest query.
     */
    private static VoucherSummaryQueryRpt plugin;

    /** Rows keyed by "accnumber/currencyid". */
    private static Map<String, Row> run(String currency, String level, String leaf) throws Throwable {
        // The end period defaults to 2024-2, so both months are included.
        return run("120240002", currency, level, leaf);
    }

    private static Map<String, Row> run(String endPeriod, String currency, String level, String leaf) throws Throwable {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(RunReport.filter("org=bos_org:1", "booktype=bd_accountbookstype:1",
                "accounttable=bd_accounttable:1", "startperiod=bd_period:120240001",
                "endperiod=bd_period:" + endPeriod, "currency=" + currency, "accountlevel=" + level,
                "showleafaccount=" + leaf));
        plugin = new VoucherSummaryQueryRpt();
        List<Row> rows = RunReport.query(plugin, param);
        Map<String, Row> byKey = new LinkedHashMap<>();
        for (Row row : rows) {
            // The key joins accnumber and currencyid, for example "1001.02/2".
            byKey.put(row.getString("accnumber") + "/" + row.getLong("currencyid"), row);
        }
        return byKey;
    }

    private static void assertAmount(String expected, Row row, String field) {
        // compareTo is used so that scale is ignored, and the message shows the field, the account
        // and the actual value.
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)),
                field + " of " + row.getString("accnumber") + ": " + row.getBigDecimal(field));
    }

    @Test
    void baseCurrencySumsPostedEntriesPerAccountWithParentsAndTotal() throws Throwable {
        // Posted entries only, so the unposted 999 is absent. 1001.01 debit is 100 + 50 = 150,
        // parent 1001 debit is 150 + 70 = 220, and 6001 credit is 100 + 70 + 15 = 185. The 99999
        // row balances at 220 each side: credits 35 + 185, debits only those of 1001, so the
        // parent adds nothing twice.
        Map<String, Row> rows = run("basecurrency", "2", "false");
        assertEquals(List.of("1001/1", "1001.01/1", "1001.02/1", "6001/1", "99999/1"), List.copyOf(rows.keySet()));
        assertAmount("150", rows.get("1001.01/1"), "debit");
        assertAmount("0", rows.get("1001.01/1"), "credit");
        assertAmount("70", rows.get("1001.02/1"), "debit");
        assertAmount("35", rows.get("1001.02/1"), "credit");
        assertAmount("220", rows.get("1001/1"), "debit");
        assertAmount("35", rows.get("1001/1"), "credit");
        assertAmount("185", rows.get("6001/1"), "credit");
        assertAmount("220", rows.get("99999/1"), "debit");
        assertAmount("220", rows.get("99999/1"), "credit");
        // Only the visible columns are kept, and in base currency they are the four listed.
        List<String> shown = plugin.getColumns(RunReport.designedColumns(VoucherSummaryQueryRpt.class)).stream()
                .filter(c -> !c.isHide()).map(c -> ((ReportColumn) c).getFieldKey()).collect(Collectors.toList());
        assertEquals(List.of("accnumber", "name", "debit", "credit"), shown);
    }

    @Test
    void leafAndLevelFilters() throws Throwable {
        // With showleafaccount the children of 1001 appear in place of 1001, even at level 1.
        Map<String, Row> leaves = run("basecurrency", "1", "true");
        assertEquals(List.of("1001.01/1", "1001.02/1", "6001/1", "99999/1"), List.copyOf(leaves.keySet()));

        // Without leaves, level 1 keeps 1001 alone, still summing its children's 220.
        Map<String, Row> levelOne = run("basecurrency", "1", "false");
        assertEquals(List.of("1001/1", "6001/1", "99999/1"), List.copyOf(levelOne.keySet()));
        assertAmount("220", levelOne.get("1001/1"), "debit");
    }

    @Test
    void singleCurrencyKeepsItsEntriesAndTotalsThem() throws Throwable {
        // Only 1001.02 holds currency 2, so 1001.01 and 6001 drop out. Its USD amounts 10 and 5
        // roll up to 1001.
        Map<String, Row> rows = run("2", "2", "false");
        assertEquals(List.of("1001/2", "1001.02/2", "99999/2"), List.copyOf(rows.keySet()));
        assertAmount("10", rows.get("1001/2"), "debit");
        assertAmount("5", rows.get("1001/2"), "credit");
        assertAmount("10", rows.get("99999/2"), "debit");
    }

    @Test
    void allCurrenciesShowForeignBesideLocalAndOneLocalTotal() throws Throwable {
        // With allcurrency, currency-0 parent rows sum the local amounts across currencies, 150 +
        // 70 = 220. The single total row is keyed 99999/99999, and no total exists per currency.
        Map<String, Row> rows = run("allcurrency", "2", "false");
        Row usd = rows.get("1001/2");
        assertAmount("10", usd, "debitfor");
        assertAmount("70", usd, "debitlocal");
        assertAmount("5", usd, "creditfor");
        assertAmount("35", usd, "creditlocal");
        Row parentAllCurrencies = rows.get("1001/0");
        assertAmount("220", parentAllCurrencies, "debitlocal");
        assertAmount("35", parentAllCurrencies, "creditlocal");
        Row total = rows.get("99999/99999");
        assertAmount("220", total, "debitlocal");
        assertAmount("220", total, "creditlocal");
        assertTrue(rows.keySet().stream().noneMatch(k -> k.startsWith("99999/") && !k.equals("99999/99999")));
        List<AbstractReportColumn> columns = plugin.getColumns(RunReport.designedColumns(VoucherSummaryQueryRpt.class));
        // In this mode the third column returned is not hidden.
        assertFalse(columns.get(2).isHide());
    }

    @Test
    void accountVersionsBecomeTheLatestOnlyAcrossPeriods() throws Throwable {
        // January alone gives account version 101 with its January name.
        Row january = run("120240001", "basecurrency", "2", "false").get("1001.01/1");
        assertEquals(101L, january.getLong("number"));
        assertEquals("Cash CNY", january.getString("name"));
        assertAmount("100", january, "debit");

        // Across both months the row takes version 103 and its name, while the debit sums both
        // months, 100 + 50 = 150.
        Row both = run("basecurrency", "2", "false").get("1001.01/1");
        assertEquals(103L, both.getLong("number"));
        assertEquals("Cash RMB", both.getString("name"));
        assertAmount("150", both, "debit");
    }
}
