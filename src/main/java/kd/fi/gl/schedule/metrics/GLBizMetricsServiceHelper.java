package kd.fi.gl.schedule.metrics;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The general ledger's business metrics: how long the reports take. The host collects them from
 * the log.
 */
public class GLBizMetricsServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(GLBizMetricsServiceHelper.class);

    private GLBizMetricsServiceHelper() {
    }

    /** Records the time a report query took since startTime (milliseconds). */
    public static void recordQueryTimeMetrics(String reportId, long startTime) {
        LOGGER.info("report " + reportId + " query took " + (System.currentTimeMillis() - startTime) + " ms");
    }
}
