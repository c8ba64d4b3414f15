package kd.fi.gl.schedule.metrics;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The general ledger's business metrics. The host collects none here, so a report's query time is
 * only written to the log.
 */
public class GLBizMetricsServiceHelper {

    private static final Log LOG = LogFactory.getLog(GLBizMetricsServiceHelper.class);

    private GLBizMetricsServiceHelper() {
    }

    /** Records how long the report's query took since startTime (milliseconds). */
    public static void recordQueryTimeMetrics(String reportId, long startTime) {
        LOG.debug("{} query took {} ms", reportId, System.currentTimeMillis() - startTime);
    }
}
