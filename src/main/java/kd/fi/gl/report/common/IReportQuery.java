package kd.fi.gl.report.common;

import java.util.Collection;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.fi.gl.report.QueryParamRpt;

/**
 * What a collector reads of the report it builds: the query parameter, the output row layout with
 * its index, the summing schemas and the queried accounts as tree nodes (kd.fi.gl.dataset.TreeNode)
 * by id, by master id and by number.
 */
public interface IReportQuery {

    QueryParamRpt getQueryParam();

    RowMeta getRowMeta();

    OutPutIndex getOutPutIndex();

    SumSchema getSumSchema();

    /** The queried accounts by account id. */
    Map<Object, Object> getIdMap();

    /** The queried accounts by master id. */
    Map<Object, Object> getMasterIdMap();

    /**
     * Every account of the table that is not queried itself but lies under a queried number, by
     * master id, with its parents, so that its rows roll up to the queried account.
     */
    Map<Object, Object> getAllMasterIdMap();

    /** The queried accounts by number. */
    Map<Object, Object> getAccNumIdMap();

    /** The account values (of filterField) to read: the given ones, widened where the report asks. */
    Collection<Object> getAccountFilterByFlex(String filterField, Collection<Object> srcAccountIds);
}
