/*
 * Runs NoticeRptQueryUtils' account-notice and cash-flow-notice joins against the data loaded from
 * notice/data.sql and checks which notices come back, in what order, and with what totals. Each
 * query is built from "key=value" items through RunNoticeQuery.param and read fully into a list of
 * rows. The list holds detail rows (ROWTYPE 1) followed by one total row (ROWTYPE 2). The database
 * is loaded once for the whole class, so every test shares that data. The capacity test adds a
 * system parameter and removes it again so that the other tests see uncapped results whatever
 * order they run in.
 */
package kd.fi.gl.report.notice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.StandInDatabase;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

/**
 * Intercompany notice report data (job 20) on notice/data.sql. Alpha (1) sent Beta (2):
 * AN-001 Dr 1000 on Jan 10, AN-002 Cr 300 on Jan 25, CF-001 Dr 1000 on Jan 12; Beta sent Alpha
 * AN-003 Dr 500 (check status 1) on Jan 15 and CF-002 Dr 250 on Feb 3. AN-011..015 are Alpha's
 * notices off by one filter each: tax book, USD 40 (local 280), checked out, peer Gamma, received.
 */
class NoticeRptQueryUtilsTest {

    /**
     * These are the base filter items: Alpha as org, currency 1, the whole of January. Tests never
     * change this array; they extend it through with(), which returns a new one.
     */
    private static final String[] ALPHA_JAN = {"org=1", "currency=1", "start=2024-01-01", "end=2024-01-31"};

    @BeforeAll
    static void load() {
        // The reset comes before the load so that rows left by earlier loads in the same process
        // do not mix with this file's rows.
        StandInDatabase.reset();
        StandInDatabase.runSqlFile(Path.of("src/test/resources/notice/data.sql"));
    }

    /**
     * The form id is set after the parameter is built, and it reappears in the oversize cache key
     * that the capacity test reads ("gl_acnotice").
     */
    private static List<Row> ac(String... items) {
        NoticeRptQueryParam param = RunNoticeQuery.param(items);
        param.setFormId("gl_acnotice");
        return rows(NoticeRptQueryUtils.getACNoticeAndVoucherJoinDataSet(param));
    }

    private static List<Row> cf(String... items) {
        NoticeRptQueryParam param = RunNoticeQuery.param(items);
        param.setFormId("gl_cfnotice");
        return rows(NoticeRptQueryUtils.getCFNoticeAndVoucherJoinDataSet(param));
    }

    /**
     * The whole data set is read into a list so that tests can index rows and pass the same rows
     * to both billnos and total.
     */
    private static List<Row> rows(DataSet dataSet) {
        List<Row> rows = new ArrayList<>();
        dataSet.forEach(rows::add);
        return rows;
    }

    /**
     * This concatenates the items with base first and leaves base untouched. For example,
     * ALPHA_JAN (4 items) plus "oporgs=2" gives 5 items.
     */
    private static String[] with(String[] base, String... more) {
        String[] all = new String[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }

    /** The bill numbers of the detail rows, in order. */
    private static List<String> billnos(List<Row> rows) {
        // String.valueOf makes the check work whether ROWTYPE is stored as a number or as text.
        // The total row has ROWTYPE 2, so it is left out.
        return rows.stream().filter(row -> "1".equals(String.valueOf(row.get("ROWTYPE"))))
                .map(row -> row.getString("billno")).collect(Collectors.toList());
    }

    /**
     * This fails when the last row is not a total row. An empty list fails with an index error, so
     * any query here is expected to give at least the total row.
     */
    private static Row total(List<Row> rows) {
        Row last = rows.get(rows.size() - 1);
        assertEquals("2", String.valueOf(last.get("ROWTYPE")));
        return last;
    }

    @Test
    void accountNoticesJoinTheirVoucherEntriesThenATotal() {
        // The expected order puts AN-002 (Jan 25) before AN-001 (Jan 10). Restricting to Beta
        // drops AN-014, which went to Gamma.
        List<Row> rows = ac(with(ALPHA_JAN, "oporgs=2"));
        assertEquals(List.of("AN-002", "AN-001"), billnos(rows));
        Row an002 = rows.get(0);
        assertEquals("A-0001", an002.getString("voucherno"));
        assertEquals("Return from Beta", an002.getString("descprition"));
        assertEquals(120240001L, an002.getLong("period"));
        assertEquals(1122L, an002.getLong("account"));
        // compareTo is used instead of equals so that a different scale (300 against 300.00) does
        // not fail the check.
        assertEquals(0, new BigDecimal("300").compareTo(an002.getBigDecimal("amount")));
        // Dr 1000, Cr 300
        assertEquals(0, new BigDecimal("700").compareTo(total(rows).getBigDecimal("amount")));
        assertEquals("合计", total(rows).getString("descprition"));
    }

    @Test
    void cashFlowNoticesJoinTheirVoucherEntriesThenATotal() {
        List<Row> rows = cf(with(ALPHA_JAN, "oporgs=2"));
        // CF-002 is left out because it was sent by Beta, not Alpha, and falls in February.
        assertEquals(List.of("CF-001"), billnos(rows));
        assertEquals("Cash from Beta", rows.get(0).getString("descprition"));
        assertEquals(1L, rows.get(0).getLong("cashflowitem"));
        // With a single detail row, the total equals CF-001's 1000.
        assertEquals(0, new BigDecimal("1000").compareTo(total(rows).getBigDecimal("amount")));
    }

    @Test
    void noticeFieldFiltersKeepOnlyTheAskedNotices() {
        // main book, CNY, sent, not checked out; AN-014 goes to Gamma
        assertEquals(List.of("AN-002", "AN-001", "AN-014"), billnos(ac(ALPHA_JAN)));
        // Adding oporgs=2 drops AN-014, the notice sent to Gamma.
        assertEquals(List.of("AN-002", "AN-001"), billnos(ac(with(ALPHA_JAN, "oporgs=2"))));
        // includecheckout=true brings back AN-013, the checked-out notice.
        assertEquals(List.of("AN-002", "AN-001", "AN-013"),
                billnos(ac(with(ALPHA_JAN, "oporgs=2", "includecheckout=true"))));
        // type=1 returns only AN-015, the received notice, so none of the sent ones appear.
        assertEquals(List.of("AN-015"), billnos(ac(with(ALPHA_JAN, "type=1"))));
        // local-currency check: localcur and locamount, so AN-012 (USD 40 = CNY 280) comes in
        List<Row> local = ac(with(ALPHA_JAN, "oporgs=2", "checktype=1"));
        assertEquals(List.of("AN-002", "AN-012", "AN-001"), billnos(local));
        // AN-012 is the second row here, so its amount shows the local value 280 instead of the
        // USD 40.
        assertEquals(0, new BigDecimal("280").compareTo(local.get(1).getBigDecimal("amount")));
        // The total is 1000 - 300 + 280 = 980.
        assertEquals(0, new BigDecimal("980").compareTo(total(local).getBigDecimal("amount")));
    }

    @Test
    void bookingDateRangeAndCheckStatusFilter() {
        // These items have no end date, so each check below adds its own.
        String[] beta = {"org=2", "currency=1", "start=2024-01-01"};
        // CF-002 is dated Feb 3, so January alone gives nothing and extending to Feb 29 brings it
        // in.
        assertEquals(List.of(), billnos(cf(with(beta, "end=2024-01-31"))));
        assertEquals(List.of("CF-002"), billnos(cf(with(beta, "end=2024-02-29"))));
        assertEquals(List.of("AN-003"), billnos(ac(with(beta, "end=2024-01-31"))));
        assertEquals(List.of("AN-003"), billnos(ac(with(beta, "end=2024-01-31", "checkstatus=1"))));
        // AN-003 has check status 1, so asking for status 0 leaves no rows, while leaving status
        // out keeps it.
        assertEquals(List.of(), billnos(ac(with(beta, "end=2024-01-31", "checkstatus=0"))));
    }

    @Test
    void headFiltersOnNoticeAndVoucherFields() {
        assertEquals(List.of("AN-002"), billnos(ac(with(ALPHA_JAN, "oporgs=2", "head.sendcreator=Bob"))));
        // Without oporgs, the receiving-org head filter alone narrows the result to AN-014.
        assertEquals(List.of("AN-014"), billnos(ac(with(ALPHA_JAN, "head.receiveorg=Gamma"))));
        // voucher entry description
        assertEquals(List.of("AN-001"), billnos(ac(with(ALPHA_JAN, "oporgs=2", "head.senddesc=like:Sale"))));
        // No cash-flow notice of Alpha's falls in period 2024-2; CF-001 is in January.
        assertEquals(List.of(), billnos(cf(with(ALPHA_JAN, "head.sendperiod=2024-2"))));
    }

    @Test
    void noNoticesGiveOnlyAZeroTotalRowInTheAskedCurrency() {
        List<Row> rows = ac("org=1", "currency=1", "start=2024-03-01", "end=2024-03-31");
        // Even with no notices in March, the single total row is still produced.
        assertEquals(1, rows.size());
        Row total = total(rows);
        assertEquals("合计", total.getString("descprition"));
        assertEquals(0, BigDecimal.ZERO.compareTo(total.getBigDecimal("amount")));
        // The empty total still carries the asked currency 1 and has no bill number.
        assertEquals(1L, total.getLong("currency"));
        assertEquals(null, total.get("billno"));
    }

    @Test
    void rowCountIsCappedAndTheOverSizeRecorded() {
        // This sets the notice capacity to 1 under org 0.
        StandInDatabase.runSql("insert into t_gl_sysparam (fid, forgid, fkey, fvalue) values (1, 0, 'noticecheckcapacity', '1')");
        // The finally block deletes the parameter even when an assertion fails; otherwise the
        // later tests would see capped results.
        try {
            // param=page1 becomes part of the oversize cache key checked below.
            List<Row> rows = ac(with(ALPHA_JAN, "oporgs=2", "param=page1"));
            assertEquals(1, billnos(rows).size());
            // The total is taken over the capped rows only: it equals the one kept row, not 700.
            assertEquals(0, rows.get(0).getBigDecimal("amount").compareTo(total(rows).getBigDecimal("amount")));
            assertEquals("true", new DistributeCache(CacheModule.report).get("noticeoversize_gl_acnotice_page1_0"));
        } finally {
            StandInDatabase.runSql("delete from t_gl_sysparam where fid = 1");
        }
        // Once the parameter is deleted, the same query returns both notices again, which shows
        // that the cap came from the parameter.
        assertTrue(billnos(ac(with(ALPHA_JAN, "oporgs=2"))).size() > 1);
    }
}
