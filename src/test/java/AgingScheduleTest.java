import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.report.AgingScheduleRightPlugin;
import kd.fi.gl.report.AgingTreeLeftRpt;
import kd.fi.gl.report.reci.ReciprocalAgingDetailQueryRpt;

/**
 * Aging schedule and reciprocal aging detail (jobs 11 and 12) on aging/data.sql, whose header holds
 * the hand count: receivable 1122.01 with Alpha (1) and Beta (2), payable 2202 with Gamma (3),
 * written off oldest first and aged to 2024-06-30.
 */
class AgingScheduleTest {

    private static final List<String> BOOK = List.of("org=bos_org:1", "booktype=bd_accountbookstype:1",
            "accounttable=bd_accounttable:1", "periodtype=bd_periodtype:1", "endperiod=bd_period:120240006",
            "bookeddate=2024-06-30", "agingunit=0", "account=bd_accountview:");
    private static final String RANGES = "agingrange={\"true\":[{\"item1\":1,\"item2\":30},{\"item1\":31,\"item2\":60},"
            + "{\"item1\":61,\"item2\":90},{\"item1\":91,\"item2\":0}],"
            + "\"false\":[{\"item1\":0,\"item2\":-30},{\"item1\":-31,\"item2\":0}]}";

    @BeforeAll
    static void load() {
        StandInDatabase.reset();
        StandInDatabase.runSqlFile(Path.of("src/test/resources/aging/data.sql"));
    }

    /** The book's items, then the given ones; a later item replaces an earlier one of its key. */
    private static ReportQueryParam param(String... items) {
        return ReportTests.param(BOOK, items);
    }

    /** The schedule of the nodes picked in the tree (account ids), by due date unless items say. */
    private static List<Row> schedule(AgingScheduleRightPlugin plugin, long[] nodes, String... items) throws Throwable {
        List<String> all = new ArrayList<>(Arrays.asList("currency=allcurrency", "expiredate=2024-06-30",
                "OVERDUERANGE=[30,60,90]", "UNDUERANGE=[30,60]", "showbyexpiredate=true", "flex.f0001="));
        all.addAll(Arrays.asList(items));
        DynamicObjectCollection picked = new DynamicObjectCollection();
        for (long node : nodes) {
            picked.add(BusinessDataServiceHelper.loadSingle(node, "bd_accountview"));
        }
        plugin.setSelectedObj(picked);
        return RunReport.query(plugin, param(all.toArray(new String[0])));
    }

    private static List<Row> receivable(String... items) throws Throwable {
        return schedule(new AgingScheduleRightPlugin(), new long[]{1122L}, items);
    }

    private static List<Row> detail(String... items) throws Throwable {
        List<String> all = new ArrayList<>(Arrays.asList("currency=allcurrency", "currencylocal=1",
                "expiredate=2024-06-30", "account=bd_accountview:112201,", "showbyexpiredate=true", RANGES));
        all.addAll(Arrays.asList(items));
        return RunReport.query(new ReciprocalAgingDetailQueryRpt(), param(all.toArray(new String[0])));
    }

    /** The row of that customer (0: a subtotal) and currency. */
    private static Row row(List<Row> rows, long customer, long currency) {
        for (Row row : rows) {
            Long value = row.getLong("f0001");
            if ((value == null ? 0L : value) == customer && row.getLong("currencyid") == currency) {
                return row;
            }
        }
        throw new AssertionError("no row of " + customer + "/" + currency);
    }

    private static void assertAmounts(Row row, String... fieldsAndAmounts) {
        for (int i = 0; i < fieldsAndAmounts.length; i += 2) {
            BigDecimal actual = row.getBigDecimal(fieldsAndAmounts[i]);
            assertEquals(0, new BigDecimal(fieldsAndAmounts[i + 1]).compareTo(actual), fieldsAndAmounts[i] + ": " + actual);
        }
    }

    private static List<String> texts(List<Row> rows, String field) {
        List<String> texts = new ArrayList<>();
        rows.forEach(row -> texts.add(row.getString(field)));
        return texts;
    }

    @Test
    void treeListsTheReciprocalAccountsWithBalancesUnderOneRoot() throws Throwable {
        List<String> nodes = new ArrayList<>();
        for (TreeNode node : new AgingTreeLeftRpt().query(param("currency=allcurrency", "showleafaccount=false",
                "accountlevel=2"), null)) {
            nodes.add(node.getParentid() + "/" + node.getId());
        }
        // 1221 has not ended its reciprocal initialisation; 1122 comes in as the parent of 1122.01
        assertEquals(Arrays.asList("null/0", "0/1122", "0/112201", "0/2202"), nodes);
        // an assist filter keeps the accounts that check it reciprocally; leaves only
        nodes.clear();
        new AgingTreeLeftRpt().query(param("currency=allcurrency", "showleafaccount=true", "flex.f0001="), null)
                .forEach(node -> nodes.add(node.getId()));
        assertEquals(Arrays.asList("0", "112201"), nodes);
    }

    @Test
    void scheduleAgesTheOpenItemsPerCustomerAndCurrency() throws Throwable {
        List<Row> rows = receivable();
        assertEquals(Arrays.asList(1, 1, 2, 1, 2), texts(rows, "rowtype").stream().map(Integer::valueOf).toList());
        // Alpha keeps A2 300 (82 days overdue), A4 800 (5 days to go), A5 250 (58 days to go)
        assertAmounts(row(rows, 1, 1), "baltotal", "1350", "unduetotal", "1050", "overduetotal", "300",
                "undue0", "800", "undue1", "250", "undue2", "0", "overdue2", "300");
        assertAmounts(row(rows, 2, 1), "baltotal", "400", "overdue3", "400");
        assertAmounts(row(rows, 0, 1), "baltotal", "1750", "localbaltotal", "1750", "unduetotal", "1050",
                "overduetotal", "700", "overdue2", "300", "overdue3", "400");
        assertAmounts(row(rows, 2, 2), "baltotal", "300", "localbaltotal", "2130", "overdue0", "300",
                "overdue0local", "2130");
    }

    @Test
    void rangeBoundsTakeTheirLastDay() throws Throwable {
        // A2 is due 2024-04-09: 30 days later it is in 1-30, a day after in 31-60; A4 due 07-05 is
        // not yet due on that day (0-30), nor 30 days before it; 31 days before it is in 31-60
        assertAmounts(row(receivable("expiredate=2024-05-09"), 1, 1), "overdue0", "300", "overdue1", "0");
        assertAmounts(row(receivable("expiredate=2024-05-10"), 1, 1), "overdue0", "0", "overdue1", "300");
        assertAmounts(row(receivable("expiredate=2024-07-05"), 1, 1), "undue0", "800", "unduetotal", "1050",
                "overduetotal", "300");
        assertAmounts(row(receivable("expiredate=2024-06-05"), 1, 1), "undue0", "800", "undue1", "0");
        assertAmounts(row(receivable("expiredate=2024-06-04"), 1, 1), "undue0", "0", "undue1", "800");
        // from the business date every booked item is past: A4 25 days, A5 2, A2 112
        assertAmounts(row(receivable("showbyexpiredate=false"), 1, 1), "unduetotal", "0", "overdue0", "1050",
                "overdue3", "300");
    }

    @Test
    void rangesAsEnteredOverlappingOrNone() throws Throwable {
        // 60 then 30: 1-60, an empty 61-30 and 31-, which overlaps the first
        Row beta = row(receivable("OVERDUERANGE=[60,30]", "UNDUERANGE=[]"), 2, 2);
        assertAmounts(beta, "overdue0", "300", "overdue1", "0", "overdue2", "0", "overduetotal", "300");
        assertAmounts(row(receivable("OVERDUERANGE=[60,30]", "UNDUERANGE=[]", "showbyexpiredate=false"), 2, 2),
                "overdue0", "300", "overdue2", "300");
        AgingScheduleRightPlugin plugin = new AgingScheduleRightPlugin();
        List<Row> rows = schedule(plugin, new long[]{1122L}, "OVERDUERANGE=[]", "UNDUERANGE=[]");
        assertEquals(-1, rows.get(0).getRowMeta().getFieldIndex("overdue0", false));
        assertAmounts(row(rows, 1, 1), "unduetotal", "1050", "overduetotal", "300");
    }

    @Test
    void mergedCurrencyAgesLocalAmountsAndShowsLocalColumns() throws Throwable {
        AgingScheduleRightPlugin plugin = new AgingScheduleRightPlugin();
        List<Row> rows = schedule(plugin, new long[]{1122L}, "currency=basecurrency", "showorg=true");
        // Beta's USD 2130 and CNY 400 age together in CNY
        assertAmounts(row(rows, 2, 1), "localbaltotal", "2530", "overdue0local", "2130", "overdue3local", "400");
        assertEquals(1L, row(rows, 2, 1).getLong("orgname"));
        List<String> keys = new ArrayList<>();
        for (AbstractReportColumn column : plugin.getColumns(RunReport.designedColumns(AgingScheduleRightPlugin.class))) {
            if (column instanceof ReportColumn) {
                keys.add(((ReportColumn) column).getFieldKey());
            }
        }
        assertTrue(keys.containsAll(Arrays.asList("orgname", "localbaltotal", "unduetotallocal", "overduetotallocal")), keys.toString());
    }

    @Test
    void exportAllSummarisesEachPickedNodeApart() throws Throwable {
        List<Row> rows = schedule(new AgingScheduleRightPlugin(), new long[]{1122L, 2202L}, "QUERY_TYPE=1",
                "flex.f0002=");
        assertEquals(Arrays.asList("1122", "1122", "1122", "1122", "1122", "2202", "2202"), texts(rows, "accountid"));
        // the payable's open credit counts positive: P1 600 less the payment of 100
        Row gamma = rows.get(5);
        assertEquals(3L, gamma.getLong("f0002"));
        assertAmounts(gamma, "baltotal", "500", "overdue0", "500");
        // 1221 has not ended its reciprocal initialisation: no leaf account, no rows
        assertTrue(schedule(new AgingScheduleRightPlugin(), new long[]{1221L}, "QUERY_TYPE=1").isEmpty());
    }

    @Test
    void writeOffMatchesOldestFirstWithinOneCustomerUpToTheCutoff() throws Throwable {
        // by 2024-04-30 receipt A3 (1200) has cleared A1 (1000) and 200 of A2; A4 and A5 are not booked
        assertAmounts(row(receivable("bookeddate=2024-04-30"), 1, 1), "baltotal", "300", "overdue2", "300");
        // shown by amount nothing is matched: A1 1000 and A2 500 are over 90 days, the receipt -1200 61-90
        assertAmounts(row(receivable("showbyamount=true", "showbyexpiredate=false"), 1, 1), "baltotal", "1350",
                "overdue3", "1500", "overdue2", "-1200", "overdue0", "1050");
        // a common-assist value narrows the items after the write-off: project 7 keeps A2 300 and A4 800
        Row project = row(receivable("commonassisttype=1", "showcomassist=true", "comassist1=7"), 1, 1);
        assertEquals(7L, project.getLong("comassist1id"));
        assertAmounts(project, "baltotal", "1100");
    }

    @Test
    void detailShowsEachOpenItemInItsRangeWithSubtotalsAndTotals() throws Throwable {
        List<Row> rows = detail("issubtotal=true", "flex.f0001=");
        assertEquals(Arrays.asList("Invoice A5", "-31-小计", "Invoice A4", "0--30小计", "Invoice A2", "61-90小计",
                "Invoice B2", "91-小计", "Invoice B1", "1-30小计", "合计", "合计"), texts(rows, "description"));
        assertEquals(Arrays.asList("-58", null, "-5", null, "82", null, "120", null, "11", null, null, null),
                texts(rows, "age"));
        assertEquals(Arrays.asList(4, 5, 4, 5, 4, 5, 4, 5, 4, 5, 6, 6),
                texts(rows, "rowtype").stream().map(Integer::valueOf).toList());
        assertAmounts(rows.get(4), "amountbalfor", "300", "amountbal", "300");
        assertAmounts(rows.get(10), "amountbalfor", "1750", "amountbal", "1750");
        assertAmounts(rows.get(11), "amountbalfor", "300", "amountbal", "2130");
        // the values given keep their items; from the business date A4 is 25 days old, A5 2, both in
        // 1-30, subtotalled apart by the book's common assist (A4 is of project 7)
        List<Row> alpha = detail("issubtotal=false", "flex.f0001=1", "showbyexpiredate=false");
        assertEquals(Arrays.asList("Invoice A4", "Invoice A5", "1-30小计", "1-30小计", "Invoice A2", "91-小计", "合计"),
                texts(alpha, "description"));
        assertEquals(Arrays.asList("25", "2"), texts(alpha, "age").subList(0, 2));
    }

    @Test
    void detailInYearsPutsTheItemsOverAYearOldInTheOpenRange() throws Throwable {
        // aged to 2025-06-30: A4 360 and A5 307 days overdue, B2 485, A2 447 and B1 376 over a year
        List<Row> rows = detail("agingunit=2", "expiredate=2025-06-30", "issubtotal=true", "flex.f0001=",
                "agingrange={\"true\":[{\"item1\":1,\"item2\":1},{\"item1\":2,\"item2\":0}],\"false\":[]}");
        assertEquals(Arrays.asList("Invoice A4", "Invoice A5", "1-1小计", "1-1小计", "Invoice B2", "Invoice A2", "2-小计",
                "2-小计", "Invoice B1", "2-小计", "合计", "合计"), texts(rows, "description"));
    }
}
