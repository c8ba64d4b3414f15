package kd.fi.gl.report;

import kd.bos.entity.report.FilterInfo;

/**
 * The parsed filter of the reports that read balances by period for several organisations (the
 * government budget difference report among them): the members of MulOrgQPRpt.
 */
public class DailyRptQueryParam extends MulOrgQPRpt {

    private static final long serialVersionUID = 1L;

    public DailyRptQueryParam(FilterInfo filterInfo, String entityId) {
        super(filterInfo, entityId);
    }
}
