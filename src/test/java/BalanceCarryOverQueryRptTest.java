/*
 * Runs the balance carry-over check at one period with a business type made of comma-wrapped check
 * codes, then asserts which balance ids are flagged and with what message, amounts and shown
 * columns. run builds the query, makes a new plugin and keeps it in a static field so a test can
 * ask it for columns afterwards, and keys the rows by id in a TreeMap so the id lists come out
 * sorted. The data is loaded once for the class. The one test that deletes the common-assist rows
 * puts a row back in finally.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.report.BalanceCarryOverQueryRpt;

/**
 * Balance carry-over check (job 17) on balancecarryover/data.sql at February 2024: receivable 1122
 * gained a required Department (balances 1 CNY and 2 USD), payable 2202 lost its Customer
 * (balance 5), bank 1002 was only renamed (balances 3, 4), expense 6602's Department Sales got a
 * subordinate (balance 6; balance 7 holds Admin, still a leaf).
 */
class BalanceCarryOverQueryRptTest {

    @BeforeAll
    static void load() {
        // Reset clears earlier data so only this file's balances are present for the whole class.
        StandInDatabase.reset();
        StandInDatabase.runSqlFile(Path.of("src/test/resources/balancecarryover/data.sql"));
    }

    /**
     * Holds the instance from the last run, so getColumns is asked of the same plugin that ran the
     * query.
     */
    private static BalanceCarryOverQueryRpt plugin;

    /** Rows keyed by balance id. */
    private static Map<Long, Row> run(String bizType, String... items) throws Throwable {
        // account=bd_accountview: with no id means no account filter, and the business type is
        // wrapped in quotes as the item value.
        ReportQueryParam param = ReportTests.param(List.of("org=bos_org:1", "booktype=bd_accountbookstype:1",
                "accounttable=bd_accounttable:1", "startperiod=bd_period:120240002", "account=bd_accountview:",
                "biztype='" + bizType + "'"), items);
        plugin = new BalanceCarryOverQueryRpt();
        // A TreeMap makes List.copyOf(keySet()) ascending by id; a repeated id would keep only the
        // last row.
        Map<Long, Row> rows = new TreeMap<>();
        for (Row row : RunReport.query(plugin, param)) {
            rows.put(row.getLong("id"), row);
        }
        return rows;
    }

    private static void assertAmount(String expected, Row row, String field) {
        // compareTo ignores scale, so 720 matches 720.00 where equals would not.
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field + ": " + row.getBigDecimal(field));
    }

    @Test
    void addAndDeleteChecksFlagTheChangedAccountsBalancesWithColumns() throws Throwable {
        Map<Long, Row> rows = run(",1,2,");
        // Balances 1 and 2 are flagged for the added required Department and 5 for the deleted
        // Customer; the renamed bank balances 3 and 4 and the expense balances 6 and 7 are not
        // flagged by these two checks.
        assertEquals(List.of(1L, 2L, 5L), List.copyOf(rows.keySet()));
        Row usd = rows.get(2L);
        assertEquals(1123L, usd.getLong("accountnumber"));
        assertEquals("无必录核算维度：Department", usd.getString("differentmsg"));
        assertAmount("100", usd, "debitfor");
        assertAmount("720", usd, "debitlocal");
        assertAmount("780", usd, "debitgrplocalcurrency");
        assertEquals(3L, usd.getLong("grplocalcurrency"));
        assertEquals(1L, usd.getLong("comassist1id"));
        Row payable = rows.get(5L);
        assertEquals("核算维度“Customer”被删除。", payable.getString("differentmsg"));
        assertAmount("50", payable, "creditfor");
        assertAmount("390", payable, "creditgrplocalcurrency");
        // The designed columns go through the plugin's getColumns, hidden ones are dropped, and
        // each remaining column is cast to ReportColumn to read its field key.
        List<String> shown = plugin.getColumns(RunReport.designedColumns(BalanceCarryOverQueryRpt.class)).stream()
                .filter(c -> !c.isHide()).map(c -> ((ReportColumn) c).getFieldKey()).collect(Collectors.toList());
        assertTrue(shown.contains("comassist1id") && shown.contains("debitgrplocalcurrency"));
        assertTrue(!shown.contains("comassist2id") && !shown.contains("debitseclocalcurrency"));
    }

    @Test
    void eachOfAddAndDeleteFlagsOnlyItsOwnDifference() throws Throwable {
        Map<Long, Row> added = run(",1,");
        assertEquals(List.of(1L, 2L), List.copyOf(added.keySet()));
        // The assist difference is stored as JSON, with the added required assist listed and an
        // empty delete list.
        assertEquals("{\"addMustInputAssists\":[\"f0002\"],\"deleteAssists\":[]}", added.get(1L).getString("assistdifferentmsg"));
        assertEquals(List.of(5L), List.copyOf(run(",2,").keySet()));
    }

    @Test
    void treeCheckFlagsValuesThatGotSubordinatesOfTheFilteredAssist() throws Throwable {
        Map<Long, Row> tree = run(",3,", "flex.f0002=");
        assertEquals(List.of(6L), List.copyOf(tree.keySet()));
        assertEquals("树形“基础资料”新增下级：Department", tree.get(6L).getString("differentmsg"));
        // with the add check too, the tree account 1122 (it checks Department now) is flagged for it
        assertEquals(List.of(1L, 2L, 6L), List.copyOf(run(",1,2,3,", "flex.f0002=").keySet()));
    }

    @Test
    void aBookWithoutCommonAssistsIsCheckedToo() throws Throwable {
        // The delete runs before the query, and the finally block inserts one row with org 1 and
        // book type 1 again so later tests have it.
        StandInDatabase.runSql("delete from t_gl_comassisttable");
        try {
            assertEquals(List.of(1L, 2L, 5L), List.copyOf(run(",1,2,").keySet()));
        } finally {
            StandInDatabase.runSql("insert into t_gl_comassisttable (fid, forgid, fbooktypeid) values (1, 1, 1)");
        }
    }

    @Test
    void noBusinessTypeFlagsNothing() throws Throwable {
        // An empty business type selects no check, so no balance is flagged.
        assertTrue(run("").isEmpty());
    }
}
