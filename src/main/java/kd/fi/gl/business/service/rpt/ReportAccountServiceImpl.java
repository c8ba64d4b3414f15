package kd.fi.gl.business.service.rpt;

import java.util.Collections;
import java.util.LinkedHashSet;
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

    /** The values of that long field of every row; the data set is read to its end and closed. */
    public static Set<Long> getLongs(DataSet dataSet, String field) {
        Set<Long> values = new LinkedHashSet<>();
        try (DataSet rows = dataSet) {
            rows.forEach(row -> values.add(row.getLong(field)));
        }
        return values;
    }
}
