/*
 * Runs the account balance report on its first path, and on the batch path that a system property
 * switches on. figures() reduces each row to "opening/debit/credit/closing", keyed by account
 * number plus chosen key fields. Two runs can then be compared as maps, and Map.equals ignores row
 * order. The total row has no number and so gets the key "null". Most tests read only the
 * local-currency figures.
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

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.report.AccBalanceQueryRpt;
import kd.fi.gl.report.QueryParamFactory;
import kd.fi.gl.report.accbalance.export.AccBalRowTransformer;
import kd.fi.gl.report.export.processor.ProcessorChain;

/**
 * Account balance (jobs 1-3) on accbalance/data.sql, Group 01 (org 1) over Org A and Org B, periods
 * 1 to 3 of 2024; the hand count is in the data file's header. Figures are written
 * opening/debit/credit/closing, balances as debit less credit.
 */
class AccBalanceQueryRptTest {

    /**
     * Set only for a batch query and cleared afterwards, so each test starts on the first path.
     */
    private static final String NEW_VERSION = "fi.gl.report.accbal.enablenewversion";

    @BeforeAll
    static void load() {
        StandInDatabase.reset();
        StandInDatabase.runSqlFile(Path.of("src/test/resources/accbalance/data.sql"));
    }

    /** The query of the filter items, those given taking the place of the defaults of their keys. */
    private static ReportQueryParam param(String... items) {
        // Defaults: org 1 over three periods, in base currency. An item given with the same key
        // replaces its default.
        return ReportTests.param(List.of("org=bos_org:1", "booktype=bd_accountbookstype:1", "accounttable=bd_accounttable:1",
                "startperiod=bd_period:120240001", "endperiod=bd_period:120240003", "currency=basecurrency"), items);
    }

    /** The report's rows on the first path, or on the batch path when batch is set. */
    private static List<Row> run(boolean batch, String... items) throws Throwable {
        if (batch) {
            System.setProperty(NEW_VERSION, "true");
        }
        try {
            return RunReport.query(new AccBalanceQueryRpt(), param(items));
        } finally {
            // Cleared in finally, so a failing query cannot leave the batch path on for later
            // tests.
            System.clearProperty(NEW_VERSION);
        }
    }

    private static String amount(Row row, String field) {
        BigDecimal value = row.getBigDecimal(field);
        // stripTrailingZeros alone would print 2300 as 2.3E+3; toPlainString keeps "2300". A null
        // amount reads as "0".
        return value == null ? "0" : value.stripTrailingZeros().toPlainString();
    }

    private static String net(Row row, String debit, String credit) {
        BigDecimal d = row.getBigDecimal(debit);
        BigDecimal c = row.getBigDecimal(credit);
        // Debit less credit, a null counting as zero. A 5000 credit opening alone gives "-5000".
        BigDecimal net = (d == null ? BigDecimal.ZERO : d).subtract(c == null ? BigDecimal.ZERO : c);
        return net.stripTrailingZeros().toPlainString();
    }

    /** opening/debit/credit/closing of each row, keyed by account number and the key fields (- for none). */
    private static Map<String, String> figures(List<Row> rows, String... keys) {
        Map<String, String> figures = new LinkedHashMap<>();
        for (Row row : rows) {
            // String.valueOf turns a null number into "null", which is how the total row is keyed.
            StringBuilder key = new StringBuilder(String.valueOf(row.getString("number")));
            for (String field : keys) {
                // A negative index means the row has no such field. The key then gets "-", as it
                // does for a Long zero. For example, "1122.01.01/-".
                int at = row.getRowMeta().getFieldIndex(field, false);
                Object value = at < 0 ? null : row.get(at);
                key.append('/').append(value == null || Long.valueOf(0L).equals(value) ? "-" : value);
            }
            // Rows that produce the same key overwrite each other, and the later row wins.
            figures.put(key.toString(), net(row, "begindebitlocal", "begincreditlocal") + "/" + amount(row, "debitlocal")
                    + "/" + amount(row, "creditlocal") + "/" + net(row, "enddebitlocal", "endcreditlocal"));
        }
        return figures;
    }

    @Test
    void firstPathGivesTheBalancesOfTheHandCount() throws Throwable {
        List<Row> rows = run(false);
        Map<String, String> figures = figures(rows);
        assertEquals("1500/800/0/2300", figures.get("1001"));
        assertEquals("2800/300/500/2600", figures.get("1122.01.01"));
        assertEquals("700/140/0/840", figures.get("1122.02"));
        // 1122 is the sum of its children 1122.01.01 and 1122.02: 2800 + 700 = 3500, 300 + 140 =
        // 440, 500 + 0 = 500, 2600 + 840 = 3440.
        assertEquals("3500/440/500/3440", figures.get("1122"));
        assertEquals("-5000/0/0/-5000", figures.get("4001"));
        assertEquals("0/440/740/-300", figures.get("6001"));
        assertEquals("0/0/0/0", figures.get("1122.01.02"));
        assertFalse(figures.containsKey("1122.03"), "the disabled account stays out");
        // The only row without an account number; get() fails the test if none is found.
        Row total = rows.stream().filter(r -> r.getString("number") == null).findFirst().get();
        // The total keeps debit and credit sides apart. Both opening sides are 5000, so the book
        // balances.
        assertEquals("5000/5000/1760/1760/5820/5820", amount(total, "begindebitlocal") + "/" + amount(total, "begincreditlocal")
                + "/" + amount(total, "debitlocal") + "/" + amount(total, "creditlocal") + "/"
                + amount(total, "enddebitlocal") + "/" + amount(total, "endcreditlocal"));
    }

    @Test
    void batchPathGivesTheSameFiguresInItsBatches() throws Throwable {
        for (String[] items : new String[][]{{}, {"showassist=true"}, {"showorg=true", "showassist=true"},
                {"currency=allcurrency", "showorg=true"}, {"issubstractpl=true"}, {"accountlevel=1"},
                {"showleafaccount=true"}}) {
            // Each item set runs on both paths. Keys include org, assist group and currency, so
            // rows for different orgs or currencies cannot collapse into one.
            assertEquals(figures(run(false, items), "org", "assgrp", "currency"), figures(run(true, items), "org", "assgrp", "currency"),
                    Arrays.toString(items));
        }
        System.setProperty(NEW_VERSION, "true");
        try {
            AccBalanceQueryRpt plugin = new AccBalanceQueryRpt();
            DataSet batches = plugin.queryBatchBy(param());
            // Two batch rows: one data batch plus the total batch.
            assertEquals(2, batches.copy().count("batchrow", false), "one batch and the total batch");
            assertTrue(RunReport.query(new AccBalanceQueryRpt(), param("org=bos_org:4")).isEmpty(),
                    "no batch for an org without accounts");
        } finally {
            System.clearProperty(NEW_VERSION);
        }
    }

    @Test
    void collectorNetsBalancesAndRollsLevelsUp() throws Throwable {
        Map<String, String> assists = figures(run(false, "showassist=true"), "assgrp");
        // The account row is the sum of its assist rows 501 and 502: 2000 + 800 = 2800 opening,
        // 2300 + 300 = 2600 closing.
        assertEquals("2000/300/0/2300", assists.get("1122.01.01/501"));
        assertEquals("800/0/500/300", assists.get("1122.01.01/502"));
        assertEquals("2800/300/500/2600", assists.get("1122.01.01/-"));
        assertFalse(assists.containsKey("1001/0"), "no assist row for an account without assists");

        Map<String, String> levelOne = figures(run(false, "accountlevel=1"));
        assertEquals("3500/440/500/3440", levelOne.get("1122"));
        assertFalse(levelOne.containsKey("1122.01"));

        List<Row> fromLevelTwo = run(false, "accountbeginlevel=2");
        Map<String, String> levelTwo = figures(fromLevelTwo);
        assertEquals("2800/300/500/2600", levelTwo.get("1122.01"));
        assertFalse(levelTwo.containsKey("1122") || levelTwo.containsKey("1001"), "level-1 rows are filtered");
        // The total row is keyed "null" because it has no number.
        assertEquals("3500/440/500/3440", levelTwo.get("null"), "the total counts levels 2 and below");
    }

    @Test
    void deductTakesTheUnpostedVoucherOff() throws Throwable {
        Map<String, String> deducted = figures(run(false));
        // Without hideunused, the figures leave out an unposted 50. That 50 is a credit on 1001
        // and a debit on 6602 (80 against 130).
        Map<String, String> kept = figures(run(false, "hideunused=true"));
        assertEquals("1500/800/0/2300", deducted.get("1001"));
        assertEquals("1500/800/50/2250", kept.get("1001"));
        assertEquals("0/80/0/80", deducted.get("6602"));
        assertEquals("0/130/0/130", kept.get("6602"));
        assertEquals("0/80/0/80", figures(run(true)).get("6602"), "the batch path deducts too");
        for (boolean batch : new boolean[]{false, true}) {
            // Starting in the third period, both paths open at 2200 and add 100 to reach 2300.
            assertEquals("2200/100/0/2300", figures(run(batch, "startperiod=bd_period:120240003")).get("1001"),
                    "U1 of 2024-2 is taken off a March opening too");
        }
    }

    @Test
    void orgSummaryViewIsATreeOfOrgRows() throws Throwable {
        // On the first path the tree's ids are strings: the head has pid "0", and each org row's
        // pid is the head's rowid.
        List<Row> rows = run(false, "showorg=true", "showorgtree=1");
        Row head = rows.get(0);
        assertEquals("Group", head.getString("orgname"));
        assertEquals("0", head.getString("pid"));
        assertEquals("1500/800/0/2300", figures(rows.subList(0, 1)).get("1001"));
        assertEquals(Arrays.asList("Org A", "Org B"), Arrays.asList(rows.get(1).getString("orgname"), rows.get(2).getString("orgname")));
        assertEquals(head.getString("rowid"), rows.get(1).getString("pid"));
        // The Group head equals Org A plus Org B. Org B is 500/300/0/800, so Org A must be
        // 1000/500/0/1500, as the batch path shows.
        assertEquals("500/300/0/800", figures(rows.subList(2, 3)).get("1001"));

        // The batch path gives the same tree with integer rowid and pid and an ORG_SUMMARY head.
        List<Row> batch = run(true, "showorg=true", "showorgtree=1");
        assertEquals("ORG_SUMMARY", batch.get(0).getString("rowtype"));
        assertEquals(0, batch.get(0).getInteger("pid"));
        assertEquals(batch.get(0).getInteger("rowid"), batch.get(1).getInteger("pid"));
        assertEquals(1, batch.get(1).getInteger("orglevel"));
        assertEquals("1000/500/0/1500", figures(batch.subList(1, 2)).get("1001"));
    }

    @Test
    void exportFoldsTotalRowsIntoOneAfterTheLastBatch() throws Throwable {
        List<Row> exported = RunAccBalExport.export(param(), 5);
        Row total = exported.get(exported.size() - 1);
        assertEquals("TOTAL", total.getString("rowtype"));
        // Debit 1760, the same as the report's total row.
        assertEquals("1760", amount(total, "debitlocal"));
        assertEquals(1, exported.stream().filter(r -> "TOTAL".equals(r.getString("rowtype"))).count());
        assertTrue(RunAccBalExport.export(param("org=bos_org:4"), 3).isEmpty(), "no rows, no batch, no total");

        List<Row> rows = new ArrayList<>(exported);
        // Inserting the total again gives two TOTAL rows. The transformer folds them back into
        // one: the row count returns to the export's and the debit doubles to 3520.
        rows.add(3, total);
        ProcessorChain chain = new ProcessorChain();
        // The chain needs the row meta and the query parameter before transform runs.
        chain.setContextProp("rowMeta", total.getRowMeta());
        chain.setContextProp("qParam", QueryParamFactory.createOrGetWithThreadCache(param(), "gl_rpt_accountbalance", false));
        AccBalRowTransformer transformer = new AccBalRowTransformer(4);
        transformer.setOwnedChain(chain);
        List<Row> folded = transformer.transform(rows.iterator());
        assertEquals(exported.size(), folded.size());
        assertEquals("3520", amount(folded.get(folded.size() - 1), "debitlocal"));
    }
}
