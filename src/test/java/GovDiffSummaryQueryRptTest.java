import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.report.govdiff.GovDiffSummaryQueryRpt;

/**
 * Government budget difference summary (job 19) on govdiff/data.sql, orgs 1 and 2, 2024-2 (hand
 * count in the data file's header): budget surplus 250 / 650, adjustment 30 / 130, adjusted surplus
 * 280 / 780, financial surplus 110 / 310, difference 170 / 470.
 */
class GovDiffSummaryQueryRptTest {

    @BeforeAll
    static void load() {
        StandInDatabase.reset();
        StandInDatabase.runSqlFile(Path.of("src/test/resources/govdiff/data.sql"));
    }

    private static GovDiffSummaryQueryRpt plugin;

    private static List<Row> run(String period, String... items) throws Throwable {
        ReportQueryParam param = ReportTests.param(List.of("org=bos_org:1,2", "booktype=bd_accountbookstype:1",
                "accounttable=bd_accounttable:1", "startperiod=bd_period:" + period, "endperiod=bd_period:" + period), items);
        plugin = new GovDiffSummaryQueryRpt();
        return RunReport.query(plugin, param);
    }

    /** Period and year amount of each row, in order, as "amount/yearamount". */
    private static List<String> amounts(List<Row> rows) {
        List<String> list = new ArrayList<>();
        for (Row row : rows) {
            list.add(text(row.getBigDecimal("amount")) + "/" + text(row.getBigDecimal("yearamount")));
        }
        return list;
    }

    private static String text(BigDecimal value) {
        return value == null ? "null" : value.stripTrailingZeros().toPlainString();
    }

    private static boolean orgColumnHidden() throws Throwable {
        for (AbstractReportColumn column : plugin.getColumns(RunReport.designedColumns(GovDiffSummaryQueryRpt.class))) {
            if ("orgid".equals(((ReportColumn) column).getFieldKey())) {
                return column.isHide();
            }
        }
        throw new AssertionError("no orgid column");
    }

    /**
     * The five sections with the items between the adjustment row and the adjusted surplus; the
     * uncalculated log rows (org 2: 10 on 01.01.01, 20 on expense 5001) count in the year amounts.
     */
    @Test
    void february() throws Throwable {
        List<Row> rows = run("120240002");
        assertEquals(List.of("250/650", "30/130", "30/130", "90/190", "60/160", "30/30", "120/320", "280/780",
                "110/310", "170/470"), amounts(rows));
        List<String> labels = new ArrayList<>();
        rows.forEach(row -> labels.add(row.getInteger("classify") + " " + row.getString("numname")));
        assertEquals("2 01.01.01 Receivables collected", labels.get(4));
        assertEquals("5 五、差异值", labels.get(9));
        assertEquals(true, orgColumnHidden());
    }

    /** With orgs shown, each leaf item has a row per org before its own total; the org column shows. */
    @Test
    void byOrg() throws Throwable {
        List<Row> rows = run("120240002", "showorg=true");
        List<String> items = new ArrayList<>();
        for (Row row : rows.subList(4, 12)) {
            items.add(row.getLong("diffitemid") + "@" + row.getLong("orgid") + " " + text(row.getBigDecimal("amount"))
                    + "/" + text(row.getBigDecimal("yearamount")));
        }
        assertEquals(List.of("3@1 50/150", "3@2 10/10", "3@null 60/160", "4@2 30/30", "4@null 30/30", "5@1 80/280",
                "5@2 40/40", "5@null 120/320"), items);
        assertEquals("170/470", amounts(rows).get(rows.size() - 1));
        assertEquals(false, orgColumnHidden());
    }

    /** Nothing booked in 2024-3: the period amounts are 0, the year amounts those of 2024-2. */
    @Test
    void periodWithoutBalances() throws Throwable {
        assertEquals(List.of("0/650", "0/130", "0/130", "0/190", "0/160", "0/30", "0/320", "0/780", "0/310", "0/470"),
                amounts(run("120240003")));
    }
}
