/*
 * Turns the raw rows of one account, currency and sequence group into an organisation tree for the
 * account balance report. addRow sorts each incoming row by type and indexes it by org id.
 * rebuildRow then runs against the report's sum-up org tree: it picks the head row, adds org sum
 * rows whose amounts are totalled bottom-up, sets each row's level and reorders the rows by a
 * pre-order walk of the tree. All rows must be added before rebuildRow is called, because the
 * rebuild reads and replaces the shared rows list.
 */
package kd.fi.gl.report.accbalance.treelist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.util.BiTreeNode;
import kd.fi.gl.vo.OrgVO;

public class RowWrapGroup {

    private long currencyId;
    private int sequence;
    private long accId;
    private boolean isAllCurrency;

    /**
     * Rows in the order they were added; rebuildRow appends sum rows here and may replace the
     * whole list with a sorted one.
     */
    private List<RowWrap> rows = new LinkedList<>();
    /**
     * Only rows with a non-null org id are put here, and a later row for the same org overwrites
     * an earlier one.
     */
    private Map<Long/* orgId */, RowWrap> orgRowMap = new HashMap<>(8);

    public RowWrapGroup(int seq, long accId, long currencyId, boolean isAllCurrency) {
        super();
        this.sequence = seq;
        this.accId = accId;
        this.currencyId = currencyId;
        this.isAllCurrency = isAllCurrency;
    }

    public long getAccId() {
        return accId;
    }

    public int getSequence() {
        return sequence;
    }

    public boolean isAllCurrency() {
        return isAllCurrency;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public List<RowWrap> getRows() {
        return rows;
    }

    /**
     * An account id of Long.MAX_VALUE marks the report total group: only its first row is touched,
     * as a non-group node with parent "0".
     */
    public void rebuildRow(MulOrgQPRpt qpRpt, ColIndex colIndex) {

        if (Long.MAX_VALUE == getAccId()) {
            RowWrap totalRow = getRows().get(0);
            totalRow.setDataItem(colIndex.getRowid(), String.valueOf(Long.MAX_VALUE));
            totalRow.setDataItem(colIndex.getPid(), "0");
            totalRow.setDataItem(colIndex.getIsgroupnode(), false);
            return;
        }

        RowWrap headRow = new RowWrap();
        List<RowWrap> detailRowList = new ArrayList<>(8);

        Iterator<RowWrap> rwIterator = rows.iterator();
        Set<Long> detailOrgIds = new HashSet<>(rows.size());
        // A row with a null org id is the head; if there are several, the last one wins, and if
        // there are none, headRow stays a new row that is not in rows.
        while (rwIterator.hasNext()) {
            RowWrap rowWrap = rwIterator.next();

            // 1. find head
            if (Objects.isNull(rowWrap.getDataItem(colIndex.getOrgId()))) {
                headRow = rowWrap;
                continue;
            }

            detailRowList.add(rowWrap);
            detailOrgIds.add((Long) rowWrap.getDataItem(colIndex.getOrgId()));
        }

        BiTreeNode<Long, OrgVO> sumUpView = qpRpt.getSumUpView();

        Long rootOrg = sumUpView.getId();

        Map<Long, String> orgNameMap = new HashMap<>(8);
        Map<Long, BiTreeNode<Long, OrgVO>> orgTreeMap = new HashMap<>(8);
        // The pre-order walk fills two lookups by org id: names, and the tree nodes themselves.
        sumUpView.preTravel(x -> {
            orgNameMap.put(x.getId(), x.getData().getName());
            orgTreeMap.put(x.getId(), x);
        });

        // 1. rebuild head
        // 1.1 ajust org name
        headRow.setDataItem(colIndex.getOrgName(), orgNameMap.get(rootOrg));
        headRow.setDataItem(colIndex.getForgName(), orgNameMap.get(rootOrg));

        // When the sum-up view has no children, the head takes the parent org id of the first
        // detail row, but it keeps the root's name.
        final boolean isAdjustHead = sumUpView.getChild().isEmpty() && detailRowList.size() > 0;
        if (isAdjustHead) { // 汇总视图无子节点时，根组织取明细行的上级组织
            // 1.2 ajust parent id
            rootOrg = (Long) detailRowList.get(0).getDataItem(colIndex.getPorgid());
        }

        // 1.3 ajust org id
        headRow.setDataItem(colIndex.getOrgId(), rootOrg);

        Map<Long, RowWrap> detailOrgRowMap = new HashMap<>(detailRowList.size());
        // computeIfAbsent keeps the first detail row for each org id and ignores later duplicates.
        for (int i = 0; i < detailRowList.size(); i++) {
            RowWrap rowWrap = detailRowList.get(i);
            detailOrgRowMap.computeIfAbsent((Long) rowWrap.getDataItem(colIndex.getOrgId()), x -> rowWrap);
        }

        AtomicBoolean hasRemoveOrgNode = new AtomicBoolean(false);

        // ajust orgname
        // build orgname
        if (!detailOrgRowMap.isEmpty()) {
            // Every detail row gets its org's names. Children of a detail org that have no detail
            // row are marked isretain false on the nodes of the report's own tree.
            detailOrgRowMap.values().stream().forEach(x -> {
                long orgId = (Long) x.getDataItem(colIndex.getOrgId());
                x.setDataItem(colIndex.getOrgName(), orgNameMap.get(orgId));
                x.setDataItem(colIndex.getForgName(), orgNameMap.get(orgId));

                BiTreeNode<Long, OrgVO> orgNode = orgTreeMap.get(orgId);
                if (Objects.nonNull(orgNode) && !orgNode.getChild().isEmpty()) {
                    List<BiTreeNode<Long, OrgVO>> childNodes = orgNode.getChild();
                    childNodes.stream().filter(c -> !detailOrgIds.contains(c.getId())).forEach(c -> {
                        c.setPropValue("isretain", false);
                    });

                    hasRemoveOrgNode.set(true);
                }
            });

            // Once any child has been marked, summing and ordering run on sumUpView.clone()
            // instead of the tree held by qpRpt.
            if (hasRemoveOrgNode.get()) {
                sumUpView = sumUpView.clone();
            }

            // build sum
            sumUpView.postTravel(x -> {

                // 1. 根节点不汇总
                if (Objects.isNull(x.getParent())) { // root ignore
                    return;
                }

                // 2. 无子节点时忽略
                if (x.getChild().isEmpty()) {
                    return;
                }

                // 3. 有子节点，需要计算汇总
                long sumOrgId = x.getId();
                // Children with no row are dropped. If none are left, this node gets no sum row,
                // and its parent will not see it either.
                List<RowWrap> childRows = x.getChild().stream().map(c -> detailOrgRowMap.get(c.getId())).filter(c -> Objects.nonNull(c)).collect(Collectors.toList());
                if (!childRows.isEmpty()) {
                    // if parent has details
                    if (detailOrgRowMap.containsKey(sumOrgId)) { // 父节点有明细，将添加过滤明细
                        childRows.add(detailOrgRowMap.get(sumOrgId));
                    }

                    // Columns other than the amounts come from the first child row; org id, names
                    // and parent org are then overwritten.
                    RowWrap sumRow = childRows.get(0).cloneRow();
                    sumRow.setRowType(RowWrap.RowType.ORG_SUM);
                    sumRow.setDataItem(colIndex.getOrgId(), sumOrgId);
                    sumRow.setDataItem(colIndex.getOrgName(), orgNameMap.get(sumOrgId));
                    sumRow.setDataItem(colIndex.getForgName(), orgNameMap.get(sumOrgId));
                    sumRow.setDataItem(colIndex.getPorgid(), x.getParent().getId());

                    // The sum starts at zero and null cells are skipped, so a column that is null
                    // in every child sums to 0, not null.
                    for (Integer amountIndex : colIndex.getAmounts()) {
                        BigDecimal sumValue = BigDecimal.valueOf(0L);
                        for (RowWrap childRow : childRows) {
                            if (Objects.nonNull(childRow.getDataItem(amountIndex))) {
                                sumValue = sumValue.add((BigDecimal) childRow.getDataItem(amountIndex));
                            }
                        }

                        sumRow.setAmountDataItem(amountIndex, sumValue);
                    }

                    // 显示数量且不显示合计数量时，汇总行如果出现不同计量单位，数量显示0
                    if (!qpRpt.isShowQty() || qpRpt.isShowSumQty()) {
                        // do nothing
                    } else if (colIndex.getMeasureunit() < 0 || colIndex.getQtyAmounts().isEmpty()) {
                        // do nothing
                    } else {
                        Set<Long> childMUs = new HashSet<>();
                        for (RowWrap childRow : childRows) {
                            Long mu = (Long) childRow.getDataItem(colIndex.getMeasureunit());
                            if (Objects.nonNull(mu) && mu != 0L) {
                                childMUs.add(mu);
                            }
                        }

                        if (childMUs.size() > 1) {
                            for (Integer qtyIndex : colIndex.getQtyAmounts()) {
                                sumRow.setAmountDataItem(qtyIndex, BigDecimal.ZERO);
                            }
                        }
                    }

                    detailOrgRowMap.put(sumOrgId, sumRow);

                    // 添加到行对象中，保证行是组织汇总的先后顺序
                    rows.add(sumRow);
                }
            });

            // A single entry means no sum row was built, because a sum always adds a child row's
            // org as well.
            if (detailOrgRowMap.size() == 1) {
                RowWrap curRowWrap = detailRowList.get(0);

                // 单明细，树节点只有1个时，只显示根节点，其他不显示；
                // 即组织过滤过，明细添加树过滤后，只剩下1个节点
                if (Objects.equals(sumUpView.getId(), curRowWrap.getDataItem(colIndex.getOrgId())) && Objects.equals(qpRpt.getOrgs().size(), 1)) {
                    rows.remove(headRow);
                    curRowWrap.setRowType(RowWrap.RowType.SINGLE);
                    curRowWrap.setLevel(0);
                } else {
                    curRowWrap.setLevel(headRow.getLevel() + 1);
                }

                // 2. 多明细以及只有1个非根时，不显示汇总，head=dtl=sum
                if (detailOrgIds.contains(sumUpView.getId()) && ((headRow.getRowType() == RowWrap.RowType.ACCOUNT_SUM && !qpRpt.isAllCurrency())
                    || headRow.getRowType() == RowWrap.RowType.CURRENCY_SUM)) { // 一种明细
                    BiTreeNode<Long, OrgVO> rootOrgNode = orgTreeMap.get(headRow.getDataItem(colIndex.getOrgId()));

                    Long resetOrgId = 0L;
                    if (Objects.nonNull(rootOrgNode.getParentId())) { // root 没有pid
                        resetOrgId = rootOrgNode.getParentId();
                    }

                    headRow.setDataItem(colIndex.getOrgId(), resetOrgId);
                }

            } else {

                // Rows are keyed by org id and detail flag, with a null org id read as 1. Each key
                // must occur once, because Collectors.toMap throws IllegalStateException on a
                // duplicate.
                Map<String, RowWrap> rowWrapIndex = rows.stream().collect(Collectors.toMap(x -> buildOrgIdKey(x.getDataItem(colIndex.getOrgId()) == null ? 1L : (Long) x.getDataItem(colIndex.getOrgId()), x.isDetail()), x -> x));
                List<RowWrap> sortedRows = new LinkedList<>();

                // 3.2 org sum, org detail
                // 按照树的先序遍历
                sumUpView.preTravel(x -> {
                    // 找到rowWrap
                    boolean isDetail = x.getChild().isEmpty();
                    long orgId = x.getId();
                    RowWrap curRowWrap = rowWrapIndex.get(buildOrgIdKey(orgId, isDetail));

                    if (Objects.nonNull(curRowWrap)) {

                        // level
                        if (Objects.isNull(x.getParent())) {
                            curRowWrap.setLevel(0);// root head
                        } else {

                            // 找到父节点行并设置行级别
                            RowWrap parentRowWrap = findParentRowWrap(x, rowWrapIndex);
                            curRowWrap.setLevel(parentRowWrap.getLevel() + 1);
                        }

                        if (!Objects.nonNull(curRowWrap)) {
                            throw new IllegalStateException("logic error, no found row");
                        }

                        sortedRows.add(curRowWrap);
                    }
                });

                rows = sortedRows;
            }
        }

        // Tree attributes are refined only after the levels, the order and any removal of the head
        // are final.
        refineTreeAttr(colIndex);

        // With no details at all, the head row cannot expand, so it is marked as a non-group node.
        if (detailOrgRowMap.isEmpty()) {
            headRow.setDataItem(colIndex.getIsgroupnode(), false);
        }
    }

    /**
     * Walks up the ancestors looking for a non-detail row, and stops at the first node whose
     * parent id is null. It returns null when no ancestor has such a row.
     */
    private RowWrap findParentRowWrap(BiTreeNode<Long, OrgVO> treeNode, Map<String, RowWrap> rowWrapIndex) {
        RowWrap currentRow = null;
        BiTreeNode<Long, OrgVO> currentTreeNode = treeNode;
        while (currentRow == null && Objects.nonNull(currentTreeNode.getParentId())) {
            currentRow = rowWrapIndex.get(buildOrgIdKey(currentTreeNode.getParentId(), false));
            currentTreeNode = currentTreeNode.getParent();
        }

        return currentRow;
    }

    /**
     * A null account id makes a TOTAL row, and a null org id an ACCOUNT_SUM. In all-currency mode,
     * a null org and a null currency give ACCOUNT_SUM; otherwise a null parent org gives
     * CURRENCY_SUM, overriding DETAIL or ACCOUNT_SUM.
     */
    public void addRow(Object[] rowData, ColIndex colIndex) {
        RowWrap.RowType rowType = RowWrap.RowType.DETAIL;

        Object orgId = rowData[colIndex.getOrgId()];

        if (Objects.isNull(rowData[colIndex.getAccountId()])) {
            rowType = RowWrap.RowType.TOTAL; // total row
        } else {
            if (Objects.isNull(orgId)) {
                rowType = RowWrap.RowType.ACCOUNT_SUM;
            }

            if (isAllCurrency()) {
                if (Objects.isNull(orgId) && Objects.isNull(rowData[colIndex.getCurrencyId()])) { // packed
                    rowType = RowWrap.RowType.ACCOUNT_SUM;
                } else if (Objects.isNull(rowData[colIndex.getPorgid()])) { // parent
                    rowType = RowWrap.RowType.CURRENCY_SUM;
                }
            }
        }

        RowWrap row = new RowWrap(this, rowData, rowType);
        rows.add(row);

        if (Objects.nonNull(orgId)) {
            // The id is parsed from toString, so any numeric type stored in the org column is
            // accepted.
            orgRowMap.put(Long.valueOf(orgId.toString()), row);
        }
    }

    /**
     * Returns null when no row with that org id was added.
     */
    public RowWrap getDetailRowByOrgId(long orgId) {
        return orgRowMap.get(orgId);
    }

    public void refineTreeAttr(ColIndex colIndex) {
        rows.stream().forEach(x -> x.refineTreeAttr(colIndex));
    }

    /**
     * Example: org 1001 as a detail row gives "1001_0", and as a sum or head row gives "1001_1".
     */
    private String buildOrgIdKey(long orgId, boolean isDetail) {
        return String.format("%s_%s", String.valueOf(orgId), isDetail ? 0 : 1);
    }
}
