/*
 * Narrows the opening balance rows from the parent PLInitBalanceDS query to those whose org the
 * context reports as having a profit account, and wraps each kept row as a
 * StreamPLProfitInitBalRow. The org field is added to the selected fields so the filter can read
 * it. The account master id filter is removed, so the query is not limited to the requested
 * accounts.
 */
package kd.fi.gl.report.accbalance.v2.ds.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.report.accbalance.v2.AccBalQueryUtil;
import kd.fi.gl.report.accbalance.v2.model.IBalanceRow;
import kd.fi.gl.report.accbalance.v2.model.StateChart;
import kd.fi.gl.report.accbalance.v2.model.StreamPLProfitInitBalRow;

public class PLProfitInitBalanceDS extends PLInitBalanceDS {

  private static final String ACCOUNT_MID = "account.masterid";
  /**
   * A new instance is made on every call; no instance is shared.
   */
  public static PLProfitInitBalanceDS getInstance() {
    return new PLProfitInitBalanceDS();
  }

  @Override
  public Iterator<IBalanceRow> getData() {
    AccBalQueryContext context = AccBalQueryContext.getCurrent();
    DataSet plInitBal = getDs(context);
    // The field index is resolved once, outside the filter, and captured by the filter for every
    // row.
    int orgIndex = plInitBal.getRowMeta().getFieldIndex("org");

    plInitBal = plInitBal
        .filter(new FilterFunction() {
              // FilterFunction instances carry a serialVersionUID, so this anonymous filter
              // declares its own.
              private static final long serialVersionUID = -88769106449828128L;

              @Override
              public boolean test(Row row) {
                return context.hasProfitAcct(row.getLong(orgIndex));
              }
            }
        );
    return AccBalQueryUtil.createItr(plInitBal, row -> new StreamPLProfitInitBalRow(row, context));

  }

  @Override
  protected List<String> getSelectFields(MulOrgQPRpt queryParam, StateChart stateChart) {
    // The set avoids a duplicate org when the parent already selects it; field order is not kept.
    Set<String> selectFields = new HashSet<>(super.getSelectFields(queryParam, stateChart));
    selectFields.add("org");
    return new ArrayList<>(selectFields);
  }

  @Override
  protected List<QFilter> getFilters(MulOrgQPRpt qpRpt, List<Long> orgIds, List<Long> acctMids) {
    List<QFilter> filters = super.getFilters(qpRpt, orgIds, acctMids);
    // Removes every filter on account.masterid, not just the first one.
    filters.removeIf(filter -> ACCOUNT_MID.equals(filter.getProperty()));
    return filters;
  }

}
