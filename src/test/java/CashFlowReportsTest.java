import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.fi.gl.report.CashFlowQueryRpt;
import kd.fi.gl.report.init.InitCFItemQueryRpt;

/**
 * Cash flow report (job 9) and opening cash-flow items (job 10) on cashflow/data.sql (hand count in
 * its header). Rows are read as "name amount/yearamount"; the item rows come first (type 1, then the
 * type 2 totals, type 3 supplementary items, type 4 cash balances).
 */
class CashFlowReportsTest {

    private static final String OPENING = "期初现金及现金等价物余额";
    private static final String CLOSING = "期末现金及现金等价物余额";

    @BeforeAll
    static void load() {
        StandInDatabase.reset();
        StandInDatabase.runSqlFile(Path.of("src/test/resources/cashflow/data.sql"));
    }

    private static List<Row> run(AbstractReportListDataPlugin plugin, String... items) throws Throwable {
        return RunReport.query(plugin, ReportTests.param(List.of(), items));
    }

    private static List<Row> cashFlow(String start, String end, String... items) throws Throwable {
        return RunReport.query(new CashFlowQueryRpt(), ReportTests.param(List.of("org=bos_org:1",
                "booktype=bd_accountbookstype:1", "startperiod=bd_period:" + start, "endperiod=bd_period:" + end), items));
    }

    private static List<String> lines(List<Row> rows) {
        List<String> list = new ArrayList<>();
        rows.forEach(row -> list.add(row.getString("name") + " " + text(row.getBigDecimal("amount")) + "/"
                + text(row.getBigDecimal("yearamount"))));
        return list;
    }

    private static String text(BigDecimal value) {
        return value == null ? "null" : value.stripTrailingZeros().toPlainString();
    }

    private static String line(List<Row> rows, String name) {
        return lines(rows).stream().filter(line -> line.startsWith(name + " ")).findFirst().orElse(null);
    }

    /** 2024-1 to 2024-2: items, activity nets, totals and the cash balances of the net change section. */
    @Test
    void cashFlowReport() throws Throwable {
        CashFlowQueryRpt plugin = new CashFlowQueryRpt();
        List<Row> rows = run(plugin, "org=bos_org:1", "booktype=bd_accountbookstype:1",
                "startperiod=bd_period:120240001", "endperiod=bd_period:120240002");
        assertEquals(List.of("Operating null/null", "Operating净额 1150/1150", "Sales receipts 1600/1600",
                "Payments for goods 450/450", "Investing null/null", "Investing净额 -300/-300",
                "Payments for fixed assets 300/300", "现金及现金等价物净增加额 850/850", OPENING + " 7500/7500",
                CLOSING + " 8350/8350", "Supplementary null/null", "Net profit 1000/1000",
                "现金及现金等价物净变动情况 null/null", "现金的期末余额 7850/7850", "现金的期初余额 7000/7000",
                "现金等价物的期末余额 500/500", "现金等价物的期初余额 500/500", "现金及现金等价物净增加额 850/850"),
                lines(rows));
        assertEquals(1L, rows.get(0).getLong("flexorgid"));
        // merged base currency: the original-currency columns are hidden
        for (AbstractReportColumn column : plugin.getColumns(RunReport.designedColumns(CashFlowQueryRpt.class))) {
            String key = ((ReportColumn) column).getFieldKey();
            assertEquals(key.equals("amountfor") || key.equals("yearamountfor") || key.equals("orgid")
                    || key.equals("assgrp") || key.equals("flexorgid"), column.isHide(), key);
        }
    }

    /**
     * 2024-2 alone: period amounts are those of the records starting in 2024-2 (and the uncalculated
     * log), year amounts those of the records in force at its end; the opening balance of a row
     * running through 2024-2 is its end balance.
     */
    @Test
    void periodAndYearSplit() throws Throwable {
        List<Row> rows = cashFlow("120240002", "120240002");
        assertEquals("Sales receipts 600/1600", line(rows, "Sales receipts"));
        assertEquals("Payments for goods 50/450", line(rows, "Payments for goods"));
        assertEquals("Operating净额 550/1150", line(rows, "Operating净额"));
        assertEquals("Net profit 0/1000", line(rows, "Net profit"));
        assertEquals(OPENING + " 8100/7500", line(rows, OPENING));
        assertEquals(CLOSING + " 8350/8350", line(rows, CLOSING));
        assertEquals("现金的期初余额 7600/7000", line(rows, "现金的期初余额"));
    }

    /** By date up to 2024-02-15: the vouchers of 2024-2 booked later (V4, V5) are taken off. */
    @Test
    void byDate() throws Throwable {
        List<Row> rows = cashFlow("120240001", "120240002", "searchtype=1", "periodtype=1",
                "startdate=2024-01-01", "enddate=2024-02-15");
        assertEquals("Payments for goods 400/400", line(rows, "Payments for goods"));
        assertEquals("Payments for fixed assets 0/0", line(rows, "Payments for fixed assets"));
        assertEquals("现金及现金等价物净增加额 1200/1200", line(rows, "现金及现金等价物净增加额"));
        assertEquals(CLOSING + " 8700/8700", line(rows, CLOSING));
        assertEquals("现金的期末余额 8200/8200", line(rows, "现金的期末余额"));
    }

    /**
     * Roll-up: down to level 1 the parents keep the nets of their children; with assists shown an
     * item has a row per assist value and common-assist value under its total; a picked item alone
     * makes the net increase.
     */
    @Test
    void itemRollUp() throws Throwable {
        List<Row> rows = cashFlow("120240001", "120240002", "cfitemlevel=1");
        assertEquals(List.of("Operating null/null", "Operating净额 1150/1150", "Investing null/null",
                "Investing净额 -300/-300", "现金及现金等价物净增加额 850/850"), lines(rows).subList(0, 5));

        List<String> details = new ArrayList<>();
        for (Row row : cashFlow("120240001", "120240002", "showassist=true", "showcomassist=true",
                "comassist1=bd_customer:")) {
            if (row.getLong("cfitem") != null && row.getBoolean("isleaf")) {
                details.add(row.getString("number") + " " + row.getLong("assgrp") + " " + row.getLong("comassist1id")
                        + " " + text(row.getBigDecimal("amount")));
            }
        }
        assertEquals(List.of("0101 null null 1600", "0101 0 1 1000", "0101 0 2 600", "0102 null null 450",
                "0201 null null 300", "0201 501 0 300", "0301 null null 1000"), details);

        rows = cashFlow("120240001", "120240002", "cfitem=gl_cashflowitem:112,");
        assertEquals("Payments for goods 450/450", lines(rows).get(0));
        assertEquals("现金及现金等价物净增加额 -450/-450", line(rows, "现金及现金等价物净增加额"));
    }

    /**
     * Internal units, 2024-1 to 2024-3: Gamma (group 502) is an internal customer, Delta (503) and
     * Alpha (501) are not. unshowinsidecf drops Gamma's records, onlyshowinsidecf keeps only them
     * (the cash balances, of no customer, go too); by date the taken-off voucher of Delta follows.
     */
    @Test
    void internalUnits() throws Throwable {
        List<Row> rows = cashFlow("120240001", "120240003", "unshowinsidecf=true");
        assertEquals("Payments for fixed assets 500/500", line(rows, "Payments for fixed assets"));
        assertEquals(CLOSING + " 8150/8150", line(rows, CLOSING));
        assertEquals("现金的期末余额 6950/6950", line(rows, "现金的期末余额"));

        rows = cashFlow("120240001", "120240003", "onlyshowinsidecf=true");
        assertEquals("Payments for fixed assets 700/700", line(rows, "Payments for fixed assets"));
        assertEquals("Sales receipts null/null", line(rows, "Sales receipts"));
        assertEquals("Net profit 0/0", line(rows, "Net profit"));
        assertEquals(OPENING + " 0/0", line(rows, OPENING));
        assertEquals(CLOSING + " -700/-700", line(rows, CLOSING));

        rows = cashFlow("120240001", "120240003", "unshowinsidecf=true", "searchtype=1", "periodtype=1",
                "startdate=2024-01-01", "enddate=2024-03-12");
        assertEquals("Payments for fixed assets 300/300", line(rows, "Payments for fixed assets"));
        rows = cashFlow("120240001", "120240003", "onlyshowinsidecf=true", "searchtype=1", "periodtype=1",
                "startdate=2024-01-01", "enddate=2024-03-12");
        assertEquals("Payments for fixed assets 700/700", line(rows, "Payments for fixed assets"));
    }

    /**
     * Opening cash-flow items of org 1: the book of the chosen type, or of the org's main type when
     * none is chosen; the deleted row does not count. Org 2 keeps no book: no rows.
     */
    @Test
    void openingItems() throws Throwable {
        List<String> expected = List.of("Operating null/null", "Operating净额 0/500", "Sales receipts 0/800",
                "Payments for goods 0/300", "Investing null/null", "Investing净额 0/-100",
                "Payments for fixed assets 0/100", "Payments for fixed assets 0/100", "现金及现金等价物净增加额 0/400");
        assertEquals(expected, lines(run(new InitCFItemQueryRpt(), "org.id=1L", "booktype.id=1L")).subList(0, 9));
        assertEquals(expected, lines(run(new InitCFItemQueryRpt(), "org.id=1L")).subList(0, 9));

        InitCFItemQueryRpt noBook = new InitCFItemQueryRpt();
        assertTrue(run(noBook, "org.id=2L").isEmpty());
        List<String> hidden = new ArrayList<>();
        for (AbstractReportColumn column : noBook.getColumns(RunReport.designedColumns(InitCFItemQueryRpt.class))) {
            if (column.isHide()) {
                hidden.add(((ReportColumn) column).getFieldKey());
            }
        }
        assertEquals(List.of("currencyid", "yearamountfor"), hidden);
    }
}
