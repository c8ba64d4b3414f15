package kd.fi.gl.notice;

import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

/**
 * Remembers, in the report cache, that a notice report query found more notices than the form may
 * show (BillParamService.capacityLimitByNoticeCheckForm), so that the form can tell the user that
 * the list was cut. The state is kept per form, query and notice type under the key
 * "noticeoversize_" + formId + "_" + param + "_" + type, with the value "true".
 */
public class NoticeReportSizeCheckHelper {

    private static final NoticeReportSizeCheckHelper INSTANCE = new NoticeReportSizeCheckHelper();

    private final DistributeCache cache = new DistributeCache(CacheModule.report);

    private NoticeReportSizeCheckHelper() {
    }

    public static NoticeReportSizeCheckHelper get() {
        return INSTANCE;
    }

    /** Records that the query param of the form found more notices of the type than the limit. */
    public void setOverSize(String formId, String param, String type) {
        cache.put("noticeoversize_" + formId + "_" + param + "_" + type, "true");
    }
}
