/*
 * Runs the period-close report against a loaded SQL fixture and checks which source sets each
 * book's status: cached close results first, then a cached check map, then the newest
 * general-ledger log. Each test seeds the distributed cache under keys built from a page id, then
 * calls run, which fixes the org and period-type filters, passes that page id as a custom
 * parameter and keeps the plugin so statusCaption can read the caption the query chose. lines
 * flattens the rows to strings, telling parent rows from child rows by pid. A test must seed its
 * cache with the same page id it later passes to run.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.constant.closeperiod.ClosePeriodInfo;
import kd.fi.gl.constant.closeperiod.ClosePeriodResultInfo;
import kd.fi.gl.report.closeperiod.ClosePeriodQueryRpt;

/**
 * Period-close check (job 16) on closeperiod/data.sql: books 1001 (org 100, type 7), 1002 (org
 * 100, type 8) and 2001 (org 200, type 7), all in period 120240002. Newest general-ledger logs:
 * 1001 failed (log 5002: "Trial balance" passed, "Unposted vouchers" failed with a message),
 * 2001 passed (log 5003; the older log 5004 failed), 1002 none. Close states exist for 1001 and
 * 2001. Each test uses its own page id, so cached values don't leak between tests.
 */
class ClosePeriodQueryRptTest {

    /**
     * The period-close cache shared by all tests; the plugin finds the entries written here only
     * through the page-id prefixes of their keys.
     */
    private static final DistributeCache CACHE = CacheHelper.getDistributeCache(CacheModule.periodClose);

    /**
     * Set by each run, so statusCaption inspects the columns of the plugin that made the last
     * query; calling statusCaption before any run would dereference null.
     */
    private ClosePeriodQueryRpt plugin;

    @BeforeAll
    static void load() {
        // Reset before loading so that only rows from this fixture are in the database.
        StandInDatabase.reset();
        StandInDatabase.runSqlFile(Path.of("src/test/resources/closeperiod/data.sql"));
    }

    private List<Row> run(String pageId, FilterItemInfo... headFilters) throws Throwable {
        ReportQueryParam param = new ReportQueryParam();
        // Both orgs and period type 1 are always filtered, so every query yields parent rows for
        // books 1001, 1002 and 2001.
        param.setFilter(RunReport.filter("periodcloseorg=bos_org:100,200", "periodtype=bd_periodtype:1"));
        // Head filters go into the table-head list; the viewall test shows that they narrow only
        // the child rows.
        for (FilterItemInfo headFilter : headFilters) {
            param.getFilter().getTableHeadFilterItems().add(headFilter);
        }
        // The plugin finds this test's cache entries through the page id, e.g. "close" leads to
        // the keys "closecloseresult" and "closecheckperiod".
        param.getCustomParam().put("pageid", pageId);
        // A fresh plugin for each query keeps column state from one query out of the next.
        plugin = new ClosePeriodQueryRpt();
        return RunReport.query(plugin, param);
    }

    /** "book status" for a parent row, "book <- pid item dealfail" for a child row. */
    private static List<String> lines(List<Row> rows) {
        List<String> lines = new ArrayList<>();
        for (Row row : rows) {
            // A pid of 0 marks a book row; a child row carries its parent's rowid as pid, e.g.
            // 1111 for book 1001.
            if (row.getLong("pid") == 0L) {
                lines.add(row.getLong("booktype") + " " + row.getString("status"));
            } else {
                lines.add(row.getLong("booktype") + " <- " + row.getLong("pid") + " " + row.getString("checkitem")
                        + " " + row.getString("dealfail"));
            }
        }
        return lines;
    }

    private String statusCaption() throws Exception {
        // Columns are read after the query has run, so the caption follows the source that query
        // used: "结账结果" with close results, "检查结果" with only the check map.
        for (AbstractReportColumn column : plugin.getColumns(RunReport.designedColumns(ClosePeriodQueryRpt.class))) {
            if ("status".equals(((ReportColumn) column).getFieldKey())) {
                return ((ReportColumn) column).getCaption().toString();
            }
        }
        // Reached only when no column has the field key "status".
        return null;
    }

    /**
     * Builds one base64-serialized close result for period 120240002; its request id is pageId +
     * org + "_" + booksType, e.g. "close100_7".
     */
    private static String closeResult(String pageId, long org, long booksType, boolean success, Long logId) {
        ClosePeriodResultInfo info = new ClosePeriodResultInfo();
        info.setOrg(org);
        info.setBooksType(booksType);
        info.setPeriod(120240002L);
        info.setSuccess(success);
        info.setRequestId(pageId + org + "_" + booksType);
        info.setClosePeriodInfo(new ClosePeriodInfo("gl_accountbook", "bookstype"));
        // With a log id, that bd_closecheckitem record is cached as the book's check log under
        // "CLOSE_PERIOD." + requestId + "_" + org + "_" + booksType, e.g.
        // "CLOSE_PERIOD.child100_7_100_7"; without one, a failed book gets no child rows.
        if (logId != null) {
            CACHE.put("CLOSE_PERIOD." + info.getRequestId() + "_" + org + "_" + booksType,
                    DataEntitySerializer.serializerToString(BusinessDataServiceHelper.loadSingle(logId, "bd_closecheckitem")));
        }
        return SerializationUtils.serializeToBase64(info);
    }

    private static void cacheCloseResults(String pageId, String... results) throws Exception {
        // The close results are stored as one JSON array of their base64 strings under pageId +
        // "closeresult".
        CACHE.put(pageId + "closeresult", JSONUtils.toString(List.of(results)));
    }

    private static void cacheCheckPeriod(String pageId, Map<String, Tuple<Boolean, String>> checks) {
        // Keys are "org_booksType", e.g. "100_8" for book 1002; the immutable Map.of argument is
        // copied into a HashMap before it is serialized.
        CACHE.put(pageId + "checkperiod", SerializationUtils.serializeToBase64(new HashMap<>(checks)));
    }

    @Test
    void withoutCacheEachBookShowsItsNewestGeneralLedgerLog() throws Throwable {
        assertEquals(List.of(
                "1001 c",
                "1001 <- 1111 Unposted vouchers 查看详情",
                "1001 <- 1111 Trial balance 检查通过",
                "1002 null",
                "2001 b"), lines(run("job")));
    }

    @Test
    void cachedCloseResultsComeBeforeTheCheckMapAndTheLogs() throws Throwable {
        // Book 1001 closes successfully and 2001 fails; neither result carries a log id.
        cacheCloseResults("close", closeResult("close", 100, 7, true, null), closeResult("close", 200, 7, false, null));
        cacheCheckPeriod("close", Map.of("100_8", new Tuple<>(false, null)));
        // 1001's failed log and 1002's failed check are not read; 2001's failed close has no cached
        // check log, so it gets no child rows.
        assertEquals(List.of("1001 b", "1002 null", "2001 c"), lines(run("close")));
        assertEquals("结账结果", statusCaption());
    }

    @Test
    void cachedCheckMapComesBeforeTheLogsAndRenamesTheStatusColumn() throws Throwable {
        cacheCheckPeriod("check", Map.of("100_8", new Tuple<>(false, null), "200_7", new Tuple<>(true, null)));
        // With no close results, 1001 is missing from the check map and gets a null status even
        // though its newest log failed.
        assertEquals(List.of("1001 null", "1002 e", "2001 d"), lines(run("check")));
        assertEquals("检查结果", statusCaption());
    }

    @Test
    void failedBookGetsItsCheckItemsAsChildRowsFailedFirst() throws Throwable {
        // 1002's failed close has a cached log but no close state, so it gets no child rows.
        cacheCloseResults("child", closeResult("child", 100, 7, false, 5002L), closeResult("child", 100, 8, false, 5004L));
        List<Row> rows = run("child");
        assertEquals(List.of(
                "1001 c",
                "1001 <- 1111 Unposted vouchers 查看详情",
                "1001 <- 1111 Trial balance 检查通过",
                "1002 c",
                "2001 null"), lines(rows));
        Row parent = rows.get(0);
        // The parent row of a failed book is a group node whose checkitem shows the "查看详情" label.
        assertEquals(List.of(1111L, 1L, "查看详情"),
                List.of(parent.getLong("rowid"), parent.getLong("isgroupnode"), parent.getString("checkitem")));
        // Children are numbered after all parents, carry their item's details and clear the
        // parent's status, org, books type and period.
        Row failed = rows.get(1);
        assertEquals(List.of(1114L, 0L, "", 0L, 0L, 0L, "billstatus=A", "gl_voucher", "2 vouchers not posted"),
                List.of(failed.getLong("rowid"), failed.getLong("isgroupnode"), failed.getString("status"),
                        failed.getLong("org"), failed.getLong("bookstype"), failed.getLong("curperiod"),
                        failed.getString("formquery"), failed.getString("formnumber"), failed.getString("message")));
        // The passed item follows the failed one, so it gets the next rowid, 1115.
        assertEquals(1115L, rows.get(2).getLong("rowid"));
        // Book 1002 starts a new parent row straight after 1001's two children.
        assertEquals(1L, rows.get(3).getLong("isgroupnode"));
    }

    @Test
    void withViewAllTheHeadFiltersNarrowTheChildRowsAndParentsLoseTheirLabel() throws Throwable {
        cacheCloseResults("viewall", closeResult("viewall", 200, 7, false, 5002L));
        // The view-all flag is stored under pageId + "viewall", which for this page id gives
        // "viewallviewall".
        CACHE.put("viewallviewall", "true");
        // The like filter on checkitem keeps 2001's "Unposted vouchers" child and drops its "Trial
        // balance" child.
        List<Row> rows = run("viewall", new FilterItemInfo("checkitem", "Unposted", "like"));
        assertEquals(List.of("1001 null", "1002 null", "2001 c", "2001 <- 1113 Unposted vouchers 查看详情"), lines(rows));
        // In view-all mode the parent's checkitem is null instead of carrying the "查看详情" label.
        assertNull(rows.get(2).getString("checkitem"));
    }
}
