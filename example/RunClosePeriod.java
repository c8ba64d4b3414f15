/*
 * The start of the period-close check report (kd.fi.gl.report.closeperiod.ClosePeriodQueryRpt):
 * RunReport for a report that reads the page it is shown on. The report needs the page id as the
 * custom parameter pageid and reads what the period-close and period-check operations left in the
 * period-close cache under that page id, so this start loads the data file, fills the cache and
 * the custom parameters from the items below, then runs the plug-in with RunReport.
 *
 * Usage: RunClosePeriod <data.sql> [item ...]
 *   pageid=<id>                      the page id (default page1)
 *   hasViewPermOrgs=<org,...>        the orgs the user may see, used when periodcloseorg is not set
 *   closeresult=<org>/<bookstype>/<period>/<succ|fail>[/<bd_closecheckitem id>]
 *                                    one cached close result (repeat the item for more); a failed
 *                                    one caches that check log as its request's log
 *   checkperiod=<org>/<bookstype>/<pass|fail>[/<bd_closecheckitem id>]
 *                                    one entry of the cached check-period map; the log's check
 *                                    items are cached with it
 *   viewall=<any>                    caches the page's view-all flag
 *   anything else                    a filter item, read as RunReport reads it
 */
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.StandInDatabase;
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

public class RunClosePeriod {

    public static void main(String[] args) throws Throwable {
        if (args.length < 1) {
            System.err.println("usage: RunClosePeriod <data.sql> [item ...]");
            System.exit(2);
        }
        StandInDatabase.reset();
        StandInDatabase.runSqlFile(Path.of(args[0]));
        String pageId = "page1";
        List<Long> viewOrgs = new ArrayList<>();
        List<String> closeResults = new ArrayList<>();
        Map<String, Tuple<Boolean, String>> checkPeriod = new HashMap<>();
        boolean viewAll = false;
        List<String> filterItems = new ArrayList<>();
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.periodClose);
        for (int i = 1; i < args.length; i++) {
            String key = args[i].substring(0, args[i].indexOf('='));
            String value = args[i].substring(args[i].indexOf('=') + 1);
            String[] parts = value.split("/");
            switch (key) {
                case "pageid":
                    pageId = value;
                    break;
                case "hasViewPermOrgs":
                    for (String org : value.split(",")) {
                        viewOrgs.add(Long.valueOf(org));
                    }
                    break;
                case "closeresult":
                    closeResults.add(closeResult(cache, closeResults.size(), parts));
                    break;
                case "checkperiod":
                    String items = parts.length > 3 ? SerializationUtils.serializeToBase64(
                            loadLog(parts[3]).getDynamicObjectCollection("entryentity")) : null;
                    checkPeriod.put(parts[0] + "_" + parts[1], new Tuple<>("pass".equals(parts[2]), items));
                    break;
                case "viewall":
                    viewAll = true;
                    break;
                default:
                    filterItems.add(args[i]);
            }
        }
        if (!closeResults.isEmpty()) {
            cache.put(pageId + "closeresult", JSONUtils.toString(closeResults));
        }
        if (!checkPeriod.isEmpty()) {
            cache.put(pageId + "checkperiod", SerializationUtils.serializeToBase64(checkPeriod));
        }
        if (viewAll) {
            cache.put(pageId + "viewall", "true");
        }
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(RunReport.filter(filterItems.toArray(new String[0])));
        param.getCustomParam().put("pageid", pageId);
        if (!viewOrgs.isEmpty()) {
            param.getCustomParam().put("hasViewPermOrgs", viewOrgs);
        }
        RunReport.print(new ClosePeriodQueryRpt(), param, System.out);
    }

    /** One serialized close result of the general ledger; a failed one's check log goes to the cache. */
    private static String closeResult(DistributeCache cache, int index, String[] parts) {
        ClosePeriodResultInfo info = new ClosePeriodResultInfo();
        info.setOrg(Long.valueOf(parts[0]));
        info.setBooksType(Long.valueOf(parts[1]));
        info.setPeriod(Long.valueOf(parts[2]));
        info.setSuccess("succ".equals(parts[3]));
        info.setRequestId("request" + (index + 1));
        info.setClosePeriodInfo(new ClosePeriodInfo("gl_accountbook", "bookstype"));
        if (parts.length > 4) {
            cache.put("CLOSE_PERIOD." + info.getRequestId() + "_" + parts[0] + "_" + parts[1],
                    DataEntitySerializer.serializerToString(loadLog(parts[4])));
        }
        return SerializationUtils.serializeToBase64(info);
    }

    private static DynamicObject loadLog(String id) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "bd_closecheckitem");
        if (log == null) {
            throw new IllegalArgumentException("No bd_closecheckitem " + id + " in the data file");
        }
        return log;
    }
}
