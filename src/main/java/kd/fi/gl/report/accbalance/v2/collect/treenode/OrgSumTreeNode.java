/*
 * Builds one organization level of the balance summary tree. Leaf row lists arrive through
 * setLeafData and child nodes add their own results, and both are merged into one summary row per
 * organization. getAllData flattens the subtree into a list that starts with that summary row.
 * Rows are linked by setting each child's pid to the parent's rowId. The constructor reads the
 * current AccBalQueryContext and tracer, and getAllData ends with close, so a later call starts
 * from an empty summary row and no leaf lists.
 */
package kd.fi.gl.report.accbalance.v2.collect.treenode;

import java.util.LinkedList;
import java.util.List;

import kd.fi.gl.report.accbalance.v2.AccBalActionTracer;
import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.report.accbalance.v2.collect.AbstractSumTreeNode;
import kd.fi.gl.report.accbalance.v2.collect.BalanceRowList;
import kd.fi.gl.report.accbalance.v2.collect.CollectUtils;
import kd.fi.gl.report.accbalance.v2.collect.ISumNode;
import kd.fi.gl.report.accbalance.v2.model.BalSumGroup;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.report.accbalance.v2.model.RowType;
import kd.fi.gl.report.accbalance.v2.model.StateChart;

public class OrgSumTreeNode extends AbstractSumTreeNode<String, BalanceRowList, BalanceRowList>{

  /**
   * Tree key returned by getValue; an empty string marks a node that produces no summary row of
   * its own.
   */
  private final String orgLongNum;
  /**
   * Summary row that collects leaf and child totals; close replaces it, so a new row id is taken
   * after each getAllData.
   */
  private BalanceRow sumData;

  private final Long orgId;
  private final AccBalQueryContext context;

  private final AccBalActionTracer tracer;

  /**
   * Leaf lists kept so getAllData can emit their rows after the children's rows; their totals were
   * already added in setLeafData.
   */
  private final List<BalanceRowList> leafRowLists = new LinkedList<>();

  public OrgSumTreeNode(String orgLongNum, Long orgId, int level) {
    this.context = AccBalQueryContext.getCurrent();
    this.tracer = AccBalActionTracer.get();
    this.orgLongNum = orgLongNum;
    this.orgId = orgId;
    this.sumData = BalanceRow.create(context);
    // The level is stored relative to the context's minimum parent level, e.g. level 3 with
    // minParentLevel 2 gives orgLevel 1.
    sumData.setOrgLevel(level - context.getMinParentLevel());
    tracer.logCreatingNode(this);
    setLevel(level);
  }


  @Override
  public String getValue() {
    return orgLongNum;
  }

  @Override
  public BalanceRowList getAllData() {
    List<BalanceRow> res = new LinkedList<>();
    // A non-empty long number gets a summary row; the empty key only passes its children's and
    // leaves' rows through.
    if (!"".equals(orgLongNum)) {
      getChildren().forEach((k, child) -> {
        BalanceRowList childData = child.getAllData();
        // Re-parents the child's summary row under this node's summary row before its rows are
        // copied in.
        childData.getSumData().setPid(sumData.getRowId());
        res.addAll(childData.getAllData());
        // Child totals go to CollectUtils.sumTo with sumData as the target, after any leaf totals
        // already added in setLeafData.
        CollectUtils.sumTo(sumData, childData.getSumData(), AccBalQueryContext.getCurrent().getStateChart());
      });
      sumData.setOrgLongNum(orgLongNum);
      sumData.setSumRow(true);
      // The group key is built after summing, from this org id plus the account and currency that
      // sumData reports.
      sumData.setBalSumGroup(BalSumGroup.createGrp(context, orgId, sumData.getAccountMid(), sumData.getCurrencyId()));
      sumData.setRowType(RowType.ORG_SUMMARY);
      leafRowLists.forEach(leafRowList -> {
        res.addAll(leafRowList.getAllData());
      });
      // Checked over the collected child and leaf rows before the summary row is inserted, so the
      // summary row never counts itself.
      computeShouldShowQty(sumData, res);
      // Index 0 puts the summary row ahead of every row it covers.
      res.add(0, sumData);
    } else {
      // No summary row here, so the children's summary rows keep whatever pid they already carry.
      getChildren().values().stream().map(ISumNode::getAllData).map(BalanceRowList::getAllData).forEach(res::addAll);
      leafRowLists.forEach(leafRowList -> {
        List<BalanceRow> allData = leafRowList.getAllData();
        for (BalanceRow row : allData) {
          // pid 0 lifts the leaf rows to top level, since no summary row exists to parent them.
          row.setPid(0);
          res.add(row);
        }
      });
    }
    tracer.logReturnData(this, res);
    close();
    return new BalanceRowList(orgLongNum, res);
  }

  @Override
  public void close() {
    super.close();
    // A fresh row from create also takes a new row id from the context; the org level is carried over.
    BalanceRow oldSumData = sumData;
    sumData = BalanceRow.create(context);
    sumData.setOrgLevel(oldSumData.getOrgLevel());
    leafRowLists.clear();
  }

  @Override
  protected void setLeafData(BalanceRowList sources) {
    // Leaf rows sit one level below this node's summary row, e.g. summary orgLevel 1 gives leaves
    // orgLevel 2.
    sources.getAllData().forEach(r -> r.setOrgLevel(sumData.getOrgLevel() + 1));
    sources.getSumData().setPid(sumData.getRowId());
    CollectUtils.sumTo(sumData, sources.getSumData(), context.getStateChart());
    leafRowLists.add(sources);
  }

  private void computeShouldShowQty(BalanceRow sumRow, List<BalanceRow> childRows) {
    StateChart stateChart = context.getStateChart();
    if (!stateChart.isShowQty()) {
      return;
    }
    if (stateChart.isMulUnitSumEnabled()) {
      sumRow.setShouldShowQty(true);
      return;
    }

    // Units of 0 or less are ignored. Units 5, 5, 0 and 7 give a distinct count of 2, so quantity
    // is hidden; only zero units gives 0, so it is shown.
    long distinctCount = childRows.stream().mapToLong(BalanceRow::getMeasureUnit).filter(mu -> mu > 0).distinct().count();
    sumRow.setShouldShowQty(distinctCount <= 1);
  }
}
