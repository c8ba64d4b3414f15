/*
 * Runs the exchange-adjustment report for January and checks each entry's adjusted amount,
 * after-balance and gain/loss flag. It also checks the gain, loss and net totals the query leaves
 * in the report cache, under the current request id. run() keeps the plugin of its latest query in
 * a static field, and assistShown() reads that plugin's columns. assistShown() is meaningful only
 * after a run in the same test. Rows are keyed by feid, the entry's seq.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.report.AdjustVoucherQueryRpt;

/**
 * Exchange adjustment vouchers (job 14) on adjustvoucher/data.sql: adjustment V001 of January with
 * receivable 1122 (USD, debit nature) and payable 2202 (EUR, credit nature); base currency: seq 1
 * gain 20 (700 -> 720), seq 2 loss 10 (380 -> 390), seq 3 (customer Alpha) loss 6 (222 -> 216);
 * group currency: gain 18 (780 -> 798), gain 10 (430 -> 420), loss 3.6 (243 -> 239.4).
 */
class AdjustVoucherQueryRptTest {

    @BeforeAll
    static void load() {
        StandInDatabase.reset();
        StandInDatabase.runSqlFile(Path.of("src/test/resources/adjustvoucher/data.sql"));
    }

    /**
     * Replaced by every run(); column checks see the most recent query only.
     */
    private static AdjustVoucherQueryRpt plugin;

    /** Rows keyed by the entry's seq. */
    private static Map<Integer, Row> run(String... items) throws Throwable {
        ReportQueryParam param = ReportTests.param(List.of("org=bos_org:1", "booktype=bd_accountbookstype:1",
                "currency=allcurrency"), items);
        plugin = new AdjustVoucherQueryRpt();
        Map<Integer, Row> rows = new LinkedHashMap<>();
        for (Row row : RunReport.query(plugin, param)) {
            // An entry that repeats a seq would replace the earlier row.
            rows.put(row.getInteger("feid"), row);
        }
        return rows;
    }

    private static Map<Integer, Row> january(String... items) throws Throwable {
        // January's bounds go first, so items given by the caller can replace them.
        List<String> all = new ArrayList<>(List.of("startperiod=bd_period:120240001", "endperiod=bd_period:120240001"));
        all.addAll(List.of(items));
        return run(all.toArray(new String[0]));
    }

    private static void assertAmount(String expected, Row row, String field) {
        // compareTo ignores scale, so "20" matches 20.00.
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field + ": " + row.getBigDecimal(field));
    }

    /** Adjusted amount, after-balance and flag of one row. */
    private static void assertAdjusted(Row row, String amount, String after, String type) {
        assertAmount(amount, row, "adjustamount");
        assertAmount(after, row, "afterlocal");
        assertEquals(type, row.getString("adjusttype"));
    }

    /** The gain, loss and net totals that query keeps in the cache under the request id. */
    private static void assertTotals(String gain, String loss, String net) {
        DistributeCache cache = new DistributeCache(CacheModule.report);
        String id = RequestContext.get().getRequestId();
        // Base currency: gain 20, loss 10 + 6 = 16, net 20 - 16 = 4. Group currency: gain 18 + 10
        // = 28, loss 3.6, net 24.4.
        assertEquals(0, new BigDecimal(gain).compareTo(new BigDecimal(cache.get("AdjustVoucherRptFormPlugin_total_revenue_" + id))));
        assertEquals(0, new BigDecimal(loss).compareTo(new BigDecimal(cache.get("AdjustVoucherRptFormPlugin_total_loss_" + id))));
        assertEquals(0, new BigDecimal(net).compareTo(new BigDecimal(cache.get("AdjustVoucherRptFormPlugin_total_" + id))));
    }

    private static boolean assistShown() throws Throwable {
        List<AbstractReportColumn> columns = plugin.getColumns(RunReport.designedColumns(AdjustVoucherQueryRpt.class));
        // Column index 2 is the assist column; it is shown when not hidden.
        return !columns.get(2).isHide();
    }

    @Test
    void postedAdjustmentEntriesWithTheirLogsAssistShown() throws Throwable {
        Map<Integer, Row> rows = january("showassist=true");
        assertEquals(List.of(1, 2, 3), List.copyOf(rows.keySet()));
        // Flag -1 marks a gain and 1 a loss. Seq 3's receivable falls from 222 to 216, so -6 is a
        // loss.
        assertAdjusted(rows.get(1), "20", "720", "-1");
        assertAdjusted(rows.get(2), "10", "390", "1");
        assertAdjusted(rows.get(3), "-6", "216", "1");
        assertEquals(501L, rows.get(3).getLong("assgrp"));
        assertAmount("7.4", rows.get(3), "beforeadjustrate");
        assertAmount("7.2", rows.get(3), "adjustrate");
        assertEquals(1L, rows.get(3).getLong("flexorgid"));
        assertTotals("20", "16", "4");
        assertTrue(assistShown());
    }

    @Test
    void withoutAssistTheRowsKeepTheirFiguresWithoutTheAssistGroup() throws Throwable {
        Map<Integer, Row> rows = january();
        // Without showassist the row has no assgrp field at all.
        assertFalse(List.of(rows.get(3).getRowMeta().getFieldNames()).contains("assgrp"));
        assertAdjusted(rows.get(3), "-6", "216", "1");
        assertAmount("222", rows.get(3), "beforelocal");
        assertTotals("20", "16", "4");
        assertFalse(assistShown());
    }

    @Test
    void groupCurrencyTakesItsOwnAmountsRateAndLogs() throws Throwable {
        Map<Integer, Row> rows = january("mulcur=GrpLocalCurrency");
        assertAdjusted(rows.get(1), "18", "798", "-1");
        assertAdjusted(rows.get(2), "-10", "420", "-1");
        assertAdjusted(rows.get(3), "-3.6", "239.4", "1");
        assertAmount("8.4", rows.get(2), "adjustrate");
        // In group currency the row's base currency id is 3 and its original currency id is 1.
        assertEquals(3L, rows.get(2).getLong("basecurrency"));
        assertEquals(1L, rows.get(2).getLong("oricurrency"));
        assertTotals("28", "3.6", "24.4");
    }

    @Test
    void periodWithoutAdjustmentGivesNoRowsAndZeroTotals() throws Throwable {
        // Run January first so the cache holds 20/16/4. The empty period must then reset the
        // totals to zero, not leave January's totals in place.
        january("showassist=true");
        assertTrue(run("startperiod=bd_period:120240002", "endperiod=bd_period:120240002").isEmpty());
        assertTotals("0", "0", "0");
    }
}
