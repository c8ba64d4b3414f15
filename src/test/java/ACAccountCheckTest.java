/*
 * Runs the account-check left and right report plugins on data loaded once from a SQL file, then
 * checks the customer list, running balances, the period-total and year-to-date rows, and the hide
 * options. Each right-hand query goes through customer(). It selects one customer and lays its
 * filter items over the shared BOOK defaults. currency() then splits the rows by currency id,
 * keeping their order, so tests can pick rows by position. Amounts are compared with compareTo, so
 * a scale difference such as 1000 against 1000.00 does not fail.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.report.ACAccountCheckLeftQueryRpt;
import kd.fi.gl.report.ACAccountCheckRightQueryRpt;

/**
 * Account check (job 13) on acaccountcheck/data.sql: receivable 1122 checked by customer (flex
 * field f0001), periods 2024-01 and 2024-02. Alpha (1): CNY opening 1000, V001 +300 and V002 -100
 * in January, V004 -200 in February; USD V003 +50 (= 350) in February. Beta (2): CNY opening 500,
 * V005 -500 in January. Alpha also carries EUR 10 = 78 without vouchers. A balance without
 * customer (value 0) has 80. Gamma (3): CNY 60 in pieces and -60 in boxes, USD 20 = 140.
 */
class ACAccountCheckTest {

    /**
     * Default filter items for every query. An item passed later with the same key replaces its
     * default.
     */
    private static final List<String> BOOK = List.of("org=bos_org:1", "booktype=bd_accountbookstype:1",
            "accounttable=bd_accounttable:1", "periodtype=bd_periodtype:1", "currency=allcurrency", "flex.f0001=");

    /**
     * Runs once for the whole class, so every test reads the same loaded rows.
     */
    @BeforeAll
    static void load() {
        StandInDatabase.reset();
        StandInDatabase.runSqlFile(Path.of("src/test/resources/acaccountcheck/data.sql"));
    }

    private static ReportQueryParam param(String... items) {
        return ReportTests.param(BOOK, items);
    }

    /** The right-hand rows for Alpha over the two periods, or from the start period given. */
    private static List<Row> alpha(String startPeriod, String startDate, String... options) throws Throwable {
        // Customer 1, used by most tests.
        return customer(1, startPeriod, startDate, options);
    }

    private static List<Row> customer(long customer, String startPeriod, String startDate, String... options) throws Throwable {
        // A new plugin per call. The selected object must be set before the query, because the
        // right report shows only that customer's rows.
        ACAccountCheckRightQueryRpt plugin = new ACAccountCheckRightQueryRpt();
        plugin.setSelectedObj(RunReport.selected("f0001=bd_customer:" + customer));
        // Copied into an ArrayList because Arrays.asList is fixed-size and addAll on it would
        // throw. The end period and end date stay fixed; the start period and start date are
        // passed together.
        List<String> items = new ArrayList<>(Arrays.asList("account1=bd_accountview:1122", "startperiod=bd_period:" + startPeriod,
                "endperiod=bd_period:120240002", "daterange_startdate=" + startDate, "daterange_enddate=2024-02-29"));
        // Options go after the fixed items, so an option with the same key replaces them.
        items.addAll(Arrays.asList(options));
        return RunReport.query(plugin, param(items.toArray(new String[0])));
    }

    /**
     * Keeps the rows of one currency id in report order, so the indexes used by the tests are
     * positions within that currency.
     */
    private static List<Row> currency(List<Row> rows, long currency) {
        List<Row> of = new ArrayList<>();
        for (Row row : rows) {
            if (row.getLong("currencycolumn") == currency) {
                of.add(row);
            }
        }
        return of;
    }

    private static void assertAmount(String expected, Row row, String field) {
        // The message names the field and the row's desc, so a failure shows which row went wrong.
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)),
                field + " of " + row.getString("desc") + ": " + row.getBigDecimal(field));
    }

    @Test
    void leftListsTheCustomersWithBalancesOfTheAccount() throws Throwable {
        ACAccountCheckLeftQueryRpt plugin = new ACAccountCheckLeftQueryRpt();
        List<Row> rows = RunReport.query(plugin, param("account=bd_accountview:1122",
                "startperiod=bd_period:120240001", "endperiod=bd_period:120240002"));
        List<Long> customers = new ArrayList<>();
        // The order of the customer ids is the order in which the left report listed them.
        rows.forEach(row -> customers.add(row.getLong("f0001")));
        // Gamma, Beta and Alpha, highest first; the balance without a customer is left out
        assertEquals(Arrays.asList(3L, 2L, 1L), customers);
        // Called with an empty list, it still returns the customer column first, keyed by the flex
        // field.
        List<AbstractReportColumn> columns = plugin.getColumns(new ArrayList<>());
        assertEquals("f0001", ((ReportColumn) columns.get(0)).getFieldKey());
        assertEquals("Customer", columns.get(0).getCaption().getLocaleValue());
    }

    @Test
    void rightShowsTheDetailOfTheSelectedCustomer() throws Throwable {
        List<Row> rows = alpha("120240001", "2024-01-01");
        // 19 rows for customer 1: CNY 8, USD 6 and EUR 5, the same counts the no-movement test
        // sees.
        assertEquals(19, rows.size());
        for (Row row : rows) {
            assertEquals(1L, row.getLong("f0001"));
        }
        // Index 7 is the last CNY row, February's year-to-date row: 1000 + 300 - 100 - 200 = 1000.
        Row cnyClosing = currency(rows, 1L).get(7);
        assertAmount("1000", cnyClosing, "endlocal");
        // USD rows come in this order: the opening, January's two rows, then V003 at index 3. V003
        // carries 50 foreign, which is 350 local.
        Row usdVoucher = currency(rows, 2L).get(3);
        assertEquals("Journal V003", usdVoucher.getString("vouchernumber"));
        assertAmount("50", usdVoucher, "debitfor");
        assertAmount("350", usdVoucher, "debitlocal");
    }

    @Test
    void balanceRunsFromTheOpeningThroughEachVoucher() throws Throwable {
        List<Row> rows = alpha("120240001", "2024-01-01");
        List<Row> cny = currency(rows, 1L);
        List<String> ends = new ArrayList<>();
        List<String> vouchers = new ArrayList<>();
        for (Row row : cny) {
            // Types 1 (opening) and 2 (voucher) pass the test. Period totals (3) and year-to-date
            // rows (4) are skipped.
            if (row.getInteger("rowtype") <= 2) {
                ends.add(row.getBigDecimal("endlocal").stripTrailingZeros().toPlainString());
                vouchers.add(row.getString("vouchernumber"));
            }
        }
        // The opening row has no voucher number. The closing balance runs 1000, then 1000 + 300 =
        // 1300, then - 100 = 1200, then - 200 = 1000.
        assertEquals(Arrays.asList(null, "Journal V001", "Journal V002", "Journal V004"), vouchers);
        assertEquals(Arrays.asList("1000", "1300", "1200", "1000"), ends);
        List<Row> usd = currency(rows, 2L);
        // USD opens at 0 and reaches 350 local and 50 foreign only after V003.
        assertAmount("0", usd.get(0), "endlocal");
        assertAmount("350", usd.get(3), "endlocal");
        assertAmount("50", usd.get(3), "endfor");
    }

    @Test
    void periodTotalAndYearToDateRowsFollowEachPeriod() throws Throwable {
        List<Row> rows = alpha("120240001", "2024-01-01");
        List<Row> cny = currency(rows, 1L);
        List<Integer> types = new ArrayList<>();
        cny.forEach(row -> types.add(row.getInteger("rowtype")));
        // Opening, January's two vouchers, January total, January year-to-date, February's
        // voucher, February total, February year-to-date.
        assertEquals(Arrays.asList(1, 2, 2, 3, 4, 2, 3, 4), types);
        // January: the period's movement, ending where its last voucher ends
        assertAmount("300", cny.get(3), "debitlocal");
        assertAmount("100", cny.get(3), "creditlocal");
        assertAmount("1200", cny.get(3), "endlocal");
        assertAmount("1200", cny.get(4), "endlocal");
        // February: the year-to-date row adds January's movement
        assertAmount("200", cny.get(6), "creditlocal");
        // Year to date: debit 300 from January; credit 100 + 200 = 300.
        assertAmount("300", cny.get(7), "debitlocal");
        assertAmount("300", cny.get(7), "creditlocal");
        assertAmount("1000", cny.get(7), "endlocal");
        // USD moved in February only: its year-to-date adds nothing for the empty January
        Row usdYearToDate = currency(rows, 2L).get(5);
        assertEquals(4, usdYearToDate.getInteger("rowtype"));
        assertAmount("350", usdYearToDate, "debitlocal");
    }

    @Test
    void yearToDateStartsFromTheYearBeforeTheStartPeriodWithoutShowingIt() throws Throwable {
        // Starting at the second period with a 2024-02-01 start date.
        List<Row> rows = alpha("120240002", "2024-02-01");
        List<Integer> types = new ArrayList<>();
        rows.forEach(row -> types.add(row.getInteger("rowtype")));
        assertFalse(types.contains(0), "year-begin rows are dropped: " + types);
        List<Row> cny = currency(rows, 1L);
        // The opening already holds January's movement: 1000 + 300 - 100 = 1200.
        assertAmount("1200", cny.get(0), "endlocal");
        // January's 300 debit and 100 credit count before February's 200 credit
        assertAmount("300", cny.get(3), "debitlocal");
        assertAmount("300", cny.get(3), "creditlocal");
        assertEquals(4, cny.get(3).getInteger("rowtype"));
    }

    @Test
    void noMovementOptionHidesTheCurrencyWithoutVouchers() throws Throwable {
        List<Row> euro = currency(alpha("120240001", "2024-01-01"), 3L);
        // EUR has no vouchers but still gets five rows, ending at its balance of 78.
        assertEquals(5, euro.size());
        assertAmount("78", euro.get(4), "endlocal");
        // With noochide only EUR goes; CNY and USD keep the 8 and 6 rows they had.
        List<Row> moving = alpha("120240001", "2024-01-01", "noochide=true");
        assertTrue(currency(moving, 3L).isEmpty());
        assertEquals(8, currency(moving, 1L).size());
        assertEquals(6, currency(moving, 2L).size());
    }

    @Test
    void balanceZeroOptionHidesACurrencyWhoseBalanceNetsToZeroAcrossUnits() throws Throwable {
        // Customer 3's CNY is 60 in one unit and -60 in another, so it nets to zero and is hidden.
        // USD 140 stays.
        List<Row> gamma = customer(3, "120240001", "2024-01-01", "balancezerohide=true");
        assertTrue(currency(gamma, 1L).isEmpty());
        assertEquals(5, currency(gamma, 2L).size());
        assertAmount("140", currency(gamma, 2L).get(0), "endlocal");
        // every other row is the one the quantity view gives
        List<Row> alpha = alpha("120240001", "2024-01-01", "balancezerohide=true");
        // Adding showqty must not change the row count, or any row's local closing balance.
        List<Row> withQty = alpha("120240001", "2024-01-01", "balancezerohide=true", "showqty=true");
        assertEquals(withQty.size(), alpha.size());
        for (int i = 0; i < alpha.size(); i++) {
            assertAmount(withQty.get(i).getBigDecimal("endlocal").toPlainString(), alpha.get(i), "endlocal");
        }
    }
}
