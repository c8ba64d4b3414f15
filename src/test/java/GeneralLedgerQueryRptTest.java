import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.report.GeneralLedgerQueryRpt;

/**
 * General ledger (job 4) on generalledger/data.sql. Opening balances at 2024-1: 1002 Bank 5000,
 * 1122.01 1000, 1122.02 USD 100 = 700 (1122 is their parent). 2024-1: Dr 1122.01 300, Dr 1122.02
 * USD 20 = 140, Cr 6001 440, Dr 6601 200 / Cr 2202 200; nothing in 2024-2; 2024-3: Dr 1001 500 /
 * Cr 1122.01 500, Dr 2202 200 / Cr 1001 200. Account ids: 1001=100, 1002=110, 1122=120,
 * 1122.01=121, 1122.02=122, 2202=130, 6001=200, 6601=210.
 */
class GeneralLedgerQueryRptTest {

    private static final long P1 = 120240001L;
    private static final long P2 = 120240002L;
    private static final long P3 = 120240003L;
    private static final long P2025 = 120250001L;

    @BeforeAll
    static void load() {
        StandInDatabase.reset();
        StandInDatabase.runSqlFile(Path.of("src/test/resources/generalledger/data.sql"));
    }

    private static GeneralLedgerQueryRpt plugin;

    /** The report rows for periods start..end, in order, with the filter items added. */
    private static List<Row> run(long start, long end, String... items) throws Throwable {
        ReportQueryParam param = ReportTests.param(List.of("org=bos_org:1", "booktype=bd_accountbookstype:1",
                "accounttable=bd_accounttable:1", "startperiod=bd_period:" + start, "endperiod=bd_period:" + end,
                "accountlevel=2", "currency=basecurrency"), items);
        plugin = new GeneralLedgerQueryRpt();
        return RunReport.query(plugin, param);
    }

    /** Rows keyed by "account/period/kind", kind 1 opening, 2 period total, 3 year to date. */
    private static Map<String, Row> byKey(List<Row> rows) {
        Map<String, Row> map = new LinkedHashMap<>();
        for (Row row : rows) {
            map.put(row.getLong("account") + "/" + row.getLong("period") + "/" + row.getString("orderstr"), row);
        }
        return map;
    }

    private static Set<Long> accounts(List<Row> rows) {
        Set<Long> ids = new TreeSet<>();
        rows.forEach(r -> ids.add(r.getLong("account")));
        return ids;
    }

    /** Checks debitlocal, creditlocal and endlocal of the row. */
    private static void assertLocal(Map<String, Row> rows, String key, String debit, String credit, String end) {
        Row row = rows.get(key);
        assertNotNull(row, "no row " + key);
        assertAmount(debit, row, "debitlocal", key);
        assertAmount(credit, row, "creditlocal", key);
        assertAmount(end, row, "endlocal", key);
    }

    private static void assertAmount(String expected, Row row, String field, String key) {
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)),
                field + " of " + key + ": " + row.getBigDecimal(field));
    }

    @Test
    void parentAccountGetsOpeningPeriodAndYearRowsPerPeriodAndColumnsFollowTheQuery() throws Throwable {
        List<Row> rows = run(P1, P3);
        Map<String, Row> byKey = byKey(rows);
        // 1122 = 1122.01 + 1122.02 in local currency
        assertLocal(byKey, "120/" + P1 + "/1", "0", "0", "1700");
        assertLocal(byKey, "120/" + P1 + "/2", "440", "0", "2140");
        assertLocal(byKey, "120/" + P1 + "/3", "440", "0", "2140");
        assertLocal(byKey, "120/" + P2 + "/2", "0", "0", "2140");
        assertLocal(byKey, "120/" + P2 + "/3", "440", "0", "2140");
        assertLocal(byKey, "120/" + P3 + "/2", "0", "500", "1640");
        assertLocal(byKey, "120/" + P3 + "/3", "440", "500", "1640");
        assertEquals("借", byKey.get("120/" + P3 + "/2").getString("direction"));
        // the account's rows run opening, then period total and year to date per period; the
        // number is shown on its first row only
        List<String> order = new ArrayList<>();
        for (Row row : rows) {
            if (row.getLong("account") == 120L) {
                order.add(row.getLong("period") % 10 + ":" + row.getString("orderstr") + ":" + row.getString("number"));
            }
        }
        assertEquals(Arrays.asList("1:1:1122", "1:2:", "1:3:", "2:2:", "2:3:", "3:2:", "3:3:"), order);

        Map<String, AbstractReportColumn> columns = new LinkedHashMap<>();
        for (AbstractReportColumn column : plugin.getColumns(RunReport.designedColumns(GeneralLedgerQueryRpt.class))) {
            if (column instanceof ReportColumnGroup) {
                for (AbstractReportColumn child : ((ReportColumnGroup) column).getChildren()) {
                    columns.put(((ReportColumnGroup) column).getFieldKey() + "." + ((ReportColumn) child).getFieldKey(), child);
                }
            } else {
                columns.put(((ReportColumn) column).getFieldKey(), column);
            }
        }
        assertTrue(columns.get("currencyid").isHide(), "one merged currency: no currency column");
        assertEquals("currencylocalid", ((ReportColumn) columns.get("end.endlocal")).getCurrencyField());
        assertFalse(columns.containsKey("debit.debitfor"), "merged currency: no original-currency column");
        assertFalse(columns.containsKey("debit.debitqty"));
    }

    @Test
    void balancesRollForwardInEachCurrencyAndYearTotalsRestartInANewYear() throws Throwable {
        // per currency: 1122.02 stays in USD, its balance carried through the empty periods
        Map<String, Row> all = byKey(run(P1, P3, "currency=allcurrency"));
        Row usd = all.get("122/" + P3 + "/2");
        assertAmount("120", usd, "endfor", "1122.02 USD");
        assertAmount("840", usd, "endlocal", "1122.02 USD");
        assertEquals(2L, usd.getLong("currencyid"));
        // a year to date carried over the empty 2024-2 into 2024-3
        Map<String, Row> rows = byKey(run(P1, P3));
        assertLocal(rows, "210/" + P3 + "/3", "200", "0", "200");
        // across the year end the balance carries on and the year totals start again
        Map<String, Row> boundary = byKey(run(P3, P2025));
        assertLocal(boundary, "121/" + P3 + "/1", "0", "0", "1300");
        assertLocal(boundary, "121/" + P3 + "/3", "300", "500", "800");
        assertLocal(boundary, "121/" + P2025 + "/2", "0", "0", "800");
        assertLocal(boundary, "121/" + P2025 + "/3", "0", "0", "800");
    }

    @Test
    void periodsWithoutMovementAreFilledUnlessOnlyZeroAmountRowsAreHidden() throws Throwable {
        Map<String, Row> filled = byKey(run(P1, P3));
        // 2202 has no row of its own in 2024-2: the filled one carries its credit balance
        assertLocal(filled, "130/" + P2 + "/2", "0", "0", "200");
        assertEquals("贷", filled.get("130/" + P2 + "/2").getString("direction"));
        assertLocal(filled, "130/" + P3 + "/2", "200", "0", "0");

        Map<String, Row> notFilled = byKey(run(P1, P3, "nodisplayforzero=true"));
        assertNull(notFilled.get("130/" + P2 + "/2"));
        assertLocal(notFilled, "130/" + P3 + "/2", "200", "0", "0");
        // with the zero-balance box as well the periods are filled again
        assertNotNull(byKey(run(P1, P3, "nodisplayforzero=true", "balancezero=true")).get("130/" + P2 + "/2"));
    }

    @Test
    void zeroAmountAndZeroBalanceBoxesHideWholeAccounts() throws Throwable {
        Set<Long> everything = accounts(run(P1, P3));
        assertEquals(new TreeSet<>(Arrays.asList(100L, 110L, 120L, 121L, 122L, 130L, 200L, 210L)), everything);
        // 1002 has an opening balance but no movement
        Set<Long> noZeroAmount = accounts(run(P1, P3, "nodisplayforzero=true"));
        assertEquals(new TreeSet<>(Arrays.asList(100L, 120L, 121L, 122L, 130L, 200L, 210L)), noZeroAmount);
        // 2202 moved but closes at zero
        Set<Long> noZeroBalance = accounts(run(P1, P3, "balancezero=true"));
        assertEquals(new TreeSet<>(Arrays.asList(100L, 110L, 120L, 121L, 122L, 200L, 210L)), noZeroBalance);
        // both boxes hide only accounts without movement and without balance
        assertEquals(everything, accounts(run(P1, P3, "nodisplayforzero=true", "balancezero=true")));
    }
}
