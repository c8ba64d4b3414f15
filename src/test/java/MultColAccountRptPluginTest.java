/*
 * Runs the multi-column ledger plugin for org 1 over one loaded data set, and checks both the rows
 * each scheme yields and the column tree the plugin builds. Each test calls run, which makes a
 * fresh plugin and stores it in the plugin field. columns() then reads that same plugin, so its
 * paths always describe the latest query in the test. Rows are compared as text lines built by
 * name and show, each listing only the fields named in the call, in that order. The data is loaded
 * once per class, and the one test that inserts a parameter row deletes it in a finally block.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.fi.gl.report.MultColAccountRptPlugin;

/**
 * Multi-column ledger (job 18) on multcolaccount/data.sql; the hand count is in its header. Rows
 * are named "period:datatype:billno" (datatype 0 opening, 1 voucher, 2 period total, 3 year to
 * date), with P2 = 2024-2, P3 = 2024-3.
 */
class MultColAccountRptPluginTest {

    /**
     * These are period ids as the filter takes them. Because name keeps only the last digit, P2
     * rows read as 2, P3 rows as 3 and P2025 rows as 1.
     */
    private static final long P2 = 120240002L;
    private static final long P3 = 120240003L;
    private static final long P2025 = 120250001L;

    /**
     * run sets this and columns() reads it. JUnit gives each test method its own instance, so
     * within a test it holds the plugin of that test's latest run.
     */
    private MultColAccountRptPlugin plugin;

    @BeforeAll
    static void load() {
        // The database is reset and loaded once for the whole class, so every test sees the same
        // rows and must undo any it adds.
        StandInDatabase.reset();
        StandInDatabase.runSqlFile(Path.of("src/test/resources/multcolaccount/data.sql"));
    }

    /**
     * The filter starts from the fixed org, book type and account table, plus the scheme and
     * period range. A later item of the same key replaces a default one, so a test item such as
     * nodisplayforzero adds to the filter or overrides it.
     */
    private List<Row> run(long scheme, long start, long end, String... items) throws Throwable {
        ReportQueryParam param = ReportTests.param(List.of("org=bos_org:1", "booktype=bd_accountbookstype:1",
                "accounttable=bd_accounttable:1", "startperiod=bd_period:" + start, "endperiod=bd_period:" + end,
                "scheme=" + scheme), items);
        plugin = new MultColAccountRptPlugin();
        return RunReport.query(plugin, param);
    }

    private static String name(Row row) {
        // The label is the period modulo 10, then datatype, then billno. For example, 120240003 %
        // 10 = 3. A null billno prints as the text null, which is how opening and total rows
        // appear.
        return row.getLong("period") % 10 + ":" + row.getString("datatype") + ":" + row.getString("billno");
    }

    /** The rows' names in order, each with the given fields: "name field=value ...". */
    private static List<String> show(List<Row> rows, String... fields) {
        List<String> lines = new ArrayList<>();
        for (Row row : rows) {
            StringBuilder line = new StringBuilder(name(row));
            for (String field : fields) {
                BigDecimal value = row.getBigDecimal(field);
                // A null value prints as null rather than 0, as fc_0 does on the period total rows
                // of scheme 5.
                line.append(' ').append(field).append('=')
                        .append(value == null ? "null" : value.stripTrailingZeros().toPlainString());
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /** The columns as "group/.../fieldKey" paths. */
    private List<String> columns() throws Throwable {
        List<String> paths = new ArrayList<>();
        // An empty designed-column list is passed, so the paths list only what getColumns returns
        // after the last run.
        collect(plugin.getColumns(new ArrayList<>()), "", paths);
        return paths;
    }

    /**
     * Groups are walked depth-first, each group adding its field key and a slash to the prefix,
     * and only leaf columns become paths. So debitgroup/fd_0/fd_1 means fd_1 sits in group fd_0
     * inside debitgroup.
     */
    private static void collect(List<AbstractReportColumn> columns, String prefix, List<String> paths) {
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumnGroup) {
                ReportColumnGroup group = (ReportColumnGroup) column;
                collect(group.getChildren(), prefix + group.getFieldKey() + "/", paths);
            } else {
                paths.add(prefix + ((ReportColumn) column).getFieldKey());
            }
        }
    }

    @Test
    void accountColumnsOfAParentAccountWithRunningBalanceSubtotalAndColumnTree() throws Throwable {
        // fd_1 Salaries, fd_2 Travel, fd_3 Office under fd_0 Admin expenses
        List<Row> rows = run(1, P2, P3);
        // amountbal runs on from the 1300 opening: plus 1000 gives 2300 after V003, plus 250 gives
        // 2550 after V004. The period total row (datatype 2) sums only that period's vouchers,
        // while the year row (3) adds the opening, 1300 + 1250 = 2550. V006's credit of 40 shows
        // as fd_2 -40 with credit 40, bringing the balance to 2660.
        assertEquals(Arrays.asList(
                "2:0:null fd_1=1000 fd_2=300 fd_3=0 fd_0_subtotal=1300 debit=0 credit=0 amountbal=1300",
                "2:1:V003 fd_1=1000 fd_2=0 fd_3=0 fd_0_subtotal=1000 debit=1000 credit=0 amountbal=2300",
                "2:1:V004 fd_1=50 fd_2=200 fd_3=0 fd_0_subtotal=250 debit=250 credit=0 amountbal=2550",
                "2:2:null fd_1=1050 fd_2=200 fd_3=0 fd_0_subtotal=1250 debit=1250 credit=0 amountbal=2550",
                "2:3:null fd_1=2050 fd_2=500 fd_3=0 fd_0_subtotal=2550 debit=2550 credit=0 amountbal=2550",
                "3:1:V005 fd_1=0 fd_2=150 fd_3=0 fd_0_subtotal=150 debit=150 credit=0 amountbal=2700",
                "3:1:V006 fd_1=0 fd_2=-40 fd_3=0 fd_0_subtotal=-40 debit=0 credit=40 amountbal=2660",
                "3:2:null fd_1=0 fd_2=110 fd_3=0 fd_0_subtotal=110 debit=150 credit=40 amountbal=2660",
                "3:3:null fd_1=2050 fd_2=610 fd_3=0 fd_0_subtotal=2660 debit=2700 credit=40 amountbal=2660"),
                show(rows, "fd_1", "fd_2", "fd_3", "fd_0_subtotal", "debit", "credit", "amountbal"));
        // fd_3 still has a column here, although every row holds 0 for it.
        assertEquals(Arrays.asList("debitgroup/debittotal", "debitgroup/fd_0/fd_0_subtotal", "debitgroup/fd_0/fd_1",
                "debitgroup/fd_0/fd_2", "debitgroup/fd_0/fd_3"), columns());
        // Office has only an unposted voucher: hiding zero columns drops it, its parent stays
        run(1, P2, P3, "nodisplayforzero=true");
        // With nodisplayforzero the fd_3 column is gone, while its group fd_0 and the
        // fd_0_subtotal column stay.
        assertEquals(Arrays.asList("debitgroup/debittotal", "debitgroup/fd_0/fd_0_subtotal", "debitgroup/fd_0/fd_1",
                "debitgroup/fd_0/fd_2"), columns());
    }

    @Test
    void assistValuesGatherTheirAccountsAndAnEmptyValueLosesItsColumn() throws Throwable {
        // fd_0 Alpha (on 1122.01 and, with a credit advance, on 1122.02), fd_1 Beta, fd_2 Gamma
        List<Row> rows = run(3, P2, P3);
        // The opening fd_0 of 500 is the 700 debit total less the 200 credit total. V009 adds 1000
        // to reach 1500, and V010's credit of 400 shows as fd_0 -400, bringing the balance to
        // 1100.
        assertEquals(Arrays.asList(
                "2:0:null fd_0=500 fd_1=0 fd_2=0 debittotal=700 credittotal=200 amountbal=500",
                "2:1:V009 fd_0=300 fd_1=700 fd_2=0 debittotal=1000 credittotal=0 amountbal=1500",
                "2:2:null fd_0=300 fd_1=700 fd_2=0 debittotal=1000 credittotal=0 amountbal=1500",
                "2:3:null fd_0=600 fd_1=700 fd_2=0 debittotal=1500 credittotal=200 amountbal=1500",
                "3:1:V010 fd_0=-400 fd_1=0 fd_2=0 debittotal=0 credittotal=400 amountbal=1100",
                "3:2:null fd_0=-400 fd_1=0 fd_2=0 debittotal=0 credittotal=400 amountbal=1100",
                "3:3:null fd_0=200 fd_1=700 fd_2=0 debittotal=1500 credittotal=600 amountbal=1100"),
                show(rows, "fd_0", "fd_1", "fd_2", "debittotal", "credittotal", "amountbal"));
        // fd_2 is 0 on every row yet still has a column in this run.
        assertEquals(Arrays.asList("debitgroup/debittotal", "debitgroup/fd_0", "debitgroup/fd_1", "debitgroup/fd_2"),
                columns());
        run(3, P2, P3, "nodisplayforzero=true");
        // Hiding zero columns drops only fd_2, and the remaining assist columns keep their keys.
        assertEquals(Arrays.asList("debitgroup/debittotal", "debitgroup/fd_0", "debitgroup/fd_1"), columns());
    }

    @Test
    void splitEntriesGetADebitAndACreditColumnAndTheOpeningIsFoldedPerPair() throws Throwable {
        // by account: debit columns first (fd_0, fd_1), their credit columns after (fc_2, fc_3)
        List<String> byAccount = show(run(2, P2, P3), "fd_0", "fd_1", "fc_2", "fc_3", "amountbal");
        // Index 6 is V006, the 40 credit. With split columns it lands in credit column fc_3 as a
        // positive 40, not as a negative debit.
        assertEquals("3:1:V006 fd_0=0 fd_1=0 fc_2=0 fc_3=40 amountbal=2660", byAccount.get(6));
        assertEquals("3:3:null fd_0=2050 fd_1=650 fc_2=0 fc_3=40 amountbal=2660", byAccount.get(8));
        // Debit columns sit under debitgroup and credit columns under creditgroup, with the column
        // numbers running on from one group into the next.
        assertEquals(Arrays.asList("debitgroup/debittotal", "debitgroup/fd_0", "debitgroup/fd_1",
                "creditgroup/credittotal", "creditgroup/fc_2", "creditgroup/fc_3"), columns());
        // by customer the pairs alternate (fd_0/fc_1 Alpha, fd_2/fc_3 Beta): Alpha's 700 debit and
        // 200 credit opening fold into 500 debit; the row's own debit and credit are cleared
        List<Row> byCustomer = run(4, P2, P3);
        // Only the opening row folds the pair, into fd_0 500 with fc_1 0 and debit and credit both
        // 0. The year rows keep the two sides apart, and fc_1 goes from 200 to 600 after V010's
        // credit of 400.
        assertEquals(Arrays.asList(
                "2:0:null fd_0=500 fc_1=0 fd_2=0 fc_3=0 debit=0 credit=0 amountbal=500",
                "2:1:V009 fd_0=300 fc_1=0 fd_2=700 fc_3=0 debit=1000 credit=0 amountbal=1500",
                "2:2:null fd_0=300 fc_1=0 fd_2=700 fc_3=0 debit=1000 credit=0 amountbal=1500",
                "2:3:null fd_0=800 fc_1=200 fd_2=700 fc_3=0 debit=1500 credit=200 amountbal=1500",
                "3:1:V010 fd_0=0 fc_1=400 fd_2=0 fc_3=0 debit=0 credit=400 amountbal=1100",
                "3:2:null fd_0=0 fc_1=400 fd_2=0 fc_3=0 debit=0 credit=400 amountbal=1100",
                "3:3:null fd_0=800 fc_1=600 fd_2=700 fc_3=0 debit=1500 credit=600 amountbal=1100"),
                show(byCustomer, "fd_0", "fc_1", "fd_2", "fc_3", "debit", "credit", "amountbal"));
        // The folded opening row carries dc 1.
        assertEquals("1", byCustomer.get(0).getString("dc"));
    }

    /**
     * With the range P3 to P2025, the 2025-1 rows show as period 1. V012's 80 raises amountbal
     * from 2660 to 2740, while the year row starts again at fd_1 80.
     */
    @Test
    void runningBalanceTakesItsSideOrTheAccountsAndCarriesIntoANewYear() throws Throwable {
        // a credit column (credit less debit) over a credit balance: credit 200 on every row
        List<Row> rows = run(5, P2, P3);
        // Scheme 5 has no voucher rows in either period. The period total rows hold fc_0 null, and
        // the opening and year rows hold 200.
        assertEquals(Arrays.asList("2:0:null fc_0=200 amountbal=200", "2:2:null fc_0=null amountbal=200",
                "2:3:null fc_0=200 amountbal=200", "3:2:null fc_0=null amountbal=200", "3:3:null fc_0=200 amountbal=200"),
                show(rows, "fc_0", "amountbal"));
        // Without the parameter, every row carries dc -1. The row name is the failure message.
        rows.forEach(row -> assertEquals("-1", row.getString("dc"), name(row)));
        // stated on the side of the scheme's account (1122.02, debit): -200 debit
        StandInDatabase.runSql("insert into t_gl_sysparam (fid, forgid, fkey, fvalue) values (18, 1, 'showbyactdc', 'true')");
        try {
            for (Row row : run(5, P2, P3)) {
                assertEquals("1", row.getString("dc"), name(row));
                // The check uses compareTo, so any scale of -200 passes.
                assertEquals(0, new BigDecimal("-200").compareTo(row.getBigDecimal("amountbal")), name(row));
            }
        } finally {
            StandInDatabase.runSql("delete from t_gl_sysparam where fid = 18");
        }
        // into 2025 the balance goes on and the year to date starts again
        assertEquals(Arrays.asList("3:0:null fd_1=2050 amountbal=2550", "3:1:V005 fd_1=0 amountbal=2700",
                "3:1:V006 fd_1=0 amountbal=2660", "3:2:null fd_1=0 amountbal=2660", "3:3:null fd_1=2050 amountbal=2660",
                "1:1:V012 fd_1=80 amountbal=2740", "1:2:null fd_1=80 amountbal=2740", "1:3:null fd_1=80 amountbal=2740"),
                show(run(1, P3, P2025), "fd_1", "amountbal"));
    }

    @Test
    void aSchemeThatDoesNotExistStopsTheReport() {
        // Scheme 99 has no row in the data, so the query throws KDBizException. The message only
        // has to contain the checked text.
        KDBizException error = assertThrows(KDBizException.class, () -> run(99, P2, P3));
        assertTrue(error.getMessage().contains("当前方案不存在"), error.getMessage());
    }
}
