package kd.fi.gl.report;

import kd.bos.entity.report.FilterInfo;

/**
 * The parsed filter of a report that may run for several organisations at once; entityId names
 * the report form it belongs to. The organisation members (chosen organisations, their
 * subordinates, the accounting entities among them and each one's local currency) are those of
 * QueryParamRpt.
 */
public class MulOrgQPRpt extends QueryParamRpt {

    private static final long serialVersionUID = 1L;

    public MulOrgQPRpt(FilterInfo filterInfo, String entityId) {
        super(filterInfo, entityId);
    }
}
