package kd.fi.gl.business.service.rpt;

import java.util.Collections;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.interfaces.service.rpt.IReportAccountService;

/**
 * The reports' account look-ups without org, over RptAccountServiceHelper.
 */
public class ReportAccountServiceImpl implements IReportAccountService {

    @Override
    public DataSet queryDistinctLongNumAndMId(long accountTableId, long endPeriodId, Set<String> longNumbers, QFilter filter) {
        return RptAccountServiceHelper.queryAccountData(Collections.emptyList(), accountTableId, endPeriodId,
                "longnumber, masterid", longNumbers, filter).distinct();
    }
}
