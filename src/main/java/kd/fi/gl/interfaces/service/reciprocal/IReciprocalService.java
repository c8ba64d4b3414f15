package kd.fi.gl.interfaces.service.reciprocal;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.reciprocal.vo.AcccuSegParam;
import kd.fi.gl.reciprocal.vo.ReciprocalAccountVo;

/**
 * The general ledger's reciprocal (current-account) service: which periods the current-account
 * records of reciprocal accounts cover, the accounts' reciprocal initialisation state
 * (gl_reciprocalinit) and their versions.
 */
public interface IReciprocalService {

    /**
     * The current-account query segments of the accounts (master ids) of the org's account table
     * at the end period: accounts whose version in force at that period spans the same periods
     * share a segment. Every account given lands in exactly one segment.
     */
    List<AcccuSegParam> getAcccuQueryParams(long orgId, long accountTableId, Set<Long> acctMasterIds, long endPeriodId);

    /**
     * The reciprocal initialisation records of the segments' accounts that pass the custom
     * filters, with the selected fields, in that order (order may be null).
     */
    DataSet queryReciInitState(String algoKey, List<AcccuSegParam> segParams, List<QFilter> customFilters,
            String selectFields, String orderBys);

    /**
     * The versions of the accounts (master ids) of the account table; a period id other than 0
     * keeps the versions that had begun by the end of that period.
     */
    Collection<ReciprocalAccountVo> queryAccountVersionInfos(long orgId, long accountTableId, long periodId,
            Set<Long> acctMasterIds);

    /**
     * The accounts (column masterid) of the account table whose reciprocal initialisation ended in
     * one of the books (organisations and book types) by the end period; acctMasterIds (may be
     * null) limits them to those accounts.
     */
    DataSet queryCurEndInitDataSet(Set<Long> orgIds, Set<Long> bookTypeIds, long accountTableId, long endPeriodId,
            Set<Long> acctMasterIds);

    /**
     * The account filter (on masterid) of those of the accounts whose reciprocal initialisation
     * ended in one of the organisations' books of the book type by the period.
     */
    QFilter queryEndInitFilter(Set<Long> orgIds, long bookTypeId, long accountTableId, long periodId,
            Set<Long> acctMasterIds);
}
