/*
 * Carries the report filter and entity id through the daily report parameter base class.
 */
package kd.fi.gl.report.govdiff;

import kd.bos.entity.report.FilterInfo;
import kd.fi.gl.report.DailyRptQueryParam;

public class GovDiffQueryParam extends DailyRptQueryParam {

    public GovDiffQueryParam(FilterInfo filterInfo, String entityId) {
        super(filterInfo, entityId);
    }
}
