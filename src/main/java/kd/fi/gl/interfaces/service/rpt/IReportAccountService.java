package kd.fi.gl.interfaces.service.rpt;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

/**
 * Account look-ups of the reports that need no org.
 */
public interface IReportAccountService {

    /**
     * The distinct long numbers and master ids (longnumber, masterid) of the table's accounts in
     * force at the end of the period, within the long numbers (null: all) and the filter.
     */
    DataSet queryDistinctLongNumAndMId(long accountTableId, long endPeriodId, Set<String> longNumbers, QFilter filter);
}
